package org.cyreto.habitat.dao;

import org.cyreto.habitat.entity.EntityDefinition;

/**
 * Holds the description of the table a DAO works on.
 */
public abstract class EntityDao {

  /**
   * Null until setEntityDefinition is called.
   */
  private EntityDefinition entityDefinition;

  public EntityDefinition getEntityDefinition() {
    return entityDefinition;
  }

  public void setEntityDefinition(EntityDefinition entityDefinition) {
    this.entityDefinition = entityDefinition;
  }

}
