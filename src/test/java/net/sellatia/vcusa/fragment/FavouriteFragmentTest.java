/*
 * Drives the favourites section of the main activity under Robolectric, borrowing the record,
 * activity and view helpers of VoiceListFragmentTest. Each test stores its records first and then
 * opens section 4. The first test checks that only favourite records get rows, that unfavouriting
 * or deleting a row removes it, and that the empty text replaces the list once none are left. The
 * second test checks that rows keep working after the view is rebuilt, after a player error and
 * after a delete.
 */
package net.sellatia.vcusa.fragment;

import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.click;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.list;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.idle;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.more;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.open;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.record;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.recreateView;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.row;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

import unnamed.EffectsRepository;
import unnamed.Record;

@RunWith(RobolectricTestRunner.class)
public class FavouriteFragmentTest {

    @Test
    public void listsOnlyFavouritesAndUnfavouritingOrDeletingRemovesTheRowUntilEmpty() throws Exception {
        Record a = record("take_one.wav", true);
        Record c = record("chipmunk.wav", true);
        // Four records are stored but plain.wav is not a favourite, so three rows are expected in
        // stored order: take_one, chipmunk, deep.
        NewMainActivity activity = open(4, a, record("plain.wav", false), c, record("deep.wav", true));
        RecyclerView list = list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("take_one", text(row(list, 0), R.id.tv_record_name));
        assertEquals("chipmunk", text(row(list, 1), R.id.tv_record_name));

        click(more(list, 0).findViewById(R.id.btn_delete));
        // Confirming the delete dialog removes both the file and the row, and chipmunk moves up to
        // row 0.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(a.getPath()).exists());
        assertEquals(2, list.getAdapter().getItemCount());

        Dialog options = more(list, 0);
        assertEquals(activity.getString(R.string.title_remove_from_favorite), text(options.getWindow().getDecorView(), R.id.btn_favourite));
        click(options.findViewById(R.id.btn_favourite));
        // After the delete the stored list is plain, chipmunk, deep, so index 1 is the chipmunk
        // record that was just unfavourited.
        assertFalse(EffectsRepository.getInstance().getRecords().get(1).isFavorite());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("deep", text(row(list, 0), R.id.tv_record_name));

        // Unfavouriting the last row leaves nothing, which hides the list and shows the no-voice
        // text.
        click(more(list, 0).findViewById(R.id.btn_favourite));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aRebuiltViewListsEachFavouriteOnceAndRowsOutliveAPlayerErrorAndADelete() throws Exception {
        NewMainActivity activity = open(4, record("take_one.wav", true), record("plain.wav", false), record("deep.wav", true));
        // The view is rebuilt before anything is checked, so two rows here rather than four proves
        // a rebuilt view lists each favourite once.
        List<MediaPlayer> players = ReflectionHelpers.getField(recreateView(activity), "players");
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        click(row(list, 0).findViewById(R.id.btn_play_record));
        // A released player throws on use, as on a device.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Reports an error on the first row's player. The next tap on the same row must still
        // start playback, and under ASSERT that fails if the row goes on using a released player.
        shadowOf(players.get(0)).invokeErrorListener(1, 0);
        idle();
        click(row(list, 0).findViewById(R.id.btn_play_record));
        assertTrue(players.get(0).isPlaying());

        Dialog options = more(list, 0);
        // Keeps the player of the row about to be deleted: it must end released, and the player
        // list must shrink to one.
        MediaPlayer deleted = players.get(0);
        click(options.findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(deleted).getState());
        assertEquals(1, players.size());
        assertEquals("deep", text(row(list, 0), R.id.tv_record_name));
    }
}
