/*
 * Singleton holder that exposes the DataSource set on its field by injection.
 */
package org.cyreto.habitat.dao;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

@Singleton
public class DataSourceProvider {

  @Inject
  private DataSource dataSource;

  public DataSource getDataSource() {
    return dataSource;
  }

}
