/*
 * Static helpers for reading text from app assets or files, writing text files, reading an audio
 * file's length, and registering an audio file in the MediaStore audio table as the default
 * ringtone or notification sound. Both sound setters call findAudioId first to choose between
 * inserting a new MediaStore row and updating the existing one, then pass the resulting content
 * Uri to RingtoneManager. Failures are reported through printed stack traces, log lines or toasts
 * rather than thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sellatia.vcusa.R;

public class AudioFileUtils {
	private static final String LOG_TAG = AudioFileUtils.class.getSimpleName();

	/**
	 * Reads the named asset line by line and rejoins the lines so that each line, including the
	 * last, ends with a newline in the result; returns null if opening or reading fails.
	 */
	public static String readAsset(Context context, String asset) {
		String text = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset)))) {
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Uses the same line-joining as readAsset but reads from a filesystem path with the platform
	 * default charset; returns null when the file cannot be opened or read.
	 */
	public static String readFile(String path) {
		String text = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			text = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * path is the audio file itself. fileName only supplies the title.
	 */
	public static void setAsRingtone(Context context, String path, String fileName) {
		File file = new File(path);
		if (file == null || !file.exists() || !file.isFile()) {
			Toast.makeText(context, context.getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// Only the literal ".wav" is removed from the title, e.g. "take1.wav" becomes "take1";
		// other extensions stay in the title.
		values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		Uri uri = null;
		// An existing row for the same absolute path is updated in place, so the file is not
		// registered twice; otherwise a new row is inserted into the collection that matches the
		// path's volume.
		String id = findAudioId(context, file.getAbsolutePath());
		if (MediaUtils.isEmpty(id)) {
			uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} else {
			context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?", new String[] { id });
			// The update call returns no Uri, so the row's Uri is rebuilt from the found id under
			// the external audio collection.
			uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", id));
		}
		// set as default ringtone

		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);

		Toast.makeText(context, context.getString(R.string.info_set_ringtone_successfully), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unlike setAsRingtone, the file used is fileName inside the parent folder of path.
	 */
	public static void setAsNotification(Context context, String path, String fileName) {
		// Resolves a sibling of path rather than path itself, e.g. path "/a/b/x.wav" with fileName
		// "y.wav" gives "/a/b/y.wav".
		File file = new File(new File(path).getParentFile(), fileName);
		if (file == null || !file.exists() || !file.isFile()) {
			Toast.makeText(context, context.getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		// From here the steps match setAsRingtone, except for the IS_NOTIFICATION flag and the
		// TYPE_NOTIFICATION default.
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		Uri uri = null;
		String id = findAudioId(context, file.getAbsolutePath());
		if (MediaUtils.isEmpty(id)) {
			uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} else {
			context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?", new String[] { id });
			uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", id));
		}
		// set as default notification sound

		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);

		Toast.makeText(context, context.getString(R.string.info_set_notification_successfully), Toast.LENGTH_SHORT).show();
	}
	public static void writeFile(String path, String fileTitle, String content) {
		// Any null argument stops the method before anything is written; the exception is created
		// only to print a stack trace and is never thrown.
		if (path == null || fileTitle == null || content == null) {
			new Exception(LOG_TAG + ": Some content can not null").printStackTrace();
			return;
		}
		File folder = new File(path);
		if (!folder.exists()) {
			// Creates every missing parent folder so that the FileWriter below can create the
			// file.
			folder.mkdirs();
		}
		File file = new File(path, fileTitle);
		try (FileWriter fw = new FileWriter(file, false)) {// false: overwrite existing content
			fw.write(content);
		} catch (IOException e) {
			Log.e(LOG_TAG, "========> exception when write: " + e.getMessage());
			e.printStackTrace();
		}
	}
	public static int getDurationSeconds(String filePath) {
		int duration = 0;
		if (!TextUtils.isEmpty(filePath)) {
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			try {
				// Any failure here, such as a missing file or an absent duration tag (parseInt
				// throws on null), leaves duration at 0 milliseconds.
				metaRetriever.setDataSource(filePath);
				String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				duration = Integer.parseInt(durationStr);
			} catch (Exception e) {
			} finally {
				try {
					// Released in finally so the retriever is freed even after a failure.
					metaRetriever.release();
				} catch (Exception e) {
				}
			}
			// Converts milliseconds to whole seconds, rounding up, e.g. 2500 ms gives 3 and 2000
			// ms gives 2; an empty path skips all of this and returns 0.
			duration = (int) Math.ceil(duration / 1000f);

		}
		return duration;

	}
	/**
	 * Looks up the MediaStore _ID of the external audio row whose DATA column equals filePath
	 * exactly; returns the first match as a string, or null when there is no match, the path is
	 * null or the query throws.
	 */
	public static String findAudioId(Context context, String filePath) {
		if (filePath == null) {
			return null;
		}
		String result = null;
		try {
			final String[] columns = { MediaStore.MediaColumns._ID };
			final String[] selectionArgs = { filePath };

			final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " = ?", selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(columns[0]));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
