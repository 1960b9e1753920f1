/*
 * Builds the SQL text for insert, update, load, find and delete from an entity's table
 * description. plainColumns reads the column list from CommandMetaData, built over CommandHelper's
 * property descriptors, and drops columns the customizer gives a value; those custom columns are
 * then appended with the customizer's own SQL instead of a placeholder. whereKey appends key
 * conditions, then version conditions, so parameters are bound as plain columns, then any
 * placeholders inside custom values, then keys, then versions.
 */
package org.cyreto.habitat.command;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.habitat.dao.GenericDao;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;

/**
 * Builds the SQL the executors run. Values are always parameters; criteria and order by strings
 * are taken as the caller gives them.
 */
@Singleton
public class CommandBuilder {

	@Inject
	protected CommandHelper commandHelper;

	public String buildInsertCommand(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer) {
		List<String> columns = plainColumns(entityDefinition, objectClass, customizer);
		List<String> values = new ArrayList<>();
		// One placeholder per plain column, e.g. ID and NAME give VALUES (?, ?).
		for (int i = 0; i < columns.size(); i++) {
			values.add("?");
		}
		// Custom values are spliced in as SQL, so a ? inside one is a parameter bound after the
		// plain ones.
		if (customizer != null && customizer.customColumns() != null) {
			for (String column : customizer.customColumns()) {
				columns.add(column);
				values.add(customizer.customValue(column));
			}
		}
		return "INSERT INTO " + entityDefinition.getName() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ")";
	}

	public String buildUpdateCommand(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer) {
		List<String> assignments = new ArrayList<>();
		// Key and version columns are plain columns too, so they are assigned here as well as
		// matched in the WHERE clause.
		for (String column : plainColumns(entityDefinition, objectClass, customizer)) {
			assignments.add(column + " = ?");
		}
		if (customizer != null && customizer.customColumns() != null) {
			for (String column : customizer.customColumns()) {
				assignments.add(column + " = " + customizer.customValue(column));
			}
		}
		// With versions in the WHERE clause, a row whose version has changed is not updated.
		return "UPDATE " + entityDefinition.getName() + " SET " + String.join(", ", assignments) + whereKey(entityDefinition, true);
	}

	public String buildLoadCommand(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer) {
		return selectFrom(entityDefinition, objectClass, customizer) + whereKey(entityDefinition, false);
	}

	public String buildFindCommand(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer, String criteriaString, String orderByString, boolean paging) {
		String command = selectFrom(entityDefinition, objectClass, customizer);
		if (criteriaString != null) {
			command += " WHERE " + criteriaString;
		}
		if (orderByString != null) {
			command += " ORDER BY " + orderByString;
		}
		// Two parameters after those of the criteria: offset, then limit.
		if (paging) {
			command += " OFFSET ? LIMIT ?";
		}
		return command;
	}

	public String buildDeleteCommand(EntityDefinition entityDefinition) {
		return "DELETE FROM " + entityDefinition.getName() + whereKey(entityDefinition, false);
	}

	/**
	 * Unlike buildDeleteCommand it also matches the version fields.
	 */
	public String buildDeleteObjectCommand(EntityDefinition entityDefinition) {
		return "DELETE FROM " + entityDefinition.getName() + whereKey(entityDefinition, true);
	}

	public String buildDeleteWhereCommand(EntityDefinition entityDefinition, String criteriaString) {
		// With null criteria every row of the table is deleted.
		if (criteriaString != null) {
			return "DELETE FROM " + entityDefinition.getName() + " WHERE " + criteriaString;
		}
		return "DELETE FROM " + entityDefinition.getName();
	}

	protected String selectFrom(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer) {
		List<String> columns = plainColumns(entityDefinition, objectClass, customizer);
		if (customizer != null && customizer.customColumns() != null) {
			for (String column : customizer.customColumns()) {
				// The expression is aliased to its column name, so the result keeps that column's
				// label.
				columns.add(customizer.customValue(column) + " AS " + column);
			}
		}
		return "SELECT " + String.join(", ", columns) + " FROM " + entityDefinition.getName();
	}

	/**
	 * The columns whose property the bean class has, in the order the record writer binds them,
	 * without those the customizer gives a value.
	 */
	protected List<String> plainColumns(EntityDefinition entityDefinition, Class<?> objectClass, GenericDao.CommandCustomizer customizer) {
		// Built fresh on each call, so the returned list is new and callers may add to it.
		CommandMetaData commandMetaData = new CommandMetaData(entityDefinition);
		commandMetaData.setPropertyDescriptors(commandHelper.createPropertyDescriptorsForClass(entityDefinition, objectClass, customizer, null), customizer);
		List<String> columns = new ArrayList<>();
		for (CommandMetaData.ObjectMetaData objectMetaData : commandMetaData.getObjectMetaData()) {
			String column = objectMetaData.getDatabaseField().getName();
			if (customizer == null || customizer.customValue(column) == null) {
				columns.add(column);
			}
		}
		return columns;
	}

	/**
	 * The primary keys, then with withVersion the version fields, in the order
	 * CommandHelper.writeUpdateParameter binds them.
	 */
	protected String whereKey(EntityDefinition entityDefinition, boolean withVersion) {
		// Two passes, so every key condition comes before every version condition whatever the
		// field order; e.g. fields VERSION, ID give ID = ? AND VERSION = ?.
		List<String> conditions = new ArrayList<>();
		for (EntityFieldDefinition field : entityDefinition.getFields()) {
			if (field.isPrimaryKeyField()) {
				conditions.add(field.getName() + " = ?");
			}
		}
		for (EntityFieldDefinition field : entityDefinition.getFields()) {
			if (withVersion && field.isVersionField()) {
				conditions.add(field.getName() + " = ?");
			}
		}
		return " WHERE " + String.join(" AND ", conditions);
	}

}
