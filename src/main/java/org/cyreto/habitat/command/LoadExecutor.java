/*
 * Loads one row by key into an object the caller supplies, using a load command cached by the
 * class's simple name and the customizer. Key values are bound in order from index 1, and the
 * mapping descriptors are created from the first result set. The customizer may read further
 * columns after the standard fields. A missing row becomes the exception factory's not-found
 * exception; other failures are wrapped in a RuntimeException.
 */
package org.cyreto.habitat.command;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LoadExecutor extends AbstractExecutor
{

	private static final Logger logger = LoggerFactory.getLogger(LoadExecutor.class);
	/**
	 * Only the first matching row is read; any further rows are ignored.
	 */
	public <T> void load(GenericDao dao, GenericDao.CommandCustomizer statementAdapter,T obj, Object... key)
	{
		if (obj == null) {
			throw new IllegalArgumentException("Object to be loaded into must not be null");
		}
		@SuppressWarnings("unchecked")
		Class<T> objectClass = (Class<T>) obj.getClass();
		// Because the key uses the simple name, classes with the same simple name and customizer
		// share one cache entry.
		String name = "load" + objectClass.getSimpleName() + statementAdapter;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, (value) -> value.setCommand(commandBuilder.buildLoadCommand(dao.getEntityDefinition(),objectClass, statementAdapter)));
		}
		String sqlCommand = commandMetaData.getCommand();
		FieldNavigator fieldNavigator = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		RuntimeException notFoundException = null;
		try {
			// The connection comes from the DAO itself, not from a ConnectionProvider as in the
			// find and insert paths.
			preparedStatement = dao.getConnection().prepareStatement(sqlCommand);
			for (int i = 0; i < key.length; i++) {
				commandHelper.setParameter(preparedStatement, i + 1, key[i]);
			}
			ResultSet rs = preparedStatement.executeQuery();
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,statementAdapter, rs),statementAdapter));
			}
			if (!rs.next()) {
				// Kept in a variable so the catch block can tell it apart, by identity, from a
				// database error and turn it into the factory's not-found exception.
				notFoundException = new RuntimeException("Object to load not found");
				throw notFoundException;
			}
			fieldNavigator.reset();
			commandHelper.readFieldsFromResultSet(obj, commandMetaData.getObjectMetaData(), rs, fieldNavigator);

			if (statementAdapter != null) {
				// Runs after the standard fields have been read, using the same navigator.
				statementAdapter.customReadResultSet(rs, fieldNavigator,obj);
			}
		}
		catch (Exception e) {
			logger.error(sqlCommand);
			if (e == notFoundException) {
				throw exceptionFactory.createNotFoundException("Object not found in table " + dao.getEntityDefinition().getName());
			}
			throw new RuntimeException("Can not read record from table " + dao.getEntityDefinition().getName(), e);
		}
		finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				}
				catch (Exception ex) {
					logger.error("Prepared statement can not be closed", ex);
				}
			}
		}

	}

}
