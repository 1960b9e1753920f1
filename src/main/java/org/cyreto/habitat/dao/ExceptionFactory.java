/*
 * Singleton that builds, without throwing, plain RuntimeExceptions for not-found and conflict
 * cases.
 */
package org.cyreto.habitat.dao;

import javax.inject.Singleton;

@Singleton
public class ExceptionFactory {

  public RuntimeException createNotFoundException(String message) {
    return new RuntimeException(message);
  }

  public RuntimeException createConflictException(String message) {
    return new RuntimeException(message);
  }

}
