/*
 * Immutable description of one column, read by the command code to tell key and version columns
 * apart and to pick how a new record's value is filled.
 */
package org.cyreto.habitat.entity;

/**
 * One column of an entity's table.
 */
public class EntityFieldDefinition {

  private final String name;

  private final boolean primaryKeyField;

  private final boolean versionField;

  /**
   * May be null, meaning the bean's own value is kept.
   */
  private final FieldValueStrategy valueStrategy;

  public EntityFieldDefinition(String name, boolean primaryKeyField, boolean versionField, FieldValueStrategy valueStrategy) {
    this.name = name;
    this.primaryKeyField = primaryKeyField;
    this.versionField = versionField;
    this.valueStrategy = valueStrategy;
  }

  /**
   * @return the column name
   */
  public String getName() {
    return name;
  }

  public boolean isPrimaryKeyField() {
    return primaryKeyField;
  }

  /**
   * An Integer counter for optimistic locking.
   */
  public boolean isVersionField() {
    return versionField;
  }

  public FieldValueStrategy getValueStrategy() {
    return valueStrategy;
  }

}
