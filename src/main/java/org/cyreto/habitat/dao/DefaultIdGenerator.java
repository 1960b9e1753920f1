/*
 * Id generator that returns a random UUID string and ignores the connection.
 */
package org.cyreto.habitat.dao;

import java.sql.Connection;
import java.util.UUID;

public class DefaultIdGenerator implements IdGenerator<String> {

  @Override
  public String nextId(Connection conn) {
    return UUID.randomUUID().toString();
  }
}
