/*
 * Runs a cached find query for an entity class and turns every row of the result into a new
 * instance of that class. The SQL is built once for each combination of class, criteria string,
 * order string and paging flag, and kept in the DAO's metadata cache. The mapping descriptors are
 * filled in after the first run, because they come from the result set. Criteria values are bound
 * first, then the paging offset and page size.
 */
package org.cyreto.habitat.command;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.ConnectionProvider;
import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FindExecutor extends AbstractExecutor
{
	private static final Logger logger = LoggerFactory.getLogger(FindExecutor.class);

	/**
	 * A page of 0 turns paging off; any other page uses the paged command. Example: page 3,
	 * pageSize 20 and two criteria bind the criteria at indices 1 and 2, the offset 40 at index 3
	 * and 20 at index 4.
	 */
	public <T> Collection<T> findWithPaging(ConnectionProvider context,GenericDao dao, Class<T> objectClass, String criteriaString, String orderByString, int page, int pageSize, Object... criterias)
	{
		// A null criteria or order string becomes the text "null" in this key.
		String name = "find" + objectClass.getSimpleName() + criteriaString + orderByString;
		if (page != 0) {
			name += "_paging";
		}

		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		// The plain lookup comes first; only on a miss does the builder run inside
		// getOrCreateValue.
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name,
				(value) -> value.setCommand(commandBuilder.buildFindCommand(dao.getEntityDefinition(),objectClass,null,criteriaString,orderByString,page != 0)));
		}
		String sqlCommand = commandMetaData.getCommand();
		FieldNavigator fieldNavigator = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = getConnection(context, dao).prepareStatement(sqlCommand);
			if (criteriaString != null) {
				for (int i = 0; i < criterias.length; i++) {
					commandHelper.setParameter(preparedStatement, i + 1, criterias[i]);
				}
			}
			if (page != 0) {
				// offset and page size follow the criteria parameters, which are bound only with a
				// criteria string
				int parameterLength = criteriaString != null ? criterias.length : 0;
				commandHelper.setParameter(preparedStatement, parameterLength + 1, (page - 1) * pageSize);
				commandHelper.setParameter(preparedStatement, parameterLength + 2, pageSize);
			}
			ResultSet rs = preparedStatement.executeQuery();
			// The descriptors are built from this result set's columns, so they exist only after
			// the first run for this key.
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,null, rs),null));
			}
			ArrayList<T> resultList = new ArrayList<T>();
			while (rs.next()) {
				// The navigator is reset for each row so that each object is read from its first
				// field.
				fieldNavigator.reset();
				T obj = reflectionHelper.createObject(objectClass);
				commandHelper.readFieldsFromResultSet(obj, commandMetaData.getObjectMetaData(), rs, fieldNavigator);
				resultList.add(obj);
			}
			return resultList;
		}
		catch (Exception e) {
			logger.error(sqlCommand);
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
