package fsl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Test;

/**
 * The averaging encoding of exported images, and the pooled stream into
 * which messages are serialized.
 */
public class EncodingsTest {
	@Test
	public void averagingKeepsTheLastRowOfBlocks() throws Exception {
		// an image 8 wide and 8 high, all 100, behind its header of width and height
		ByteBuffer image = ByteBuffer.allocate(8 + 64);
		image.putInt(8).putInt(8);
		while (image.hasRemaining())
			image.put((byte) 100);
		File file = File.createTempFile("image", ".iff");
		Files.write(file.toPath(), image.array());
		Packer packer = Packer.getPacker(Packer.AVE);
		packer.encodeData(file);
		byte[] decoded = packer.decodeData(Files.readAllBytes(file.toPath()));
		assertEquals(100, decoded[8 + 5 * 8 + 3]);   // row 5, in the last row of blocks
	}

	@Test
	public void aStreamGrownPastTheLargestBufferFailsAndKeepsItsData() throws Exception {
		ByteBufferOutputStream stream = new ByteBufferOutputStream(1024, BufferManager.getBufferManager());
		stream.write(new byte[1000]);
		try {
			stream.write(new byte[20 * 1024 * 1024]);
			fail("grown past 16 MB");
		} catch (IOException expected) {
		}
		assertEquals(1000, stream.size());
		stream.close();
	}
}
