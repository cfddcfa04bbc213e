/*
 * serialize and readRecords are a matched pair over the same keys, as are writeEffect and
 * readEffect over id, name and the KEYS values, so a new field needs both sides changed. Readers
 * use opt lookups, so an absent field gives 0, false or an empty string. Any exception ends the
 * loop and returns what was built so far.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes records (voice_list.dat) and effects (effects.json) as JSON arrays. Text that
 * is missing or not valid gives an empty list.
 */
public class RecordSerializer {

	public static String serialize(ArrayList<Record> records) {
		JSONArray array = new JSONArray();
		try {
			for (Record record : records) {
				JSONObject object = new JSONObject();
				object.put("name", record.getName());
				object.put("path", record.getPath());
				// The date is stored in ms, with 0 for no date. On reading, only values above 0
				// become a Date, so a null date comes back as null, and so does a date at exactly
				// 0 ms.
				object.put("date", record.getCreatedTime());
				object.put("duration", record.getDuration());
				object.put("favorite", record.isFavorite());
				object.put("effect", writeEffect(record.getPlaybackState()));
				array.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	public static ArrayList<Record> readRecords(String text) {
		ArrayList<Record> records = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				long date = object.optLong("date");
				Record record = new Record(object.optString("name"), date > 0 ? new Date(date) : null, object.optString("path"));
				record.setDuration(object.optInt("duration"));
				record.setFavorite(object.optBoolean("favorite"));
				// getJSONObject throws when "effect" is absent. With three entries where the
				// second lacks it, the result holds only the first.
				record.setEffect(readEffect(object.getJSONObject("effect")));
				records.add(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	public static ArrayList<PlaybackState> readEffects(String text) {
		ArrayList<PlaybackState> effects = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				// An entry that is not an object ends the read, and the effects before it are
				// kept.
				effects.add(readEffect(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return effects;
	}

	private static JSONObject writeEffect(PlaybackState effect) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("id", effect.getId());
		object.put("name", effect.getName());
		for (int i = 0; i < PlaybackState.KEYS.length; i++) {
			// The float is widened to double for the JSON; readEffect casts it back to float,
			// giving the same value.
			object.put(PlaybackState.KEYS[i], (double) effect.values[i]);
		}
		return object;
	}

	private static PlaybackState readEffect(JSONObject object) {
		// A missing id reads as 0 and a missing name as an empty string.
		PlaybackState effect = new PlaybackState(object.optInt("id"), object.optString("name"));
		for (int i = 0; i < PlaybackState.KEYS.length; i++) {
			// A missing key, or one that is not a number, gives 0.
			effect.values[i] = (float) object.optDouble(PlaybackState.KEYS[i], 0);
		}
		return effect;
	}
}
