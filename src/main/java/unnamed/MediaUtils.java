/*
 * Small static helpers: empty-text check, list lookup and removal for records, and a file-name
 * character check.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;

public class MediaUtils {

	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text);
	}

	/**
	 * The position of this very record in the list, -1 if it is not there or there is no list.
	 */
	public static int indexOf(List<Record> records, Record record) {
		// Record does not override equals, so indexOf matches by identity; an equal-looking copy
		// made with Record(Record) is not found.
		return records != null ? records.indexOf(record) : -1;
	}

	public static void removeRecord(List<Record> records, Record record) {
		if (records != null) {
			// Removes only the first occurrence and does nothing when the record is absent.
			records.remove(record);
		}
	}

	/**
	 * True when the name holds a character that a file name can't: / \ : * ? " < > |
	 */
	public static boolean isInvalidName(String name) {
		// matches needs the whole string to fit, hence the .* on both sides. For example, "a:b"
		// gives true and "voice 1" gives false.
		return name.matches(".*[/\\\\:*?\"<>|].*");
	}
}
