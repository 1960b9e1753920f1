package org.cyreto.habitat.dao;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

/**
 * Gives each calling thread its own Context, made on that thread's first call.
 */
@Singleton
public class ContextAccess {

  @Inject
  private DataSource dataSource;

  /**
   * Reads dataSource lazily, on each thread's first call, after field injection has set it.
   */
  private final ThreadLocal<Context> contexts = ThreadLocal.withInitial(() -> new Context(dataSource));

  public Context getContext() {
    return contexts.get();
  }

}
