package org.cyreto.habitat.dao;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * One thread's connection, opened from the DataSource on the first call and kept after.
 */
public class Context implements ConnectionProvider {

  private final DataSource dataSource;

  private Connection connection;

  public Context(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public Connection get() {
    // Opened on the first call and returned on every later one; this class never closes it.
    if (connection == null) {
      try {
        connection = dataSource.getConnection();
      } catch (Exception e) {
        throw new RuntimeException("Can not open connection", e);
      }
    }
    return connection;
  }

}
