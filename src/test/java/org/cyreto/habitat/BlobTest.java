/*
 * Checks that a BLOB column goes through the DAO into two kinds of bean property: a byte array and
 * an output stream. An in-memory H2 database is set up and the table is created with plain JDBC
 * before a DAO from the injector is given the table's definition. One five-byte document is
 * created. It is then loaded once as Document and once as StreamedDocument, and both must yield
 * the original bytes.
 */
package org.cyreto.habitat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;

import org.cyreto.genesis.impl.DefaultInjector;
import org.cyreto.habitat.dao.DefaultDao;
import org.cyreto.habitat.dao.DefaultDataSourceModule;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;
import org.cyreto.habitat.entity.FieldValueStrategy;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * Blob-valued properties, on H2: the DAO reads them with ResultSet.getBlob, which PostgreSQL's
 * driver does not support for bytea columns.
 */
class BlobTest {

  public static class Document {
    private String id;
    private Integer version;
    private byte[] data;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public Integer getVersion() {
      return version;
    }

    public void setVersion(Integer version) {
      this.version = version;
    }

    public byte[] getData() {
      return data;
    }

    public void setData(byte[] data) {
      this.data = data;
    }
  }

  public static class StreamedDocument {
    /**
     * Starts as a ByteArrayOutputStream because the test casts getData() to that type after
     * loading to read the bytes back.
     */
    private OutputStream data = new ByteArrayOutputStream();

    public OutputStream getData() {
      return data;
    }

    public void setData(OutputStream data) {
      this.data = data;
    }
  }

  @Test
  void blobPropertiesAreReadAsBytesAndIntoStreams() throws Exception {
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the table-creating connection
    // closes, so the DAO's later connections still see the table.
    dataSource.setURL("jdbc:h2:mem:blobs;DB_CLOSE_DELAY=-1");
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE document (id VARCHAR(36) PRIMARY KEY, version INTEGER, data BLOB)");
    }
    DefaultDao dao = new DefaultInjector(new DefaultDataSourceModule(dataSource)).getInstance(DefaultDao.class);
    // ID carries the first flag and the GENERATED strategy and VERSION the second flag; DaoTest
    // shows that such a definition gives a 36-character key and a version that starts at 1.
    dao.setEntityDefinition(new EntityDefinition("document",
        new EntityFieldDefinition("ID", true, false, FieldValueStrategy.GENERATED),
        new EntityFieldDefinition("VERSION", false, true, null),
        new EntityFieldDefinition("DATA", false, false, null)));
    Document document = new Document();
    document.setData(new byte[] { 1, 2, 3, 4, 5 });
    // create returns a copy that holds the generated key, while document keeps a null id, so the
    // key is taken from the returned object.
    String id = dao.create(document).getId();

    assertArrayEquals(document.getData(), dao.load(Document.class, id).getData());
    // The same row goes into a bean whose DATA property is an OutputStream, and the bytes must
    // arrive in that stream.
    StreamedDocument streamed = dao.load(StreamedDocument.class, id);
    assertArrayEquals(document.getData(), ((ByteArrayOutputStream) streamed.getData()).toByteArray());
  }

}
