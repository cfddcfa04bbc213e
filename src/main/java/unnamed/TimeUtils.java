/*
 * Formatting helpers: timestamps and dates through Android's DateFormat pattern strings, a count
 * of seconds as HH:MM:SS, and an elapsed time in seconds as a localized relative phrase, such as a
 * number followed by the minutes-ago string. Also holds fixed label arrays for days, months and
 * twelve slots.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import net.sellatia.vcusa.R;

public class TimeUtils {
	public static final String[] DAY_NAMES = new String[] { "Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat" };
	public static final String[] SLOT_LABELS = new String[] { "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10", "T11", "T12" };
	public static final String[] MONTH_NAMES = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	public static final String LOG_TAG = TimeUtils.class.getSimpleName();
	
	public static String formatTimestamp(long timestamp, String format) {
		// A timestamp of 0 or less yields null instead of a formatted date.
		return timestamp > 0 ? DateFormat.format(format, timestamp).toString() : null;
	}
	
	/**
	 * duration is in seconds, and the thresholds after the first three are in minutes. Examples: 3
	 * gives just now, 45 gives 45 followed by the seconds-ago string, 7200 (120 minutes) gives 2
	 * hours ago, and 100000 (about 1667 minutes) gives yesterday.
	 */
	public static String formatTimeAgo(Context context, long duration) {
		double minutes = duration / 60f;
		if (duration < 5) {
			return context.getString(R.string.title_just_now);
		}

		if (duration < 60) {
			return String.valueOf(duration) + " " + context.getString(R.string.title_second_ago);
		}
		if (duration < 120) {
			return context.getString(R.string.title_a_minute_ago);
		}
		if (minutes < 60) {
			return String.valueOf((int) minutes) + " " + context.getString(R.string.title_minute_ago);
		}
		if (minutes < 120) {
			return context.getString(R.string.title_a_hour_ago);
		}
		if (minutes < 60 * 24) {
			return String.valueOf((int) Math.floor(minutes / 60)) + " " + context.getString(R.string.title_hour_ago);
		}
		if (minutes < 60 * 24 * 2) {
			return context.getString(R.string.title_yesterday);
		}
		if (minutes < 60 * 24 * 7) {
			return String.valueOf((int) Math.floor(minutes / (60 * 24))) + " " + context.getString(R.string.title_day_ago);
		}
		if (minutes < 60 * 24 * 14) {
			return context.getString(R.string.title_last_week);
		}
		if (minutes < 60 * 24 * 31) {
			return String.valueOf((int) Math.floor(minutes / (60 * 24 * 7))) + " " + context.getString(R.string.title_weeks_ago);
		}
		if (minutes < 60 * 24 * 61) {
			return context.getString(R.string.title_last_month);
		}
		// 525960 minutes is 365.25 days; from 61 days up to that point, months are counted in
		// 30-day blocks, e.g. 90 days gives 3.
		if (minutes < 525960) {
			return String.valueOf((int) Math.floor(minutes / (60 * 24 * 30))) + " " + context.getString(R.string.title_month_ago);
		}
		// Up to 1052640 minutes (731 days) the phrase is last year; beyond that, years are counted
		// in 365-day blocks.
		if (minutes < 1052640) {
			return context.getString(R.string.title_last_year);
		}

		if (minutes > 1052640) {
			return String.valueOf((int) Math.floor(minutes / (60 * 24 * 365))) + " " + context.getString(R.string.title_year_ago);
		}
		return context.getString(R.string.title_unknown);
	}

	public static String formatDate(Date date, String format) {
		if (date == null || format == null) {
			return null;
		}
		return DateFormat.format(format, date.getTime()).toString();
	}
	
	public static String formatDuration(float total) {
		// Splits the seconds into fields by truncation, e.g. 3725.7 gives 1 h, 2 min and 5 s,
		// formatted as "01:02:05".
		int hour = (int) (total / 3600f);
		int min = (int) ((total - hour * 3600) / 60f);
		int sec = (int) (total - hour * 3600 - min * 60);
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}
}
