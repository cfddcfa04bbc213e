/*
 * Opens the about section through showSection(8), then checks that the mail row starts a chooser
 * around a SENDTO intent and that each link row starts a VIEW intent for its page.
 */
package net.sellatia.vcusa.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

@RunWith(RobolectricTestRunner.class)
public class AboutUsFragmentTest {

    @Test
    public void rowsStartMailAndOpenPages() {
        NewMainActivity activity = Robolectric.setupActivity(NewMainActivity.class);
        activity.showSection(8);
        // Commits the fragment, so its rows exist for findViewById.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.layout_mail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, so the test reads it from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@voicechanger.example", mail.getData().getSchemeSpecificPart());

        // rows and urls are parallel arrays, so row i must open urls[i].
        int[] rows = {R.id.layout_facebook, R.id.layout_website, R.id.layout_rate_me, R.id.layout_other};
        String[] urls = {"https://www.facebook.com/voicechanger", "http://www.voicechanger.example",
                "https://play.google.com/store/apps/details?id=net.sellatia.vcusa",
                "https://play.google.com/store/apps/developer?id=Example+Developer"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks the intent
            // from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }
}
