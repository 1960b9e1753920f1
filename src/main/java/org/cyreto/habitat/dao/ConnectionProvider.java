/*
 * A javax.inject Provider narrowed so that get returns a JDBC Connection.
 */
package org.cyreto.habitat.dao;

import java.sql.Connection;

import javax.inject.Provider;

public interface ConnectionProvider extends Provider<Connection> {
  
  @Override
  Connection get();

}
