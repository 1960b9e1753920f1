/*
 * Inserts entity objects through cached insert commands, either one at a time or in JDBC batches.
 * Each method fetches or builds the command, keyed by class name and customizer, and fills the
 * mapping descriptors on first use from the class alone, since no result set is involved. Before
 * writing the fields, recordHelper prepares the values for each record using the DAO's id
 * generator. The statement then goes to the customizer for extra parameters. The batch path turns
 * auto-commit off, commits once at the end and restores the flag in its finally block.
 */
package org.cyreto.habitat.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Map;

import javax.inject.Singleton;

import org.cyreto.habitat.dao.ConnectionProvider;
import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InsertExecutor extends AbstractExecutor {

	/**
	 * Read once per instance from the system property, with a default of 4000. A non-numeric value
	 * makes construction fail with a NumberFormatException.
	 */
	private final int MAX_BATCH_SIZE_DEFAULT = Integer.parseInt(System.getProperty("org.habitat.batch.maxsize", "4000"));
	private static final Logger logger = LoggerFactory.getLogger(InsertExecutor.class);

	public <T> void executeInsert(ConnectionProvider connectionProvider, GenericDao dao, GenericDao.CommandCustomizer statementAdapter, T obj) {
		@SuppressWarnings("unchecked")
		Class<T> objectClass = (Class<T>) obj.getClass();
		// The key uses the fully qualified class name, so two classes with the same simple name do
		// not share a command, and the customizer's string form, so different customizers get
		// separate commands. executeCreate uses the same key, so the two methods share cached
		// metadata.
		String name = "_insertObject" + obj.getClass().getName() + statementAdapter;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, (value) -> value.setCommand(commandBuilder.buildInsertCommand(dao.getEntityDefinition(),objectClass,statementAdapter)));
		}
		String sqlCommand = commandMetaData.getCommand();
		FieldNavigator fieldNavigator = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		try {
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,statementAdapter,null),statementAdapter));
			}
			// The values prepared for the new record, built with the DAO's id generator, are
			// handed to the parameter writer.
			Map<CommandMetaData.ObjectMetaData,Object> tempFieldValues = recordHelper.initializeNewRecord(obj, commandMetaData, dao.getIdGenerator());
			preparedStatement = getConnection(connectionProvider, dao).prepareStatement(sqlCommand);
			commandHelper.writeRecordToPreparedStatement(preparedStatement, fieldNavigator, obj, commandMetaData, tempFieldValues, statementAdapter, true);
			// The customizer gets the navigator as the field writer left it, so its parameters
			// follow the entity fields.
			if (statementAdapter != null) {
				statementAdapter.customSetStatementParameter(preparedStatement, fieldNavigator, obj);
			}
			preparedStatement.executeUpdate();
		}
		catch (Exception e) {
			logger.error(sqlCommand);
			throw new RuntimeException("Can not insert record in table " + dao.getEntityDefinition().getName(), e);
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

	/**
	 * A null maxBatchSize uses the default, and -1 sends all rows in one batch. Null or empty
	 * input returns before any connection is fetched, so auto-commit is left untouched.
	 */
	public <T> void executeInsertAll(ConnectionProvider connectionProvider, GenericDao dao,GenericDao.CommandCustomizer statementAdapter, Collection<T> objects, Integer maxBatchSize) {

		if (maxBatchSize == null) {
			maxBatchSize = MAX_BATCH_SIZE_DEFAULT;
		}
		if (objects == null || objects.isEmpty()) {
			return;
		}

		// build insert command
		T firstObj = objects.iterator().next();
		@SuppressWarnings({ "unchecked" })
		Class<T> objectClass = (Class<T>) firstObj.getClass();
		// This key differs from the single-insert key, so the batch path has its own cache entry.
		String name = "_insertAllObjects" + firstObj.getClass().getName() + statementAdapter;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name,(value) -> value.setCommand(commandBuilder.buildInsertCommand(dao.getEntityDefinition(),objectClass, statementAdapter)));
		}
		String sqlCommand = commandMetaData.getCommand();

		PreparedStatement preparedStatement = null;
		Connection connection  = getConnection(connectionProvider,dao);
		// Records whether auto-commit was on before. Only in that case is the work rolled back on
		// failure and the flag switched back on afterwards.
		boolean needToRestoreAutoCommitFlag = setAutoCommitFalse(connection);

		try {
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,statementAdapter,null),statementAdapter));
			}
			int insertCounter = 0;
			preparedStatement = connection.prepareStatement(sqlCommand);
			for (T obj : objects) {
				insertCounter++;
				// a max batch size of -1 means unlimited
				if (maxBatchSize != -1 && insertCounter > maxBatchSize) {
					preparedStatement.executeBatch();
					insertCounter = 1;
				}
				// A fresh navigator for each object, because the writer advances it.
				FieldNavigator fieldNavigator = new FieldNavigator();
				Map<CommandMetaData.ObjectMetaData,Object> tempFieldValues = recordHelper.initializeNewRecord(obj,commandMetaData,dao.getIdGenerator());
				commandHelper.writeRecordToPreparedStatement(preparedStatement,fieldNavigator,obj,commandMetaData,tempFieldValues,statementAdapter, true);
				if (statementAdapter != null) {
					statementAdapter.customSetStatementParameter(preparedStatement, fieldNavigator, obj);
				}
				preparedStatement.addBatch();
			}
			// Sends the rows left over after the last full batch.
			preparedStatement.executeBatch();
			// Committed only after the final batch succeeds.
			connection.commit();
		}
		catch (Exception e) {
			logger.error(sqlCommand);
			// Where auto-commit was on before, the batches already run are rolled back, so that
			// restoring the flag below commits none of them.
			if (needToRestoreAutoCommitFlag) {
				try {
					connection.rollback();
				}
				catch (Exception ex) {
					logger.error("Insert can not be rolled back", ex);
				}
			}
			// When auto-commit was already off, no rollback is issued here, so the rows already
			// sent stay in the open transaction.
			throw new RuntimeException("Can not insert all records in table " + dao.getEntityDefinition().getName(), e);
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
			// Failures here are logged, not thrown, so they cannot replace the insert's own
			// exception.
			if (connection != null && needToRestoreAutoCommitFlag) {
				try {
					connection.setAutoCommit(true);
				}
				catch (Exception ex) {
					logger.error("Auto commit flag cannot be restored",ex);
				}
			}

		}
	}

	/**
	 * Disables auto commit and returns the previous auto commit state.
	 */
	protected boolean setAutoCommitFalse(Connection connection) {
		try {
			boolean prevAutoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			return prevAutoCommit;
		}
		catch (Exception ex) {
			// executeInsertAll calls this before its try block, so on failure no statement exists
			// yet and nothing needs closing.
			throw new RuntimeException("Can not set auto commit to false",ex);
		}
	}

	protected void executeBatchAndCommit() {
	}

	/**
	 * Works like executeInsert and shares its cache key, but returns a clone of obj with the
	 * prepared record values applied.
	 */
	public <T> T executeCreate(ConnectionProvider connectionProvider,GenericDao dao,GenericDao.CommandCustomizer statementAdapter,T obj) {
		@SuppressWarnings("unchecked")
		Class<T> objectClass = (Class<T>) obj.getClass();
		String name = "_insertObject" + obj.getClass().getName() + statementAdapter;
		CommandMetaData commandMetaData = dao.metaDataAccess.getValue(name);
		if (commandMetaData == null) {
			commandMetaData = dao.metaDataAccess.getOrCreateValue(name, (value) -> value.setCommand(commandBuilder.buildInsertCommand(dao.getEntityDefinition(),objectClass,statementAdapter)));
		}
		String sqlCommand = commandMetaData.getCommand();
		FieldNavigator fieldNavigator = new FieldNavigator();
		PreparedStatement preparedStatement = null;
		try {
			if (!commandMetaData.objectMetaDataProperty.isDefined()) {
				commandMetaData.objectMetaDataProperty.create((object) -> object.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(dao.getEntityDefinition(),objectClass,statementAdapter,null),statementAdapter));
			}

			Map<CommandMetaData.ObjectMetaData,Object> tempFieldValues = recordHelper.initializeNewRecord(obj, commandMetaData, dao.getIdGenerator());
			preparedStatement = getConnection(connectionProvider,dao).prepareStatement(sqlCommand);
			commandHelper.writeRecordToPreparedStatement(preparedStatement, fieldNavigator, obj, commandMetaData, tempFieldValues, statementAdapter, true);
			if (statementAdapter != null) {
				statementAdapter.customSetStatementParameter(preparedStatement, fieldNavigator, obj);
			}
			preparedStatement.executeUpdate();
			// The clone is taken only after executeUpdate succeeds, so a failed insert returns
			// nothing.
			T persistentObject = cloneBean(obj);
			commandHelper.applyTempFieldValues(persistentObject, tempFieldValues);
			return persistentObject;
		}
		catch (Exception e) {
			logger.error(sqlCommand);
			throw new RuntimeException("Can not insert record in table " + dao.getEntityDefinition().getName(), e);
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
