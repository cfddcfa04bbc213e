/*
 * Reads the default display's metrics through the activity's window manager and returns them as a
 * two-element array, width first.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtils {

	/**
	 * The screen's width and height in pixels.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
