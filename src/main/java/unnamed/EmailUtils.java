/*
 * Static helpers that each build one intent and start it from the given activity. sendEmail,
 * shareViaEmail and shareFile wrap their intent in an untitled chooser, so the user picks the app
 * each time and the real intent sits in the chooser's EXTRA_INTENT. openUrl and openFile start
 * their intent directly.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Starts the mail, share, view and browser intents.
 */
public class EmailUtils {

	public static void sendEmail(Activity activity, String to, String subject, String body) {
		// fromParts places the address as the mailto scheme-specific part; the subject and body
		// travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * An email with the file attached.
	 */
	public static void shareViaEmail(Activity activity, String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		// The file's name, without its directories, becomes the mail subject.
		intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, null));
	}

	public static void shareFile(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Unlike shareViaEmail, this sets no subject and offers the file to any app that accepts
		// audio.
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(Intent.createChooser(intent, null));
	}

	public static void openFile(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setDataAndType is needed because setData and setType each clear the other.
		intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
		activity.startActivity(intent);
	}
}
