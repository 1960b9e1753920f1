package org.cyreto.habitat.entity;

import java.lang.reflect.Field;

/**
 * One table: its name and its fields in column order.
 */
public class EntityDefinition {

  private final String name;

  /**
   * Kept as given; getFields returns this same array.
   */
  private final EntityFieldDefinition[] fields;

  public EntityDefinition(String name, EntityFieldDefinition... fields) {
    this.name = name;
    this.fields = fields;
  }

  public String getName() {
    return name;
  }

  public EntityFieldDefinition[] getFields() {
    return fields;
  }

  /**
   * The bean property for a column: lower case, with each "_x" turned into "X", so FIRST_NAME
   * gives firstName.
   */
  public String fieldNameForColumn(String columnName, String tableName) {
    StringBuilder propertyName = new StringBuilder();
    boolean upperCase = false;
    // Lowercasing first makes the result independent of the column's case. Repeated underscores
    // act as one and a trailing one is dropped, e.g. A__B_ gives aB.
    for (char c : columnName.toLowerCase().toCharArray()) {
      if (c == '_') {
        upperCase = true;
      } else {
        propertyName.append(upperCase ? Character.toUpperCase(c) : c);
        upperCase = false;
      }
    }
    return propertyName.toString();
  }

  /**
   * @return the field named like the property, ignoring case, or null
   */
  public Field findField(Field[] fields, String propertyName) {
    for (Field field : fields) {
      if (field.getName().equalsIgnoreCase(propertyName)) {
        return field;
      }
    }
    return null;
  }

}
