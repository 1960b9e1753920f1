package org.cyreto.habitat.command;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cyreto.habitat.dao.GenericDao;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;
import org.cyreto.habitat.sync.SynchronizedPropertyAccess;

/**
 * One cached command of a DAO: its SQL and how the properties of its bean class map to columns.
 */
public class CommandMetaData {

	protected final EntityDefinition entityDefinition;

	protected String command;

	/**
	 * Volatile and written last in setPropertyDescriptors, so a thread that sees it also sees the
	 * key, version and count fields.
	 */
	private volatile ObjectMetaData[] objectMetaData;

	private ObjectMetaData[] primaryKeyMetaData;

	private ObjectMetaData[] versionMetaData;

	private int totalFieldCount;

	public final SynchronizedPropertyAccess<CommandMetaData, ObjectMetaData[]> objectMetaDataProperty = new SynchronizedPropertyAccess<>(
			this, () -> objectMetaData, value -> objectMetaData = value);

	public CommandMetaData(EntityDefinition entityDefinition) {
		this.entityDefinition = entityDefinition;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Builds the metadata in descriptor order. The object metadata is set last, so the property
	 * reports defined only when everything else is in place.
	 */
	public void setPropertyDescriptors(PropertyDescriptor[] propertyDescriptors, GenericDao.CommandCustomizer customizer) {
		// One entry per descriptor, including properties without a column; those get a null
		// databaseField.
		ObjectMetaData[] allMetaData = new ObjectMetaData[propertyDescriptors.length];
		List<ObjectMetaData> keys = new ArrayList<>();
		List<ObjectMetaData> versions = new ArrayList<>();
		int fieldCount = 0;
		for (int i = 0; i < propertyDescriptors.length; i++) {
			PropertyDescriptor pd = propertyDescriptors[i];
			EntityFieldDefinition databaseField = findDatabaseField(pd.getName());
			allMetaData[i] = new ObjectMetaData(pd.getReadMethod(), pd.getWriteMethod(), pd.getPropertyType(), databaseField);
			if (databaseField != null) {
				if (databaseField.isPrimaryKeyField()) {
					keys.add(allMetaData[i]);
				}
				if (databaseField.isVersionField()) {
					versions.add(allMetaData[i]);
				}
				// Only columns bound as plain parameters count here; a customized column's
				// parameters are counted below from its SQL.
				if (customizer == null || customizer.customValue(databaseField.getName()) == null) {
					fieldCount++;
				}
			}
		}
		if (customizer != null && customizer.customColumns() != null) {
			// each parameter of a custom value is bound after the plain fields
			for (String column : customizer.customColumns()) {
				// Every custom column needs a non-null value. Counts the question marks in the
				// value, e.g. "coalesce(?, ?)" adds 2; a ? inside a quoted literal counts too.
				fieldCount += customizer.customValue(column).replaceAll("[^?]", "").length();
			}
		}
		primaryKeyMetaData = keys.toArray(new ObjectMetaData[keys.size()]);
		versionMetaData = versions.toArray(new ObjectMetaData[versions.size()]);
		totalFieldCount = fieldCount;
		objectMetaData = allMetaData;
	}

	/**
	 * The field whose column maps to the property, or null when none does.
	 */
	protected EntityFieldDefinition findDatabaseField(String propertyName) {
		for (EntityFieldDefinition field : entityDefinition.getFields()) {
			// Each column name is turned into property form and compared ignoring case, e.g.
			// FIRST_NAME matches firstName and FirstName. The first match wins.
			if (entityDefinition.fieldNameForColumn(field.getName(), entityDefinition.getName()).equalsIgnoreCase(propertyName)) {
				return field;
			}
		}
		return null;
	}

	public ObjectMetaData[] getObjectMetaData() {
		return objectMetaData;
	}

	public ObjectMetaData[] getPrimaryKeyMetaData() {
		return primaryKeyMetaData;
	}

	public ObjectMetaData[] getVersionMetaData() {
		return versionMetaData;
	}

	/**
	 * The number of parameters before the WHERE clause of an update.
	 */
	public int getTotalFieldCount() {
		return totalFieldCount;
	}

	/**
	 * One bean property and the column it maps to.
	 */
	public static class ObjectMetaData {

		private final Method readMethod;

		private final Method writeMethod;

		private final Class<?> type;

		/**
		 * Null when the property has no column.
		 */
		private final EntityFieldDefinition databaseField;

		public ObjectMetaData(Method readMethod, Method writeMethod, Class<?> type, EntityFieldDefinition databaseField) {
			this.readMethod = readMethod;
			this.writeMethod = writeMethod;
			this.type = type;
			this.databaseField = databaseField;
		}

		public Method getReadMethod() {
			return readMethod;
		}

		public Method getWriteMethod() {
			return writeMethod;
		}

		public Class<?> getType() {
			return type;
		}

		public EntityFieldDefinition getDatabaseField() {
			return databaseField;
		}
	}

}
