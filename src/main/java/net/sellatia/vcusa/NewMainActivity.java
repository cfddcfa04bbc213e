/*
 * Runs the app's one screen. onCreate fills the shared EffectsRepository, builds one DrawerItem
 * per index of the parallel NavigationConstants arrays (titleIds, menuTypes, iconIds) and shows
 * home on a fresh start. A drawer click goes through showSection, which swaps the fragment in
 * R.id.container, marks the matching row and sets the title; showVoiceEffect swaps in the effect
 * screen for one file. The records stay in the repository from loadData in onCreate until onStop
 * writes them back.
 */
package net.sellatia.vcusa;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import net.sellatia.vcusa.fragment.AboutUsFragment;
import net.sellatia.vcusa.fragment.FavouriteFragment;
import net.sellatia.vcusa.fragment.HomeFragment;
import net.sellatia.vcusa.fragment.VoiceEffectFragment;
import net.sellatia.vcusa.fragment.VoiceListFragment;

import unnamed.AudioFileUtils;
import unnamed.DrawerItem;
import unnamed.EffectsRepository;
import unnamed.EmailUtils;
import unnamed.NavigationConstants;
import unnamed.RecordSerializer;

/**
 * The start: loads the effects and the saved records, builds the drawer from NavigationConstants
 * and shows one section at a time in the container.
 */
public class NewMainActivity extends DBFragmentActivity implements NavigationConstants {

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Kept in the same order as menuTypes and titleIds, so showSection can pair row i with
     * menuTypes[i].
     */
    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before any fragment is shown, so the first section already finds the effects and
        // records in the repository.
        loadData();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both description strings are app_name; once it is registered as a drawer listener, the
        // toggle makes the action bar's home button open and close the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the home icon to match whether the drawer is open.
        drawerToggle.syncState();

        ViewGroup menu = (ViewGroup) findViewById(R.id.layout_menu);
        // Only the first entry of backgroundIds is used.
        menu.setBackgroundResource(backgroundIds[0]);
        // The loop count comes from titleIds, so menuTypes and iconIds must have at least as many
        // entries.
        for (int i = 0; i < titleIds.length; i++) {
            // item is final so the anonymous listener can capture it. The click opens whatever
            // getItemId returns, and showSection ignores a value it has no case for.
            final DrawerItem item = new DrawerItem(this, menuTypes[i], getString(titleIds[i]), iconIds[i]);
            // Every row except the last shows a divider; with five rows, rows 0 to 3 show one and
            // row 4 does not.
            item.setDividerVisible(i < titleIds.length - 1);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(item.getItemId());
                }
            });
            drawerItems.add(item);
            menu.addView(item.getView());
        }

        // Request code 1; the request is made on every onCreate, including after a recreation.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // After a recreation the fragment manager restores the shown fragment itself, and showing
        // home again here would replace it.
        if (savedInstanceState == null) {
            showSection(1);
        }
    }

    /**
     * Fills the repository with the effects of assets/effects.json and the records saved in
     * voice_list.dat; a missing file gives an empty list.
     */
    private void loadData() {
        EffectsRepository repository = EffectsRepository.getInstance();
        // The repository is a process-wide singleton that outlives this activity, so its lists are
        // cleared before filling; otherwise a second onCreate would add every effect and record
        // twice.
        repository.getEffects().clear();
        repository.getEffects().addAll(RecordSerializer.readEffects(AudioFileUtils.readAsset(this, "effects.json")));
        repository.getRecords().clear();
        File saved = new File(getFilesDir(), "voice_list.dat");
        if (saved.exists()) {
            repository.getRecords().addAll(RecordSerializer.readRecords(AudioFileUtils.readFile(saved.getAbsolutePath())));
        }
    }

    /**
     * Writes the records back to voice_list.dat, so favourite marks and deletes made on the screens
     * last past a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The whole list is written on every stop, whether or not anything changed.
        AudioFileUtils.writeFile(getFilesDir().getAbsolutePath(), "voice_list.dat", RecordSerializer.serialize(EffectsRepository.getInstance().getRecords()));
    }

    /**
     * Opens the section of a drawer menu type: 1 home, 2 my voice list, 4 favourite, 6 more apps
     * (the store's developer page), 8 about us.
     */
    public void showSection(int menuType) {
        // The drawer closes even for the cases below that return early.
        drawerLayout.closeDrawer(GravityCompat.START);
        Fragment fragment;
        switch (menuType) {
            case 1:
                fragment = HomeFragment.newInstance();
                break;
            case 2:
                fragment = VoiceListFragment.newInstance();
                break;
            case 4:
                fragment = FavouriteFragment.newInstance();
                break;
            case 6:
                // This case returns before the selection loop, so the current fragment, title and
                // row selection stay as they were.
                EmailUtils.openUrl(this, "https://play.google.com/store/apps/developer?id=Example+Developer");
                return;
            case 8:
                fragment = AboutUsFragment.newInstance();
                break;
            default:
                // An unknown type only closes the drawer.
                return;
        }
        for (int i = 0; i < drawerItems.size(); i++) {
            // Exactly the rows whose type equals menuType are selected. For example, with
            // showSection(4), the row holding 4 becomes selected, the others are cleared, and its
            // title becomes the activity title.
            drawerItems.get(i).setSelected(menuTypes[i] == menuType);
            if (menuTypes[i] == menuType) {
                setTitle(titleIds[i]);
            }
        }
        showFragment(fragment);
    }

    public void showVoiceEffect(String path) {
        showFragment(VoiceEffectFragment.newInstance(path));
    }

    private void showFragment(Fragment fragment) {
        // The replace is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous section. commit runs later on the main thread, which is why
        // the tests idle the looper after each click.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first, so the home button opens or closes the drawer before any
        // other menu handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
