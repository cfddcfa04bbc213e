/*
 * Process-wide holder of two lists that the screens read and change in place. NewMainActivity
 * clears and fills them at start and saves the records on stop.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The app's one store of voice effects and saved records, shared by every screen.
 */
public class EffectsRepository {
	private static EffectsRepository instance;

	private final ArrayList<PlaybackState> effects = new ArrayList<>();
	private final ArrayList<Record> records = new ArrayList<>();

	/**
	 * synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized EffectsRepository getInstance() {
		if (instance == null) {
			instance = new EffectsRepository();
		}
		return instance;
	}

	/**
	 * Returns the live list, not a copy; callers add and clear on it directly.
	 */
	public ArrayList<PlaybackState> getEffects() {
		return effects;
	}

	public ArrayList<Record> getRecords() {
		return records;
	}

	/**
	 * Clears every effect's playing flag and time.
	 */
	public void release() {
		// Effect values are left unchanged; only the playback state is reset.
		for (PlaybackState effect : effects) {
			effect.setPlaying(false);
			effect.setCurrentTime(0);
		}
	}
}
