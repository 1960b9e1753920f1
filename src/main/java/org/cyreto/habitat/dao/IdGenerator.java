/*
 * Produces the next id of type T, given a JDBC connection it may use.
 */
package org.cyreto.habitat.dao;

import java.sql.Connection;

public interface IdGenerator<T> {

  T nextId(Connection conn);

}
