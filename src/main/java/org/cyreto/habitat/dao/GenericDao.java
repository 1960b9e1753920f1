/*
 * Abstract base DAO for one entity that offers create, insert, batch insert, update, delete, load,
 * find and select calls. Each call is forwarded to an injected executor, together with this DAO
 * and the caller's arguments. Overloads that omit a connection provider or CommandCustomizer pass
 * null in their place. metaDataAccess wraps the shared commandMetaDataMap and builds each
 * CommandMetaData it creates from getEntityDefinition. Connections come from the context that the
 * injected ContextAccess returns.
 */
package org.cyreto.habitat.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.common.helper.CloneHelper;
import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.habitat.command.CommandMetaData;
import org.cyreto.habitat.command.DeleteExecutor;
import org.cyreto.habitat.command.FindExecutor;
import org.cyreto.habitat.command.InsertExecutor;
import org.cyreto.habitat.command.LoadExecutor;
import org.cyreto.habitat.command.SelectExecutor;
import org.cyreto.habitat.command.UpdateExecutor;
import org.cyreto.habitat.sync.SyncnronizedValueAcess;

@Singleton
public abstract class GenericDao extends EntityDao {

  // ------------------------------------------
  // meta data definition related
  // ------------------------------------------

  protected final Map<String, CommandMetaData> commandMetaDataMap = new HashMap<>();

  /**
   * The map is declared above this field, so it is already assigned when it is passed to the
   * accessor; with the two fields swapped, the accessor would receive null. Each created value is
   * a CommandMetaData built from this DAO's entity definition, reached through the outer instance.
   */
  public final SyncnronizedValueAcess<CommandMetaData> metaDataAccess = new SyncnronizedValueAcess<CommandMetaData>(
      commandMetaDataMap) {
    @Override
    protected CommandMetaData createValue() {
      return new CommandMetaData(GenericDao.this.getEntityDefinition());
    }
  };

  // ------------------------------------------
  // dependencies
  // ------------------------------------------

  private IdGenerator<?> idGenerator;

  /**
   * Private; subclasses reach it through getContextAccess. Its context is returned directly as the
   * ConnectionProvider by getConnectionProvider.
   */
  @Inject
  private ContextAccess contextAccess;

  @Inject
  protected ReflectionHelper reflectionHelper;

  @Inject
  protected ExceptionFactory exceptionFactory;

  @Inject
  protected CloneHelper beanHelper;

  @Inject
  protected InsertExecutor insertExecutor;

  @Inject
  protected UpdateExecutor updateExecutor;

  @Inject
  protected DeleteExecutor deleteExecutor;

  @Inject
  protected LoadExecutor loadExecutor;

  @Inject
  protected FindExecutor findExecutor;
  
  @Inject
  protected SelectExecutor selectExecutor;

  // ------------------------------------------
  // id generator
  // ------------------------------------------

  @Inject
  public void setIdGenerator(IdGenerator idGenerator) {
    // Filled by method injection after construction. The raw parameter type accepts an IdGenerator
    // of any id type; under DefaultDataSourceModule that is DefaultIdGenerator.
    this.idGenerator = idGenerator;
  }

  public IdGenerator<?> getIdGenerator() {
    return idGenerator;
  }

  // ------------------------------------------
  // connection
  // ------------------------------------------

  public ConnectionProvider getConnectionProvider() {
    return contextAccess.getContext();
  }

  public Connection getConnection() {
    // Asks the provider on every call; this DAO keeps no connection.
    return getConnectionProvider().get();
  }

  // ------------------------------------------
  // create object DAO command
  // ------------------------------------------

  public <T>T  create(T obj) {
    // Passes a null connection provider and customizer and returns whatever executeCreate yields,
    // whereas insert returns nothing.
    return create(null, null, obj);
  }  
  
  public <T> T create(ConnectionProvider connectionProvider, CommandCustomizer statementAdapter, T obj) {
    return insertExecutor.executeCreate(connectionProvider, this, statementAdapter, obj);
  }  

  
  // ------------------------------------------
  // insert DAO command
  // ------------------------------------------

  public <T> void insert(T obj) {
    insert(null, null, obj);
  }

  public <T> void insert(CommandCustomizer statementAdapter, T obj) {
    insert(null, statementAdapter, obj);
  }

  public <T> void insert(ConnectionProvider connectionProvider, CommandCustomizer statementAdapter, T obj) {
    insertExecutor.executeInsert(connectionProvider, this, statementAdapter, obj);
  }
  

  // ------------------------------------------
  // insert all DAO command
  // ------------------------------------------

  public <T> void insertAll(Collection<T> objects) {
    insertAll(null, null, objects, null);
  }

  public <T> void insertAll(Collection<T> objects, Integer maxBatchSize) {
    // A null maxBatchSize reaches the executor unchanged.
    insertAll(null, null, objects, maxBatchSize);
  }

  public <T> void insertAll(ConnectionProvider connectionProvider, CommandCustomizer statementAdapter, Collection<T> objects, Integer maxBatchSize) {
    insertExecutor.executeInsertAll(connectionProvider, this, statementAdapter, objects, maxBatchSize);
  }


  // ------------------------------------------
  // update DAO command
  // ------------------------------------------

  public <T> T update(T obj) {
    return update(null, obj);
  }
  

  public <T> T update(CommandCustomizer statementAdapter, T obj) {
    // Update has no connection-provider overload, so the executor receives only this DAO, the
    // customizer and the object.
    return updateExecutor.execute(this, statementAdapter, obj);
  }
  
  // ------------------------------------------
  // delete DAO command
  // ------------------------------------------


  public void delete(Object... key) {
    // The cast steers the null to the ConnectionProvider overload rather than the protected
    // String-criteria delete, which an uncast null would leave ambiguous.
    delete((Context) null, key);
  }
  
  public void delete(ConnectionProvider connectionProvider, Object... key) {
    deleteExecutor.execute(connectionProvider, this, key);
  }
  
  public void deleteObject(Object obj) {
    // Takes the object itself instead of key values, and no connection provider.
    deleteExecutor.executeObject(this, obj);
  }
  
  protected void delete(String criteriaString, Object... criterias) {
    // Uses executeObject with a criteria string and its parameters; because it is protected, only
    // subclasses can delete by criteria.
    deleteExecutor.executeObject(this, criteriaString, criterias);
  }

  // ------------------------------------------
  // statement adapter definition
  // ------------------------------------------

  public class CommandCustomizer {
    /**
     * Maps a field name to a fixed value; created by the first defineCustomFieldValue call and
     * null until then.
     */
    private Map<String, String> customFieldValues;
    /**
     * Keys of customFieldValues, cached by the first customColumns call that finds definitions.
     */
    private String[] customColumns;
    
    public CommandCustomizer() {
      // configure runs from this constructor, so a subclass override can define values at
      // creation, but it runs before that subclass's own field initializers.
      configure();
    }
    
    protected void configure() {
    }
    
    protected void defineCustomFieldValue(String fieldName, String customValue) {
      if (customFieldValues == null) {
        customFieldValues = new HashMap<>();
      }
      // Defining the same field again replaces its earlier value.
      customFieldValues.put(fieldName, customValue);
    }
    
    public String[] customColumns() {
      // Once built, the array is reused, so fields defined after that call do not appear in it.
      // With no definitions the method returns null. Column order follows HashMap key iteration.
      if (customColumns == null && customFieldValues != null) {
        Set<String> fieldNames = customFieldValues.keySet();
        customColumns = fieldNames.toArray(new String[fieldNames.size()]);
      }
      return customColumns;
    }
    
    /**
     * Empty hook that subclasses can override to bind extra statement parameters.
     */
    public void customSetStatementParameter(PreparedStatement preparedStatement, FieldNavigator navigator, Object obj) throws Exception {
      
    }
    
    /**
     * Returns null when nothing is defined or the name has no entry.
     */
    public String customValue(String column) {
      if (customFieldValues != null) {
        return customFieldValues.get(column);
      }
      return null;
    }
    
    public void customReadResultSet(ResultSet rs, FieldNavigator navigator, Object object) throws Exception {
    }
  }

  // ------------------------------------------
  // load DAO command
  // ------------------------------------------

  public <T> T load(Class<T> objectClass, Object... key) {
    // createObject builds the instance, then the load executor fills it using the key values.
    T obj = reflectionHelper.createObject(objectClass);
    load(null, obj, key);
    return obj;
  }
  
  public <T> void load(T object, Object... key) {
    load(null, object, key);
  }
  
  protected <T> T load(CommandCustomizer statementAdapter, Class<T> objectClass, Object... key) {
    T obj = reflectionHelper.createObject(objectClass);
    load(statementAdapter, obj, key);
    return obj;
  }

  protected <T> void load(CommandCustomizer statementAdapter, T obj, Object... key) {
    loadExecutor.load(this, statementAdapter, obj, key);
  }  
  
  
  // ------------------------------------------
  // find all DAO command
  // ------------------------------------------
  
  public <T> Collection<T> findAll(Class<T> objectClass) {
    // Passes null criteria and ordering; find then adds page and pageSize of 0.
    return find(objectClass, null, null);
  }
  
  // ------------------------------------------
  // find DAO command
  // ------------------------------------------
  
  public <T> Collection<T>  find(Class<T> objectClass, String criteriaString, String orderByString, Object... criterias) {
    return findWithPaging(objectClass, criteriaString, orderByString, 0, 0, criterias);
  }
  
  public <T> Collection<T>  findWithPaging(Class<T> objectClass, String criteriaString, String orderByString, int page, int pageSize, Object... criterias) {
    return findWithPaging(null, objectClass, criteriaString, orderByString, page, pageSize, criterias);
  }
  
  public <T> Collection<T>  findWithPaging(ConnectionProvider connectionProvider, Class<T> objectClass, String criteriaString, String orderByString, int page, int pageSize, Object... criterias) {
    return findExecutor.findWithPaging(connectionProvider, this, objectClass, criteriaString, orderByString, page, pageSize, criterias);
  }
  
  // ------------------------------------------
  // select DAO command
  // ------------------------------------------
  
  protected <T>  Collection<T> select(Class<T> objectClass, String selectSQL, Object... parameters) {
    return selectExecutor.select(this, objectClass, selectSQL, parameters);
  }
  
  
  protected <T> Collection<T> selectWithPaging(Class<T> objectClass, String selectSQL, int page, int pageSize, Object... parameters) {
    // Paging applies only when page and pageSize are both positive; otherwise the SQL and
    // parameters go to select unchanged.
    if (page > 0 && pageSize > 0) {
      int parameterLength = parameters.length;
      List<Object> parameterList = Arrays.asList(parameters);
      // toArray into an array two slots longer copies the parameters to its front and leaves the
      // two trailing slots for offset and limit.
      Object[] parametersWithPaging = parameterList.toArray(new Object[parameterLength + 2]);
      // Pages are 1-based: page 3 with pageSize 20 gives offset 40 and limit 20.
      parametersWithPaging[parameterLength] = (page - 1) * pageSize;
      parametersWithPaging[parameterLength + 1] = pageSize;
      // OFFSET comes before LIMIT in the added clause, so the first new placeholder binds the
      // offset slot filled above.
      return select(objectClass, selectSQL + " OFFSET ? LIMIT ? ", parametersWithPaging);
    }
    return select(objectClass, selectSQL, parameters);
  }
  
  protected ContextAccess getContextAccess() {
    return contextAccess;
  }

}
