/*
 * Checks two list adapters under Robolectric. Each builds a row view from its list item, shows the
 * item's state in the row's widgets, and passes button clicks to a listener along with the row's
 * own item. Both tests share one activity, a FrameLayout used as the getView parent, and a
 * two-slot array. The listener callbacks drop their arguments into that array, so the assertions
 * can compare them by identity afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity, parent
     * and empty slots.
     */
    private final NewMainActivity activity = Robolectric.setupActivity(NewMainActivity.class);
    private final FrameLayout parent = new FrameLayout(activity);
    /**
     * Slot 0 takes the play callback's argument and slot 1 takes the save or share argument; both
     * stay null until a click reaches a listener.
     */
    private final Object[] reached = new Object[2];

    @Test
    public void effectRowsShowStateAndReachTheListener() {
        ArrayList<PlaybackState> effects = EffectsRepository.getInstance().getEffects();
        // Only index 1 is marked as playing, which gives one row in each state to compare.
        effects.get(1).setPlaying(true);
        EffectListAdapter adapter = new EffectListAdapter(activity, effects, null);
        adapter.setEffectListener(new EffectListAdapter.EffectListener() {
            public void onPlay(PlaybackState state) { reached[0] = state; }
            public void onSave(PlaybackState state) { reached[1] = state; }
        });
        assertEquals(effects.size(), adapter.getCount());

        View playing = adapter.getView(1, null, parent);
        assertEquals(effects.get(1).getName(), ((TextView) playing.findViewById(R.id.tv_name_effect)).getText().toString());
        // The play button's background shows the state; the Robolectric shadow's
        // getCreatedFromResId tells which drawable resource it was made from.
        assertEquals(R.drawable.pause, shadowOf(playing.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());
        // The playing row is passed back as convertView, so this checks that a reused row is reset
        // to the play drawable and not left on pause.
        View idle = adapter.getView(0, playing, parent);
        assertEquals(R.drawable.play, shadowOf(idle.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());

        // The clicks go to the reused row, so the listener must receive index 0, the effect it was
        // last bound to.
        idle.findViewById(R.id.btn_play).performClick();
        idle.findViewById(R.id.btn_save).performClick();
        assertSame(effects.get(0), reached[0]);
        assertSame(effects.get(0), reached[1]);
    }

    @Test
    public void galleryRowsShowTimeAgoAndReachTheListener() {
        // Three hours back is far from any bucket edge, so the time the test takes cannot change
        // the text.
        Record dated = new Record("a.wav", new Date(System.currentTimeMillis() - 3 * 3600 * 1000L), "/a.wav");
        Record undated = new Record("b.wav", null, "/b.wav");
        GalleryListAdapter adapter = new GalleryListAdapter(activity, new ArrayList<>(Arrays.asList(dated, undated)), null);
        adapter.setListener(new GalleryListAdapter.GalleryListener() {
            public void onPlay(Record r) { reached[0] = r; }
            public void onShare(Record r) { reached[1] = r; }
        });

        View row = adapter.getView(0, null, parent);
        TextView time = (TextView) row.findViewById(R.id.tv_time);
        assertEquals("3 hours ago", time.getText().toString());
        row.findViewById(R.id.btn_play).performClick();
        row.findViewById(R.id.btn_share).performClick();
        assertSame(dated, reached[0]);
        assertSame(dated, reached[1]);

        // No convertView is passed here, so GONE comes from binding the undated record and not
        // from a reused row.
        row = adapter.getView(1, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.tv_time).getVisibility());
    }
}
