/*
 * Checks the static copy helpers of BlobHelper on 10000 bytes or 5003 characters: reading a whole
 * stream into bytes, writing a Blob or a Clob to an output stream, and copying a Reader to a
 * Writer. It also checks that an IOException from the target stream reaches the caller.
 */
package org.cyreto.habitat.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class BlobHelperTest {

	@Test
	void copiesStreamsReadersAndLobContents() throws Exception {
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++) {
			// (byte) i wraps after 127, so the array repeats every byte value, negative ones
			// included.
			bytes[i] = (byte) i;
		}
		assertArrayEquals(bytes, BlobHelper.getBytesFromInputStream(new ByteArrayInputStream(bytes)));

		ByteArrayOutputStream blobOut = new ByteArrayOutputStream();
		BlobHelper.writeBlobToOutputStream(new SerialBlob(bytes), blobOut);
		assertArrayEquals(bytes, blobOut.toByteArray());

		// 5000 x characters followed by a marker at the end, which a copy that stops early would
		// lose.
		String text = "x".repeat(5000) + "end";
		StringWriter writer = new StringWriter();
		BlobHelper.writeReaderToWriter(new StringReader(text), writer);
		assertEquals(text, writer.toString());

		ByteArrayOutputStream clobOut = new ByteArrayOutputStream();
		BlobHelper.writeClobToOutputStream(new SerialClob(text.toCharArray()), clobOut);
		// Decoded with the platform default charset, the encoding this test expects the helper to
		// write.
		assertEquals(text, clobOut.toString(Charset.defaultCharset()));
		OutputStream failing = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Every write fails, so the copy can never finish.
				throw new IOException("disk full");
			}
		};
		// The IOException must come through to the caller rather than be swallowed.
		assertThrows(IOException.class, () -> BlobHelper.writeClobToOutputStream(new SerialClob(text.toCharArray()), failing));
	}

}
