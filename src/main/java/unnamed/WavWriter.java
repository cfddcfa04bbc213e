/*
 * Used as open, then any number of write calls, then close, all on one instance; write and close
 * need open first, since out is created there. Header bytes 4 and 40 are left 0 by open and are
 * the only bytes close rewrites, so a file that is never closed keeps zero sizes. VoicePlayer uses
 * it to save its rendered output.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 16 bit PCM samples to a WAV file. open() writes the 44 byte header with zero sizes,
 * write() appends samples and close() fills in the sizes. The methods are synchronized, so a
 * record thread may write while another thread closes.
 */
public class WavWriter {
	private final File file;
	private final int sampleRate;
	private final int channels;
	private final int bits;
	private RandomAccessFile out;
	private long dataBytes;

	public WavWriter(File file, int sampleRate, int channels, int bits) {
		this.file = file;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bits = bits;
	}

	/**
	 * Creates or truncates the file and writes the RIFF/WAVE header (PCM, format 1). The RIFF and
	 * data sizes stay 0 until close().
	 */
	public synchronized void open() throws IOException {
		out = new RandomAccessFile(file, "rw");
		// Truncating removes the tail of an older, longer file at the same path.
		out.setLength(0);
		dataBytes = 0;
		// Bytes per frame. For stereo at 16 bits this is 2 * 16 / 8 = 4.
		int blockAlign = channels * bits / 8;
		byte[] header = new byte[44];
		putAscii(header, 0, "RIFF");
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		// A PCM fmt chunk body is 16 bytes long.
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, channels);
		putInt(header, 24, sampleRate);
		// Byte rate; for example, 44100 * 4 = 176400 bytes per second for 16-bit stereo.
		putInt(header, 28, sampleRate * blockAlign);
		putShort(header, 32, blockAlign);
		putShort(header, 34, bits);
		// Bytes 4 to 7 and 40 to 43 stay 0 from the new array until close fills them in.
		putAscii(header, 36, "data");
		out.write(header);
	}

	/**
	 * Appends length samples from buffer, starting at offset, as 16 bit little-endian values. A
	 * length of 0 or less writes nothing.
	 */
	public synchronized void write(short[] buffer, int offset, int length) throws IOException {
		if (length <= 0) {
			return;
		}
		// Each sample takes two bytes, whatever bits was given to the constructor.
		byte[] bytes = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			// Low byte first: a sample of 0x1234 is written as 0x34 then 0x12.
			putShort(bytes, i * 2, buffer[offset + i]);
		}
		out.write(bytes);
		// The running total is what close writes as the data size.
		dataBytes += bytes.length;
	}

	/**
	 * Writes the RIFF chunk size (36 + data bytes) at offset 4 and the data size at offset 40, then
	 * closes the file.
	 */
	public synchronized void close() throws IOException {
		byte[] size = new byte[4];
		// 36 is the 44-byte header minus the 8 bytes of "RIFF" and the size field. For example,
		// 1000 samples give 2000 data bytes and a RIFF size of 2036.
		putInt(size, 0, (int) (36 + dataBytes));
		out.seek(4);
		out.write(size);
		// The int cast keeps the low 32 bits, which putInt writes out.
		putInt(size, 0, (int) dataBytes);
		out.seek(40);
		out.write(size);
		out.close();
	}

	private static void putAscii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		// The byte casts keep only the low 8 bits of each shifted value.
		b[at + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		// Writes the low 16 bits and then the high 16 bits, which makes the 4 bytes little-endian.
		putShort(b, at + 2, v >> 16);
	}
}
