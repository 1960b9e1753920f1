/*
 * Kinds of value a field can hold: number, varchar, date or blob.
 */
package org.cyreto.habitat.dao;

public enum FieldType {
  NUMBER, VARCHAR, DATE, BLOB
}
