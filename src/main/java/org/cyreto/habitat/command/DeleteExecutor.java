/*
 * Runs DELETE statements for a GenericDao's entity in three ways: by key values, by the key and
 * version fields of a bean, and by a criteria string with parameters. Each method looks up its SQL
 * in the dao's metadata cache under a fixed or criteria-based name and builds it through
 * commandBuilder only when absent. It then binds parameters through commandHelper and executes.
 * The two single-record deletes treat zero affected rows as a conflict from exceptionFactory, and
 * other failures are logged with the SQL and wrapped. Statements are closed in finally blocks,
 * where close failures are only logged.
 */
package org.cyreto.habitat.command;

import java.sql.PreparedStatement;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.ConnectionProvider;
import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeleteExecutor extends AbstractExecutor {

	private static final Logger logger = LoggerFactory.getLogger(DeleteExecutor.class);

	/**
	 * Deletes one record by its key values, given in the order of the delete command's
	 * placeholders.
	 */
	public void execute(ConnectionProvider connectionProvider, GenericDao dao, Object... key) {
		String name = "_delete";
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		// The command is built only when the cache under "_delete" has no value yet, and is reused
		// afterwards.
		if (commandMetaData==null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, value->value.setCommand(commandBuilder.buildDeleteCommand(dao.getEntityDefinition())));
		}
		String sqlCommand = commandMetaData.getCommand();
		PreparedStatement preparedStatement = null;
		RuntimeException conflictException = null;
		try {
			preparedStatement = getConnection(connectionProvider, dao).prepareStatement(sqlCommand);
			// Values bind from position 1, and each must be an Integer, String or Long, or
			// setParameter throws.
			for (int i=0;i<key.length; i++) {
				commandHelper.setParameter(preparedStatement, i+1, key[i]);
			}
			int res = preparedStatement.executeUpdate();
			// No deleted row means the record was gone or no longer matched, and this is reported
			// as a conflict.
			if (res==0) {
				conflictException = exceptionFactory.createConflictException("Record could not be deleted (maybe somebody else updated or deleted it meanwhile)");
				throw conflictException;
			}
		} catch (Exception e) {
			logger.error(sqlCommand);
			// The conflict is passed on as the factory made it; other failures are wrapped.
			if (e == conflictException) {
				throw conflictException;
			}
			throw new RuntimeException("Can not delete record in table "+dao.getEntityDefinition().getName(), e);
		} finally {
			if (preparedStatement !=null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					logger.error("Prepared statement can not be closed",ex);
				}
			}
		}
	}

	/**
	 * Deletes the record matching the bean's primary key and version values.
	 */
	public void executeObject(GenericDao dao, Object obj) {
		String name = "_deleteObject";
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData==null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, ()->{
				CommandMetaData value = new CommandMetaData(dao.getEntityDefinition());
				value.setCommand(commandBuilder.buildDeleteObjectCommand(dao.getEntityDefinition()));
				return value;
			});
		}
		String sqlCommand = commandMetaData.getCommand();
		FieldNavigator index = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		RuntimeException conflictException = null;
		try {
			preparedStatement = dao.getConnection().prepareStatement(sqlCommand);
			// Descriptors are built once, from the bean's class with no result set, so they follow
			// the entity definition's fields.
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create(object->object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(
						dao.getEntityDefinition(), obj.getClass(), null, null), null));
			}
			// Keys are bound before versions, in the placeholder order writeUpdateParameter
			// expects.
			commandHelper.writeUpdateParameter(preparedStatement, index, obj,commandMetaData);

			int res = preparedStatement.executeUpdate();
			if (res==0) {
				conflictException = exceptionFactory.createConflictException("Record could not be deleted (maybe somebody else updated or deleted it meanwhile)");
				throw conflictException;
			}
		} catch (Exception e) {
			logger.error(sqlCommand);
			// The conflict is passed on as the factory made it; other failures are wrapped.
			if (e == conflictException) {
				throw conflictException;
			}
			throw new RuntimeException("Can not delete record in table "+dao.getEntityDefinition().getName(), e);
		} finally {
			if (preparedStatement !=null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					logger.error("Prepared statement can not be closed",ex);
				}
			}
		}
	}

	/**
	 * Deletes every row matching criteriaString; the command is cached per criteria text, so each
	 * distinct string gets its own entry.
	 */
	public void executeObject(GenericDao dao, String criteriaString, Object... criterias) {
		String name = "delete"+criteriaString;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData==null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, ()->{
				CommandMetaData value = new CommandMetaData(dao.getEntityDefinition());
				value.setCommand(commandBuilder.buildDeleteWhereCommand(dao.getEntityDefinition(), criteriaString));
				return value;
			});
		}
		String sqlCommand = commandMetaData.getCommand();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = dao.getConnection().prepareStatement(sqlCommand);
			// With a null criteriaString no parameters are bound even when criterias are given.
			if (criteriaString!=null) {
				for (int i = 0; i < criterias.length; i++) {
					commandHelper.setParameter(preparedStatement, i + 1, criterias[i]);
				}
			}
			// The affected row count is not checked, so deleting no rows is not an error here.
			preparedStatement.executeUpdate();
		} catch (Exception e) {
			logger.error(sqlCommand);
			throw new RuntimeException("Can not delete records in table "+dao.getEntityDefinition().getName(), e);
		} finally {
			if (preparedStatement !=null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					logger.error("Prepared statement can not be closed",ex);
				}
			}
		}
	}
}
