package net.sellatia.vcusa.fragment;

import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.click;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.list;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.more;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.open;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.record;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.row;
import static net.sellatia.vcusa.fragment.VoiceListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        NewMainActivity activity = open(4, a, record("plain.wav", false), c, record("deep.wav", true));
        RecyclerView list = list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("take_one", text(row(list, 0), R.id.tv_record_name));
        assertEquals("chipmunk", text(row(list, 1), R.id.tv_record_name));

        click(more(list, 0).findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(a.getPath()).exists());
        assertEquals(2, list.getAdapter().getItemCount());

        Dialog options = more(list, 0);
        assertEquals(activity.getString(R.string.title_remove_from_favorite), text(options.getWindow().getDecorView(), R.id.btn_favourite));
        click(options.findViewById(R.id.btn_favourite));
        assertFalse(EffectsRepository.getInstance().getRecords().get(1).isFavorite());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("deep", text(row(list, 0), R.id.tv_record_name));

        click(more(list, 0).findViewById(R.id.btn_favourite));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
