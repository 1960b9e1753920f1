/*
 * Position counter for statement or result-set fields. reset sets a starting index, and next adds
 * one before returning it. From a reset to 0, the first next returns 1, which matches JDBC's
 * 1-based numbering.
 */
package org.cyreto.habitat.dao;

public class FieldNavigator {

  private int index;
  
  private FieldIndex[] fieldIndexes;
  
  public FieldNavigator() {
    reset();
  }

  public FieldNavigator(int initialIndex) {
    reset(initialIndex);
  }

  public void reset() {
    reset(0);
  }

  public void reset(int initialIndex) {
    this.index = initialIndex;
  }

  public int next() {
    index++;
    return index;
  }

  public class FieldIndex {
    int index;
  }

  public FieldIndex getCurrent() {
    return fieldIndexes[index];
  }

  public int getCurrentIndex() {
    return index;
  }

}
