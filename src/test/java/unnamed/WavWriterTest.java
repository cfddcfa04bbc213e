/*
 * Writes 16 bit stereo samples through WavWriter and reads the file back. It checks the sizes
 * close() fills into the header, and that zero or negative counts write nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closeSetsRiffAndDataSizesAndEmptyWritesAddNothing() throws Exception {
        File file = folder.newFile("take.wav");
        // 8000 Hz, 2 channels, 16 bits give a byte rate of 8000*2*2 = 32000 and a block align of
        // 4, checked at offsets 28 and 32.
        WavWriter writer = new WavWriter(file, 8000, 2, 16);
        writer.open();
        short[] samples = {1, -2, 3, 4};
        writer.write(samples, 0, 0);
        // The third argument is a count: this writes -2, 3 and 4, six bytes read back from offset
        // 44.
        writer.write(samples, 1, 3);
        writer.write(samples, 0, -1);
        writer.close();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 6, wav.capacity());
        // The RIFF size is 36 plus the data size; the data chunk's size sits at offset 40.
        assertEquals(36 + 6, wav.getInt(4));
        assertEquals(6, wav.getInt(40));
        assertEquals(32000, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(-2, wav.getShort(44));
        assertEquals(4, wav.getShort(48));
    }
}
