/*
 * Runs SQL written by the caller with positional parameters and turns every row into a new
 * instance of the given class. The SQL itself is the cached command. The cache entry is keyed by
 * the class's simple name plus the SQL text, and holds mapping descriptors built from the first
 * result set. Later calls with the same class and SQL reuse those descriptors.
 */
package org.cyreto.habitat.command;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SelectExecutor extends AbstractExecutor
{
	private static final Logger logger = LoggerFactory.getLogger(SelectExecutor.class);


	public <T> Collection<T> select(GenericDao dao, Class<T> objectClass, String selectSQL, Object... parameters)
	{
		String name = "select" + objectClass.getSimpleName() + selectSQL;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			// The command is stored as given, with no builder involved, and the statement is
			// prepared directly from selectSQL.
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, (value) -> value.setCommand(selectSQL));
		}
		FieldNavigator fieldNavigator = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = dao.getConnection().prepareStatement(selectSQL.toString());
			// Parameters are bound by position from index 1; an empty array binds nothing.
			for (int i = 0; i < parameters.length; i++) {
				commandHelper.setParameter(preparedStatement, i + 1, parameters[i]);
			}
			ResultSet rs = preparedStatement.executeQuery();
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				// The descriptors come from this result set's columns, so later calls with the
				// same key rely on the query returning the same columns.
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,null, rs),null));
			}
			ArrayList<T> resultList = new ArrayList<T>();
			while (rs.next()) {
				fieldNavigator.reset();
				T obj = reflectionHelper.createObject(objectClass);
				commandHelper.readFieldsFromResultSet(obj, commandMetaData.getObjectMetaData(), rs, fieldNavigator);
				resultList.add(obj);
			}
			return resultList;
		}
		catch (Exception e) {
			logger.error(selectSQL);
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
