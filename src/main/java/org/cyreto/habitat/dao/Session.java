/*
 * A session that exposes a JDBC Connection, with begin, end (optionally given a status) and calls
 * that add and remove a usage.
 */
package org.cyreto.habitat.dao;

import java.sql.Connection;

public interface Session {

  /**
   * @return the session's java.sql.Connection
   */
  Connection getConnection();

  void begin();

  void end();

  void end(boolean status);

  void addUsage();

  void removeUsage();

}
