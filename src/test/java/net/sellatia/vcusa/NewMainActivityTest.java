/*
 * A Robolectric test that starts NewMainActivity, checks that home is shown and that the drawer
 * holds five rows, then clicks each row and checks what it opens.
 */
package net.sellatia.vcusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.sellatia.vcusa.fragment.AboutUsFragment;
import net.sellatia.vcusa.fragment.FavouriteFragment;
import net.sellatia.vcusa.fragment.HomeFragment;
import net.sellatia.vcusa.fragment.VoiceListFragment;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    @Test
    public void startShowsHomeAndEachDrawerRowOpensItsSection() {
        NewMainActivity activity = Robolectric.setupActivity(NewMainActivity.class);
        // Runs the fragment commit that showSection posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof HomeFragment);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.layout_menu);
        assertEquals(5, menu.getChildCount());

        // Entries follow the row order; null marks the row that opens a page instead of a
        // fragment, and it is checked through the started intent.
        Class<?>[] expected = {HomeFragment.class, VoiceListFragment.class, FavouriteFragment.class, null, AboutUsFragment.class};
        // Clicking from the last row back means the home row is checked only after other sections
        // have replaced it, so the start state cannot satisfy that check.
        for (int i = expected.length - 1; i >= 0; i--) {
            // The click goes to the layout_root view inside each row's view.
            menu.getChildAt(i).findViewById(R.id.layout_root).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (expected[i] == null) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", intent.getDataString());
            } else {
                assertTrue(expected[i].isInstance(current(activity)));
            }
        }
    }

    private static Fragment current(NewMainActivity activity) {
        // The fragment currently placed in the container that showFragment replaces.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
