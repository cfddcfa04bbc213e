/*
 * Serves both as an effect definition in EffectsRepository and, through the copy constructor, as
 * the copy each Record owns. The 17 values are indexed by KEYS: RecordSerializer reads and writes
 * values[i] under the name KEYS[i], and each getter reads a fixed index, so KEYS, the getters and
 * the files must change together. Only id, name and values are written out; playing and
 * currentTime live in memory only.
 */
package unnamed;

/**
 * One voice effect: its id, its name, the values handed to the player, and its playback state
 * (playing flag and current time in seconds).
 */
public class PlaybackState {

	/**
	 * Keys of the effect values, in the order of values. The effect files use these names.
	 */
	public static final String[] KEYS = new String[] { "pitch", "tempo", "rate", "echoLevel", "reverbLevel", "chorusLevel", "flangerLevel", "distortionLevel", "bassGain", "trebleGain", "panning", "vibrato", "wahLevel", "compressorLevel", "equalizerLevel", "autowah", "volume" };

	private int id;
	private String name;
	/**
	 * Package-private so RecordSerializer can fill it directly. Its length always follows KEYS,
	 * and every value starts at 0.
	 */
	final float[] values = new float[KEYS.length];
	private boolean playing;
	private float currentTime;

	public PlaybackState(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The values are copied into this object's own array, so later changes to one object never
	 * reach the other; Record(Record) relies on this.
	 */
	public PlaybackState(PlaybackState state) {
		this(state.id, state.name);
		System.arraycopy(state.values, 0, values, 0, values.length);
		playing = state.playing;
		currentTime = state.currentTime;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public float getCurrentTime() {
		return currentTime;
	}

	/**
	 * The time is kept as a float, so fractions of a second are allowed.
	 */
	public void setCurrentTime(float currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * Index 0 pairs with KEYS[0], "pitch". An effect file that lacks a key yields 0 here, because
	 * readEffect defaults missing keys to 0.
	 */
	public float getPitch() {
		return values[0];
	}

	public float getTempo() {
		return values[1];
	}

	public float getRate() {
		return values[2];
	}

	public float getEchoLevel() {
		return values[3];
	}

	public float getReverbLevel() {
		return values[4];
	}

	public float getChorusLevel() {
		return values[5];
	}

	public float getFlangerLevel() {
		return values[6];
	}

	public float getDistortionLevel() {
		return values[7];
	}

	public float getBassGain() {
		return values[8];
	}

	public float getTrebleGain() {
		return values[9];
	}

	public float getPanning() {
		return values[10];
	}

	public float getVibrato() {
		return values[11];
	}

	public float getWahLevel() {
		return values[12];
	}

	public float getCompressorLevel() {
		return values[13];
	}

	public float getEqualizerLevel() {
		return values[14];
	}

	public float getAutowah() {
		return values[15];
	}

	/**
	 * Index 16 is the last KEYS entry; a new key goes after it together with its own getter.
	 */
	public float getVolume() {
		return values[16];
	}
}
