/*
 * Copies JDBC Blob and Clob contents and plain streams into output targets in chunks of
 * BUFFER_SIZE elements. The Blob and Clob methods open the value's stream and hand the copy to
 * writeInputStreamToOutputStream or writeReaderToWriter. They close what they opened in a finally
 * block, so a failed copy still releases the source. getBytesFromInputStream runs the same byte
 * loop into an in-memory buffer and returns the stream's contents as an array.
 */
package org.cyreto.habitat.dao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;

public class BlobHelper {

  private static final int BUFFER_SIZE = 4096;

  private BlobHelper() {
  }

  public static void writeBlobToOutputStream(Blob blob, OutputStream outputStream) throws Exception {
    InputStream inputStream = blob.getBinaryStream();
    try {
      writeInputStreamToOutputStream(inputStream, outputStream);
    } finally {
      // Only the blob's own stream is closed here; the caller's output stream stays open.
      inputStream.close();
    }
  }

  /**
   * Closes the target output stream as well, because closing the writer closes the stream it
   * wraps. A failure to write or close the stream is thrown.
   */
  public static void writeClobToOutputStream(Clob clob, OutputStream outputStream) throws Exception {
    Reader reader = clob.getCharacterStream();
    // No charset is given, so OutputStreamWriter encodes with the platform default charset.
    Writer writer = new OutputStreamWriter(outputStream);
    try {
      writeReaderToWriter(reader, writer);
    } finally {
      reader.close();
      writer.close();
    }
  }

  public static void writeReaderToWriter(Reader rd, Writer wr) throws Exception {
    char[] buffer = new char[BUFFER_SIZE];
    int bytesRead = -1;
    // A read may return fewer than BUFFER_SIZE characters, so only the count actually read is
    // written; neither side is closed or flushed here.
    while ((bytesRead = rd.read(buffer)) != -1) {
      wr.write(buffer, 0, bytesRead);
    }
  }

  public static void writeInputStreamToOutputStream(InputStream is, OutputStream outputStream) throws Exception {
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead = -1;
    while ((bytesRead = is.read(buffer)) != -1) {
      outputStream.write(buffer, 0, bytesRead);
    }
  }

  public static byte[] getBytesFromInputStream(InputStream inputStream) throws Exception {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      writeInputStreamToOutputStream(inputStream, outputStream);
      outputStream.flush();
      return outputStream.toByteArray();
    } finally {
      outputStream.close();
    }
  }

}
