/*
 * Imitates the BASS calls the app uses in plain Java. The native library records why a call failed
 * for BASS_ErrorGetCode; here failing calls only return false, 0 or -1.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native BASS audio engine, so the app runs on a JVM or under Robolectric. It
 * reads WAV files holding 16 bit PCM, keeps attribute and effect values per channel, plays in real
 * time against the wall clock (nothing is sent to a sound device) and does no effect DSP.
 * Positions are in bytes of 16 bit PCM: seconds * freq * chans * 2. All methods are synchronized
 * on the class; end syncs are called on a background thread.
 */
public class BASS {
	/** Stream flag: a decoding channel, read with BASS_ChannelGetData and never played. */
	public static final int BASS_STREAM_DECODE = 1;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_ACTIVE_STOPPED = 0;
	public static final int BASS_ACTIVE_PLAYING = 1;
	/** Sync type: called when a playing channel reaches its end. */
	public static final int BASS_SYNC_END = 1;

	/** Effect attributes. Values are only stored; none changes the sound. */
	public static final int BASS_ATTRIB_PITCH = 1;
	public static final int BASS_ATTRIB_TEMPO = 2;
	public static final int BASS_ATTRIB_RATE = 3;
	public static final int BASS_ATTRIB_ECHO = 4;
	public static final int BASS_ATTRIB_REVERB = 5;
	public static final int BASS_ATTRIB_CHORUS = 6;
	public static final int BASS_ATTRIB_FLANGER = 7;
	public static final int BASS_ATTRIB_DISTORTION = 8;
	public static final int BASS_ATTRIB_BASS_GAIN = 9;
	public static final int BASS_ATTRIB_TREBLE_GAIN = 10;
	public static final int BASS_ATTRIB_PANNING = 11;
	public static final int BASS_ATTRIB_VIBRATO = 12;
	public static final int BASS_ATTRIB_WAH = 13;
	public static final int BASS_ATTRIB_COMPRESSOR = 14;
	public static final int BASS_ATTRIB_EQUALIZER = 15;
	public static final int BASS_ATTRIB_AUTOWAH = 16;
	public static final int BASS_ATTRIB_VOLUME = 17;

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
	}

	public interface SYNCPROC {
		/** handle is the sync's handle, channel the channel it was set on; data is always 0. */
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	private static class Sync {
		int handle;
		SYNCPROC proc;
		Object user;
	}

	private static class Channel {
		int freq;
		int chans;
		/** Interleaved samples of the whole data chunk. */
		short[] samples;
		boolean decode;
		Map<Integer, Float> attribs = new HashMap<>();
		List<Sync> syncs = new ArrayList<>();
		/** Byte position while stopped, or where the current play started. */
		long pos;
		boolean playing;
		long startNanos;
		ScheduledFuture<?> endTask;
		/** Counts plays, so an end scheduled for an earlier play is ignored. */
		int playCount;

		long length() {
			return samples.length * 2L;
		}

		/** Current byte position, whole frames, never past the end. */
		long position() {
			if (!playing) {
				return pos;
			}
			long frames = (System.nanoTime() - startNanos) * freq / 1000000000L;
			return Math.min(length(), pos + frames * chans * 2);
		}
	}

	private static final Map<Integer, Channel> channels = new HashMap<>();
	private static int nextHandle = 1;
	private static ScheduledExecutorService timer;

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		// Always true and opens no output device, whereas the native call returns false when the
		// device cannot be initialised.
		return true;
	}

	/** Loads nothing; returns a new non-zero handle. */
	public static synchronized int BASS_PluginLoad(String file, int flags) {
		return nextHandle++;
	}

	public static synchronized boolean BASS_PluginFree(int handle) {
		// Gives true for any handle, even one never loaded; the native call returns false for a
		// handle it does not know.
		return true;
	}

	/** Stops and frees every channel. */
	public static synchronized boolean BASS_Free() {
		for (Channel c : channels.values()) {
			cancelEnd(c);
		}
		channels.clear();
		return true;
	}

	/**
	 * Opens a WAV file, or the part of it from offset on (length bytes, 0 meaning to the end).
	 * Returns the channel handle, or 0 if the file cannot be read or is not 16 bit PCM WAV.
	 */
	public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		// The native call also opens MP3, OGG and WAV files in other sample formats; this one
		// refuses everything but 16 bit PCM WAV.
		byte[] b;
		try {
			b = Files.readAllBytes(Paths.get(file));
		} catch (IOException | RuntimeException e) {
			return 0;
		}
		int start = (int) Math.min(Math.max(offset, 0), b.length);
		int end = length > 0 ? (int) Math.min(start + length, b.length) : b.length;
		if (end - start < 12 || !ascii(b, start, "RIFF") || !ascii(b, start + 8, "WAVE")) {
			return 0;
		}
		Channel c = new Channel();
		boolean pcm16 = false;
		// Chunks follow the 12 byte RIFF header: 4 byte id, 4 byte size, body padded to even.
		for (int at = start + 12; at + 8 <= end; ) {
			long size = readInt(b, at + 4) & 0xffffffffL;
			int body = at + 8;
			if (ascii(b, at, "fmt ") && size >= 16 && body + 16 <= end) {
				c.chans = readShort(b, body + 2);
				c.freq = readInt(b, body + 4);
				pcm16 = readShort(b, body) == 1 && readShort(b, body + 14) == 16 && c.chans > 0 && c.freq > 0;
			} else if (ascii(b, at, "data") && pcm16) {
				// A size past the end of the file is cut to what is there, in whole frames.
				int frames = (int) (Math.min(size, end - body) / (2 * c.chans));
				c.samples = new short[frames * c.chans];
				for (int i = 0; i < c.samples.length; i++) {
					c.samples[i] = (short) readShort(b, body + i * 2);
				}
				break;
			}
			at = (int) Math.min(end, body + size + (size & 1));
		}
		if (c.samples == null) {
			return 0;
		}
		c.decode = (flags & BASS_STREAM_DECODE) != 0;
		int handle = nextHandle++;
		channels.put(handle, c);
		return handle;
	}

	public static synchronized boolean BASS_StreamFree(int handle) {
		Channel c = channels.remove(handle);
		if (c == null) {
			return false;
		}
		cancelEnd(c);
		return true;
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel c = channels.get(handle);
		if (c == null) {
			return false;
		}
		info.freq = c.freq;
		info.chans = c.chans;
		return true;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		Channel c = channels.get(handle);
		if (c == null) {
			return false;
		}
		c.attribs.put(attrib, value);
		return true;
	}

	/** Returns the stored value; 0 if it was never set or the handle is unknown. */
	public static synchronized float BASS_ChannelGetAttribute(int handle, int attrib) {
		Channel c = channels.get(handle);
		Float value = c == null ? null : c.attribs.get(attrib);
		return value == null ? 0 : value;
	}

	/**
	 * Starts or resumes playback from the current position; restart starts from 0. Decoding
	 * channels cannot be played.
	 */
	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channels.get(handle);
		if (c == null || c.decode) {
			return false;
		}
		long from = restart ? 0 : c.position();
		cancelEnd(c);
		start(handle, c, from);
		return true;
	}

	/** Stops playback, keeping the position. */
	public static synchronized boolean BASS_ChannelStop(int handle) {
		Channel c = channels.get(handle);
		if (c == null) {
			return false;
		}
		c.pos = c.position();
		cancelEnd(c);
		return true;
	}

	public static synchronized int BASS_ChannelIsActive(int handle) {
		Channel c = channels.get(handle);
		// Only playing or stopped; the native call can also report paused and stalled.
		return c != null && c.playing ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STOPPED;
	}

	/** Returns the position in bytes, or -1 if the handle is unknown. */
	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		Channel c = channels.get(handle);
		return c == null || mode != BASS_POS_BYTE ? -1 : c.position();
	}

	/**
	 * Moves to pos bytes, rounded down to a whole frame. A position outside 0..length is refused.
	 * A playing channel keeps playing from there.
	 */
	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = channels.get(handle);
		if (c == null || mode != BASS_POS_BYTE || pos < 0 || pos > c.length()) {
			return false;
		}
		long frame = 2L * c.chans;
		pos = pos / frame * frame;
		if (c.playing) {
			cancelEnd(c);
			start(handle, c, pos);
		} else {
			c.pos = pos;
		}
		return true;
	}

	/** Returns the byte count of whole frames in secs seconds, or -1 if the handle is unknown. */
	public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double secs) {
		Channel c = channels.get(handle);
		return c == null ? -1 : (long) (secs * c.freq) * c.chans * 2;
	}

	/**
	 * Sets a sync; only BASS_SYNC_END is supported. Returns the sync handle, or 0 on failure.
	 */
	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Channel c = channels.get(handle);
		if (c == null || type != BASS_SYNC_END || proc == null) {
			return 0;
		}
		Sync s = new Sync();
		s.handle = nextHandle++;
		s.proc = proc;
		s.user = user;
		c.syncs.add(s);
		return s.handle;
	}

	/**
	 * Copies up to length samples (not bytes) of a decoding channel into buffer and moves past
	 * them. Returns the count, or -1 at the end or if the channel is not a decoding one.
	 */
	public static synchronized int BASS_ChannelGetData(int handle, short[] buffer, int length) {
		// Here both length and the result count samples, whereas the native call measures both in
		// bytes.
		Channel c = channels.get(handle);
		if (c == null || !c.decode) {
			return -1;
		}
		int from = (int) (c.pos / 2);
		int count = Math.min(Math.min(length, buffer.length), c.samples.length - from);
		if (count <= 0) {
			return -1;
		}
		System.arraycopy(c.samples, from, buffer, 0, count);
		c.pos += count * 2L;
		return count;
	}

	/** Plays from pos and schedules the end for the time left. */
	private static void start(final int handle, final Channel c, long pos) {
		c.pos = pos;
		c.playing = true;
		c.startNanos = System.nanoTime();
		final int play = ++c.playCount;
		// Rounded up, so position() has reached the end when the task runs.
		long frames = (c.length() - pos) / (2L * c.chans);
		long nanos = (frames * 1000000000L + c.freq - 1) / c.freq;
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "bass-stand-in");
				t.setDaemon(true);
				return t;
			});
		}
		c.endTask = timer.schedule(() -> end(handle, c, play), nanos, TimeUnit.NANOSECONDS);
	}

	/** Stops the channel at its end and calls its end syncs, outside the lock. */
	private static void end(int handle, Channel c, int play) {
		List<Sync> syncs;
		synchronized (BASS.class) {
			// A stop, seek, replay or free since scheduling makes this end stale.
			if (channels.get(handle) != c || !c.playing || c.playCount != play) {
				return;
			}
			c.playing = false;
			c.pos = c.length();
			c.endTask = null;
			syncs = new ArrayList<>(c.syncs);
		}
		for (Sync s : syncs) {
			s.proc.SYNCPROC(s.handle, handle, 0, s.user);
		}
	}

	private static void cancelEnd(Channel c) {
		c.playing = false;
		if (c.endTask != null) {
			c.endTask.cancel(false);
			c.endTask = null;
		}
	}

	private static boolean ascii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			if (at + i >= b.length || b[at + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int readShort(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] << 8);
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] << 24);
	}
}
