/*
 * Checks the two TimeUtils formatters: time-ago wording for an age in seconds, and duration text
 * for a float count of seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void timeAgoFallsIntoItsBucket() {
        Context context = RuntimeEnvironment.getApplication();
        long minute = 60, hour = 60 * minute, day = 24 * hour;
        // Each age sits inside a bucket: 90 s reads as a minute, 30 hours as yesterday, 10 days as
        // last week, 40 days as last month and 400 days as last year. Single units get words
        // instead of a count.
        long[] ages = {4, 30, 90, 5 * minute, 90 * minute, 3 * hour, 30 * hour, 3 * day, 10 * day,
                20 * day, 40 * day, 90 * day, 400 * day, 800 * day};
        String[] expected = {"just now", "30 seconds ago", "a minute ago", "5 minutes ago", "an hour ago",
                "3 hours ago", "yesterday", "3 days ago", "last week", "2 weeks ago", "last month",
                "3 months ago", "last year", "2 years ago"};
        for (int i = 0; i < ages.length; i++) {
            assertEquals(expected[i], TimeUtils.formatTimeAgo(context, ages[i]));
        }
    }

    @Test
    public void durationDropsFractions() {
        // 3725.9 s is 1 h 2 min 5.9 s; the .9 is cut off rather than rounded up to 06.
        assertEquals("01:02:05", TimeUtils.formatDuration(3725.9f));
    }
}
