/*
 * Moves values between entity beans and JDBC. It binds bean properties, keys and plain parameters
 * to prepared statements, reads result set columns into bean setters, and builds the
 * PropertyDescriptor arrays that pair columns with bean properties. Reading and writing walk their
 * metadata in order and take each position from a FieldNavigator, so the metadata order must match
 * the column or placeholder order of the SQL. Plain parameters and column reads accept only a
 * fixed set of Java types, and anything else throws.
 */
package org.cyreto.habitat.command;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.habitat.dao.BlobHelper;
import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;

@Singleton
public class CommandHelper {

    @Inject protected ReflectionHelper reflectionHelper;

    /**
     * Each stored value is passed to its property's setter; a null map leaves the record
     * unchanged.
     */
    public void applyTempFieldValues(Object record, Map<CommandMetaData.ObjectMetaData, Object> initializedFieldValues) throws Exception {
        //write the stored field values back to the record
        if (initializedFieldValues != null) {
            for (CommandMetaData.ObjectMetaData objectMetaData : initializedFieldValues.keySet()) {
                objectMetaData.getWriteMethod().invoke(record, initializedFieldValues.get(objectMetaData));
            }
        }
    }

    /**
     * Positions are 1-based as in JDBC; null and any type other than Integer, String or Long
     * throw.
     */
    public void setParameter(PreparedStatement preparedStatement, int index, Object parameter) throws Exception {
        if (parameter==null) {
            throw new RuntimeException("Parameter must not be null");
        } else if (parameter instanceof Integer) {
            preparedStatement.setInt(index, (Integer) parameter);
        } else if (parameter instanceof String) {
            preparedStatement.setString(index, (String) parameter);
        } else if (parameter instanceof Long) {
            preparedStatement.setLong(index, (Long) parameter);
        } else {
            throw new RuntimeException("Unsupported type of parameter '" + parameter.getClass().getSimpleName() + "'");
        }
    }

    /**
     * For each metadata entry in array order, index.next() gives the column position, and the
     * converted value goes to the property's setter.
     */
    public <T> T readFieldsFromResultSet(T obj, CommandMetaData.ObjectMetaData[] objectMetaData, ResultSet resultSet, FieldNavigator index) throws Exception {
        for (int i=0;i<objectMetaData.length;i++) {
            //read db column by column
            Class<?> type = objectMetaData[i].getType();
            Method writeMethod = objectMetaData[i].getWriteMethod();
            Object value = readValueFromResultSet(resultSet, index.next(), type);
            //store content
            if (type.isAssignableFrom(OutputStream.class)) {
                OutputStream outputStream = (OutputStream) objectMetaData[i].getReadMethod().invoke(obj);
                BlobHelper.writeBlobToOutputStream((Blob)value, outputStream);
            } else {
                writeMethod.invoke(obj,value);
            }
        }
        return obj;
    }

    /**
     * Maps the declared field class to the matching typed ResultSet getter, and throws for any
     * other class.
     */
    public Object readValueFromResultSet(ResultSet resultSet, int index, Class<? extends Object> fieldClass) throws Exception {
        if (fieldClass == String.class) {
            return resultSet.getString(index);
        } else if (fieldClass == Integer.class) {
            // getInt gives 0 for SQL NULL, so wasNull tells the two apart.
            int value = resultSet.getInt(index);
            return resultSet.wasNull() ? null : value;
        } else if (fieldClass == Date.class) {
            return resultSet.getDate(index);
        } else if (fieldClass == Timestamp.class) {
            return resultSet.getTimestamp(index);
        } else if (fieldClass == BigDecimal.class) {
            return resultSet.getBigDecimal(index);
        } else if (fieldClass == byte[].class) {
            Blob blob = resultSet.getBlob(index);
            if (blob!=null) {
                // Blob positions start at 1, so this reads the whole blob from its first byte.
                return blob.getBytes(1l, (int)blob.length());
            } else {
                return null;
            }
        } else if (fieldClass.isAssignableFrom(OutputStream.class)) {
            return resultSet.getBlob(index);
        } else {
            throw new RuntimeException("Unsupported field type '"+fieldClass.getSimpleName()+"'");
        }
    }

    /**
     * Binds all primary key values, then all version values, so the command's placeholders must
     * list keys before versions.
     */
    public void writeUpdateParameter(PreparedStatement statement, FieldNavigator index, Object obj, CommandMetaData commandMetaData) throws Exception {
        for (CommandMetaData.ObjectMetaData f: commandMetaData.getPrimaryKeyMetaData()) {
            Object value = f.getReadMethod().invoke(obj);
            statement.setObject(index.next(),value);
        }
        for (CommandMetaData.ObjectMetaData f: commandMetaData.getVersionMetaData()) {
            Object value = f.getReadMethod().invoke(obj);
            statement.setObject(index.next(),value);
        }
    }

    protected void writeRecordToPreparedStatement(PreparedStatement statement, FieldNavigator index, Object obj, CommandMetaData commandMetaData, Map<CommandMetaData.ObjectMetaData, Object> tempFieldValues, GenericDao.CommandCustomizer statementAdapter, boolean isNewRecord) throws Exception {
        for (CommandMetaData.ObjectMetaData objectMetaData: commandMetaData.getObjectMetaData()) {
            Object value;
            EntityFieldDefinition dbField = objectMetaData.getDatabaseField();
            // A column whose value comes from the customizer is skipped entirely and takes no
            // position from index, so the SQL is expected to hold no placeholder for it.
            boolean hasCustomValue = statementAdapter!=null? statementAdapter.customValue(dbField.getName())!=null : false;
            if (!hasCustomValue) {
                // Version fields, and keys of new records, take the prepared temporary value
                // instead of the bean's current one where the temporary values hold one.
                if (tempFieldValues!=null && tempFieldValues.containsKey(objectMetaData) &&
                        (
                                dbField.isVersionField() ||
                                        (isNewRecord && dbField.isPrimaryKeyField())
                        )
                        ) {
                    value = tempFieldValues.get(objectMetaData);
                } else {
                    value = objectMetaData.getReadMethod().invoke(obj);
                }
                statement.setObject(index.next(),value);
            }
        }
    }

    /**
     * With a result set, each column label is mapped to a bean field, and a missing field throws
     * unless the label matches one of the customizer's custom columns, ignoring case. Without a
     * result set, the entity definition's fields are used, and missing bean fields are skipped
     * silently.
     */
    protected <T> PropertyDescriptor[] createPropertyDescriptorsForClass(EntityDefinition entityDefinition, Class<T> objectClass, GenericDao.CommandCustomizer statementAdapter, ResultSet rs) {
        Field[] objectClassFields = reflectionHelper.getAllFields(objectClass);
        List<PropertyDescriptor> fieldList = new ArrayList<>();
        try {
            if (rs!=null) {
                ResultSetMetaData metaData = rs.getMetaData();
                // ResultSetMetaData columns are 1-based, hence i+1.
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    String recordFieldName = metaData.getColumnLabel(i+1);
                    String tableName = metaData.getTableName(i+1);
                    String propertyName = entityDefinition.fieldNameForColumn(recordFieldName,tableName);
                    Field recordField = entityDefinition.findField(objectClassFields, propertyName);
                    if (recordField==null) {
                        boolean isAdditionalColumn = false;
                        if (statementAdapter!=null) {
                            for (String cn : statementAdapter.customColumns()) {
                                if (recordFieldName.equalsIgnoreCase(cn)) {
                                    isAdditionalColumn = true;
                                    break;
                                }
                            }
                        }
                        if (!isAdditionalColumn) {
                            throw new RuntimeException("Property not found in bean '" + objectClass.getName() + "'. Expected property for field '" + recordFieldName + "' is '" + propertyName + "'");
                        }
                    }
                    if (recordField!=null) {
                        // PropertyDescriptor expects standard getter and setter names, and throws
                        // IntrospectionException otherwise, which the catch below wraps.
                        PropertyDescriptor propertyDescriptor = new PropertyDescriptor(recordField.getName(),objectClass);
                        fieldList.add(propertyDescriptor);
                    }
                }
            } else {
                //without a result set the fields of the entity definition are used
                for (EntityFieldDefinition dbField : entityDefinition.getFields()) {
                    String recordFieldName = dbField.getName();
                    String tableName = entityDefinition.getName();
                    String propertyName = entityDefinition.fieldNameForColumn(recordFieldName,tableName);
                    Field recordField = entityDefinition.findField(objectClassFields, propertyName);
                    if (recordField!=null) {
                        PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName,objectClass);
                        fieldList.add(propertyDescriptor);
                    }
                }
            }
            PropertyDescriptor[] resultSetFields = new PropertyDescriptor[fieldList.size()];
            fieldList.toArray(resultSetFields);
            return resultSetFields;
        } catch (Exception ex) {
            throw new RuntimeException("Can not create descriptor for class " + objectClass.getCanonicalName(), ex);
        }
    }
}
