/*
 * Binding module that runs the parent configuration, then binds the given DataSource instance and
 * maps IdGenerator to DefaultIdGenerator.
 */
package org.cyreto.habitat.dao;

import javax.sql.DataSource;

import org.cyreto.genesis.impl.AbstractModule;

public class DefaultDataSourceModule extends AbstractModule {
  
  protected final DataSource dataSource;
  
  
  public DefaultDataSourceModule(DataSource dataSource) {
    this.dataSource = dataSource;
  }
  
  @Override
  public void configure() {
    super.configure();
    bind(DataSource.class).toInstance(dataSource);
    bind(IdGenerator.class).to(DefaultIdGenerator.class);
  }


}
