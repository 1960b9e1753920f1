/*
 * Updates one row from an object and returns a copy that carries the new version values. The
 * cached update command is keyed by class name and customizer, and its descriptors are built from
 * the class alone. Parameters are written in two passes with one navigator sized to the command's
 * total field count: first the update parameters, then, after a reset, the record fields, then any
 * customizer parameters. An update that affects zero rows is reported as a conflict through the
 * exception factory.
 */
package org.cyreto.habitat.command;

import java.sql.PreparedStatement;
import java.util.Map;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UpdateExecutor extends AbstractExecutor {

	private static final Logger logger = LoggerFactory.getLogger(UpdateExecutor.class);

	/**
	 * Same as the three-argument form with no customizer, so the cache key ends in the text
	 * "null".
	 */
	public <T> T execute(GenericDao dao,T obj) {return this.execute(dao,null,obj);}

	public <T> T execute(GenericDao dao, GenericDao.CommandCustomizer statementAdapter, T obj) {
		String name = "_updateObject" + obj.getClass().getName() + statementAdapter;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, (value) -> value.setCommand(commandBuilder.buildUpdateCommand(dao.getEntityDefinition(),obj.getClass(), statementAdapter)));
		}
		String sqlCommand = commandMetaData.getCommand();
		PreparedStatement preparedStatement = null;
		RuntimeException conflictException = null;
		try {
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),obj.getClass(),statementAdapter,null),statementAdapter));
			}
			// The new version information is computed before any parameter is written, and the
			// same map is later applied to the returned clone.
			Map<CommandMetaData.ObjectMetaData,Object> tempFieldValues = recordHelper.createUpdatedVersionInfo(obj, commandMetaData);
			preparedStatement = dao.getConnection().prepareStatement(sqlCommand);
			FieldNavigator fieldNavigator = new FieldNavigator(commandMetaData.getTotalFieldCount());
			commandHelper.writeUpdateParameter(preparedStatement, fieldNavigator, obj, commandMetaData);
			// Restarts the navigator before the second pass over the same statement.
			fieldNavigator.reset();
			commandHelper.writeRecordToPreparedStatement(preparedStatement, fieldNavigator, obj, commandMetaData, tempFieldValues, statementAdapter, false);
			if (statementAdapter != null) {
				statementAdapter.customSetStatementParameter(preparedStatement, fieldNavigator, obj);
			}
			int res = preparedStatement.executeUpdate();
			// No row matched, which the message puts down to another change or deletion in the
			// meantime. The sentinel lets the catch block map this case, by identity, to the
			// factory's conflict exception.
			if (res == 0) {
				conflictException = new RuntimeException("Record could not be updated (maybe somebody else updated or deleted it meanwhile)");
				throw conflictException;
			}
			// The clone is made only after a successful update, so a failed update returns no
			// object.
			T persistentObject = cloneBean(obj);
			commandHelper.applyTempFieldValues(persistentObject, tempFieldValues);
			return persistentObject;

		} catch (Exception e) {
			logger.error(sqlCommand);
			if (e == conflictException) {
				throw exceptionFactory.createConflictException("Can not update record in table " + dao.getEntityDefinition().getName() + " (maybe somebody else has updated or deleted it meanwhile)");
			}
			throw new RuntimeException("Can not update record in table " + dao.getEntityDefinition().getName(), e);
		} finally {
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
