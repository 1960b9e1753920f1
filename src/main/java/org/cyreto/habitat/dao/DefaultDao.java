/*
 * Concrete GenericDao with nothing added, usable where a non-abstract DAO is needed.
 */
package org.cyreto.habitat.dao;

public class DefaultDao extends GenericDao {

}
