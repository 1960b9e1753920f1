/*
 * Works out the field values a record should receive on insert or on update, keyed by field
 * metadata, and returns them as a map instead of writing them into the record. On insert, each
 * primary key with the GENERATED strategy gets an id from the supplied IdGenerator, and each
 * version field gets 1. On update, each version field gets its current value plus one, read from
 * the record through its getter. The maps are LinkedHashMaps, so entries keep the metadata order.
 * Any field type outside the supported ones raises a RuntimeException.
 */
package org.cyreto.habitat.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.cyreto.habitat.command.CommandMetaData;
import org.cyreto.habitat.command.CommandMetaData.ObjectMetaData;
import org.cyreto.habitat.dao.IdGenerator;
import org.cyreto.habitat.entity.FieldValueStrategy;

@Singleton
public class RecordHelper
{


	public Map<ObjectMetaData, Object> initializeNewRecord(Object record, CommandMetaData commandMetaData, IdGenerator<?> idGenerator) throws Exception
	{
		Map<ObjectMetaData, Object> initializedFieldValues = new LinkedHashMap<>();

		// Primary keys are filled before versions, so the returned map lists id entries ahead of
		// version entries.
		initializePrimaryKeyOfRecord(record, commandMetaData, initializedFieldValues, idGenerator);
		initializeVersionOfRecord(record, commandMetaData, initializedFieldValues);

		return initializedFieldValues;
	}


	/**
	 * Generates an id for each primary key field with a generated value strategy.
	 *
	 * @param record
	 * @param commandMetaData
	 * @param initializedFieldValues
	 * @throws Exception
	 */
	protected void initializePrimaryKeyOfRecord(Object record, CommandMetaData commandMetaData, Map<ObjectMetaData, Object> initializedFieldValues, IdGenerator<?> idGenerator)
			throws Exception
	{
		for (ObjectMetaData f : commandMetaData.getPrimaryKeyMetaData()) 
		{

			// Fields with any other value strategy are left out of the map, so the caller keeps
			// whatever value they already have.
			if (f.getDatabaseField().getValueStrategy() == FieldValueStrategy.GENERATED) 
			{
				// The check compares class identity with String.class, so any other key type
				// throws.
				if (f.getType() == String.class) 
				{
					// The cast relies on the generator returning a String; any other result fails
					// with a ClassCastException.
					String nextID = (String) generateId(idGenerator);
					initializedFieldValues.put(f, nextID);
				} 
				else
					throw new RuntimeException("Unsupported type for primary key field: " + f.getType());
			}
		}
	}

	protected Object generateId(IdGenerator<?> idGenerator) 
	{
		return idGenerator.nextId(null);
	}


	/**
	 * Sets value 1 for each version field.
	 *
	 * @param record
	 * @param commandMetaData
	 * @param initializedFieldValues
	 * @throws Exception
	 */
	protected void initializeVersionOfRecord(Object record, CommandMetaData commandMetaData, Map<ObjectMetaData, Object> initializedFieldValues) throws Exception
	{
		for (ObjectMetaData f : commandMetaData.getVersionMetaData()) 
		{

			// Only the boxed Integer.class matches, so a field whose type is primitive int takes
			// the exception branch.
			if (f.getType() == Integer.class) 
			{
				Integer initialVersion = 1;
				initializedFieldValues.put(f, initialVersion);
			} 
			else
				throw new RuntimeException("Unsupported type for version field" + f.getType());
		}
	}


	/**
	 * Increases value by 1 for each version field.
	 *
	 * @param record
	 * @param commandMetaData
	 * @return New versions 
	 * @throws Exception
	 */
	public Map<ObjectMetaData, Object> createUpdatedVersionInfo(Object record, CommandMetaData commandMetaData) throws Exception
	{
		if (commandMetaData != null) 
		{

			if (commandMetaData.getVersionMetaData() != null) 
			{
				// The map is created only when the first version field is seen, so an empty
				// version list makes this method return null rather than an empty map.
				Map<ObjectMetaData, Object> updatedVersionInfo = null;

				for (ObjectMetaData f : commandMetaData.getVersionMetaData()) 
				{
					// The getter is called reflectively, and exceptions from invoke propagate to
					// the caller.
					Object currentVersion = f.getReadMethod().invoke(record);

					if (currentVersion == null)
						throw new RuntimeException("The version field must not be null (version field name in database = '" + f.getDatabaseField().getName() + "')");

					if (currentVersion instanceof Integer) 
					{
						// For example, a current version of 3 maps to 4; at Integer.MAX_VALUE the
						// addition wraps to Integer.MIN_VALUE.
						Integer newVersion = ((Integer) currentVersion) + 1;

						if (updatedVersionInfo == null) 
						{
							updatedVersionInfo = new LinkedHashMap<>();
						}
						updatedVersionInfo.put(f, newVersion);
					} 
					else
						throw new RuntimeException("Unsupported type for version field");
				}

				return updatedVersionInfo;
			} 
			else
				throw new RuntimeException("Version metadata is null");
		} 
		else
			throw new RuntimeException("Command metadata is null");
	}

}
