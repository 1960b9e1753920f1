package org.cyreto.habitat.entity;

/**
 * How the DAO fills a field of a new record; a field without a strategy keeps its bean's value.
 */
public enum FieldValueStrategy {
  /** A primary key made by the DAO's IdGenerator on insert. */
  GENERATED
}
