/*
 * Wraps one BASS stream for a file and remembers every effect value set on it. The usual order is:
 * construct (which opens the stream), then optionally set the completion listener and effect
 * values, then play, stop and seekTo, then setOutputPath, then release. release renders the file
 * with the remembered values into a WAV through WavWriter before freeing the stream. After
 * release, setters only update the map until prepare() opens the stream again.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays one audio file through BASS with a set of effect values, and on release can write the file
 * with the same values to a WAV file. The constructor already opens the stream, so isReady() works
 * without prepare(). BASS must be initialised by the caller.
 */
public class VoicePlayer {
	private final String path;
	/** BASS stream handle; 0 when not open. */
	private int channel;
	private String outputPath;
	/**
	 * volatile because the runnable posted to the main thread reads it, while it may be set from
	 * another thread.
	 */
	private volatile OnPlaybackCompleteListener completeListener;
	/** Effect values by BASS attribute, in the order they were first set. */
	private final Map<Integer, Float> attributes = new LinkedHashMap<>();

	public VoicePlayer(String path) {
		this.path = path;
		prepare();
	}

	/**
	 * Opens the file as a BASS stream unless it is open already and sets the end sync. The player
	 * is ready when the stream opened.
	 */
	public void prepare() {
		// The channel check makes repeated calls do nothing; a null path leaves the player not
		// ready.
		if (channel != 0 || path == null) {
			return;
		}
		// Flags 0 with offset 0 and length 0 open the whole file as a normal playable stream.
		channel = BASS.BASS_StreamCreateFile(path, 0, 0, 0);
		if (channel == 0) {
			return;
		}
		// The sync runs on a BASS thread; the listener is called on the main thread, and the one
		// set at that time is used.
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC() {
			@Override
			public void SYNCPROC(int handle, int stream, int data, Object user) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Read once into a local, so a listener swapped between the check and the
						// call cannot cause a null call.
						OnPlaybackCompleteListener listener = completeListener;
						if (listener != null) {
							listener.onPlaybackComplete();
						}
					}
				});
			}
		}, null);
	}

	public boolean isReady() {
		return channel != 0;
	}

	/**
	 * The listener is called on the main thread when playback reaches the end of the file.
	 */
	public void setOnCompleteListener(OnPlaybackCompleteListener listener) {
		completeListener = listener;
	}

	public void setPitch(float value) {
		setAttribute(BASS.BASS_ATTRIB_PITCH, value);
	}

	public void setTempo(float value) {
		setAttribute(BASS.BASS_ATTRIB_TEMPO, value);
	}

	public void setRate(float value) {
		setAttribute(BASS.BASS_ATTRIB_RATE, value);
	}

	public void setEchoLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_ECHO, value);
	}

	public void setReverbLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_REVERB, value);
	}

	public void setChorusLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_CHORUS, value);
	}

	public void setFlangerLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_FLANGER, value);
	}

	public void setDistortionLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_DISTORTION, value);
	}

	public void setBassGain(float value) {
		setAttribute(BASS.BASS_ATTRIB_BASS_GAIN, value);
	}

	public void setTrebleGain(float value) {
		setAttribute(BASS.BASS_ATTRIB_TREBLE_GAIN, value);
	}

	public void setPanning(float value) {
		setAttribute(BASS.BASS_ATTRIB_PANNING, value);
	}

	public void setVibrato(float value) {
		setAttribute(BASS.BASS_ATTRIB_VIBRATO, value);
	}

	public void setWahLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_WAH, value);
	}

	public void setCompressorLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_COMPRESSOR, value);
	}

	public void setEqualizerLevel(float value) {
		setAttribute(BASS.BASS_ATTRIB_EQUALIZER, value);
	}

	public void setAutowah(float value) {
		setAttribute(BASS.BASS_ATTRIB_AUTOWAH, value);
	}

	public void setVolume(float value) {
		setAttribute(BASS.BASS_ATTRIB_VOLUME, value);
	}

	/**
	 * release() writes the file with the current effect values to this path.
	 */
	public void setOutputPath(String path) {
		outputPath = path;
	}

	/** Plays from the current position. */
	public void play() {
		// restart false continues from the current position instead of starting over.
		BASS.BASS_ChannelPlay(channel, false);
	}

	/** Stops, keeping the position for the next play(). */
	public void stop() {
		BASS.BASS_ChannelStop(channel);
	}

	public boolean isPlaying() {
		// Only the playing state counts; paused, stalled or stopped streams all give false.
		return BASS.BASS_ChannelIsActive(channel) == BASS.BASS_ACTIVE_PLAYING;
	}

	/** A position past the end of the file is ignored. */
	public void seekTo(int seconds) {
		// Seconds are converted to bytes from the stream's own format. At 44100 Hz, stereo, 16
		// bit, one second is 176400 bytes, so seekTo(3) moves to byte 529200.
		BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, seconds), BASS.BASS_POS_BYTE);
	}

	/**
	 * Stops and frees the stream. With an output path set, the file is first written there as a
	 * 16 bit WAV with the same effect values. Afterwards the player is not ready. Does nothing when
	 * the player is not ready.
	 */
	public void release() {
		if (channel == 0) {
			return;
		}
		// Stops playback before the file is rendered again through a second stream.
		BASS.BASS_ChannelStop(channel);
		if (outputPath != null) {
			writeOutput();
		}
		BASS.BASS_StreamFree(channel);
		// Zeroing makes later release calls return at once and isReady false, and lets prepare()
		// open the file again.
		channel = 0;
	}

	/**
	 * Decodes the file through a second stream carrying the effect values and writes all of it to
	 * outputPath with the file's own rate and channel count. Errors are printed.
	 */
	private void writeOutput() {
		// A decode stream is never played; its data is pulled by BASS_ChannelGetData below,
		// independent of the playing stream.
		int decoder = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
		if (decoder == 0) {
			return;
		}
		try {
			// The remembered values are applied in the order each attribute was first set; setting
			// an attribute again updates its value but keeps its place in the map.
			for (Map.Entry<Integer, Float> e : attributes.entrySet()) {
				BASS.BASS_ChannelSetAttribute(decoder, e.getKey(), e.getValue());
			}
			BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
			BASS.BASS_ChannelGetInfo(decoder, info);
			// The output takes the rate and channel count of the decoded file, with 16-bit
			// samples.
			WavWriter writer = new WavWriter(new File(outputPath), info.freq, info.chans, 16);
			writer.open();
			try {
				short[] buffer = new short[8192];
				int read;
				// The loop ends when BASS_ChannelGetData returns 0 or less, which happens at the
				// end of the stream or on an error.
				while ((read = BASS.BASS_ChannelGetData(decoder, buffer, buffer.length)) > 0) {
					writer.write(buffer, 0, read);
				}
			} finally {
				// Closing in finally writes the header sizes even when a write throws.
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The decode stream is freed on every path once it has been created.
			BASS.BASS_StreamFree(decoder);
		}
	}

	/** Keeps the value for the output and hands it to the open stream. */
	private void setAttribute(int attrib, float value) {
		// The value is stored before it is applied, so it reaches the output even if no stream is
		// open.
		attributes.put(attrib, value);
		BASS.BASS_ChannelSetAttribute(channel, attrib, value);
	}
}
