/*
 * Runs the DAO's insert, create, load, update, delete, find and select commands against a
 * PostgreSQL person table that is dropped and recreated before each test. The data source and
 * injector are built once for the class. Each test gets a fresh PersonDao from the injector and
 * gives it the PERSON definition, so table setup comes before any DAO call. PersonDao adds its own
 * SQL queries and two command customizers: one wraps NAME in UPPER(?), and one reads an extra
 * LENGTH(name) column into a field. The tests cover generated keys, version counting and the
 * refusal of stale versions, batch rollback, paging, and commands run on a caller's own
 * connection.
 */
package org.cyreto.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.impl.DefaultInjector;
import org.cyreto.habitat.dao.ConnectionProvider;
import org.cyreto.habitat.dao.DefaultDao;
import org.cyreto.habitat.dao.DefaultDataSourceModule;
import org.cyreto.habitat.dao.FieldNavigator;
import org.cyreto.habitat.dao.GenericDao;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;
import org.cyreto.habitat.entity.FieldValueStrategy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The DAO jobs on the PostgreSQL server whose JDBC URL run-tests.sh passes as postgres.url.
 */
class DaoTest {

  /**
   * Shared by most tests: ID is a key the DAO generates, VERSION is the counter that update raises
   * and checks, and NAME and AGE are plain columns.
   */
  static final EntityDefinition PERSON = new EntityDefinition("person",
      new EntityFieldDefinition("ID", true, false, FieldValueStrategy.GENERATED),
      new EntityFieldDefinition("VERSION", false, true, null),
      new EntityFieldDefinition("NAME", false, false, null),
      new EntityFieldDefinition("AGE", false, false, null));

  public static class PersonDao extends GenericDao {
    /**
     * Set only as a side effect of loadWithNameLength, and holds the LENGTH(name) value read last.
     */
    int nameLength;

    Collection<Person> olderThan(int age) {
      // Caller-written SQL whose one ? is bound to age; ORDER BY age fixes the order that the
      // tests compare against.
      return select(Person.class, "SELECT id, version, name, age FROM person WHERE age > ? ORDER BY age", age);
    }

    Collection<Person> page(int page, int pageSize) {
      // Page numbers count from 1: page(2, 2) over ages 10 to 50 gives 30 and 40, as
      // selectRunsTheCallersSql checks.
      return selectWithPaging(Person.class, "SELECT id, version, name, age FROM person ORDER BY age", page, pageSize);
    }

    void deleteOlderThan(int age) {
      // Takes only the WHERE condition: deleteOlderThan(20) removes ages above 20 and keeps age
      // 20.
      delete("age > ?", age);
    }

    CommandCustomizer upperCaseName() {
      return new CommandCustomizer() {
        @Override
        protected void configure() {
          // The NAME value in the generated SQL becomes UPPER(?), so the database stores the name
          // in upper case, and that ? needs the binding below.
          defineCustomFieldValue("NAME", "UPPER(?)");
        }

        @Override
        public void customSetStatementParameter(PreparedStatement preparedStatement, FieldNavigator navigator, Object obj) throws Exception {
          // Binds the raw name to the placeholder that UPPER(?) adds, at the next position the
          // navigator gives out.
          preparedStatement.setString(navigator.next(), ((Person) obj).getName());
        }
      };
    }

    Person loadWithNameLength(String id) {
      return load(new CommandCustomizer() {
        @Override
        protected void configure() {
          // Has the load also select LENGTH(name) as NAME_LENGTH, which no Person property holds;
          // customReadResultSet below reads it.
          defineCustomFieldValue("NAME_LENGTH", "LENGTH(name)");
        }

        @Override
        public void customReadResultSet(ResultSet rs, FieldNavigator navigator, Object object) throws Exception {
          // Reads that extra column at the navigator's next index into the DAO's field, not into
          // the Person; for BOB this gives 3.
          nameLength = rs.getInt(navigator.next());
        }
      }, Person.class, id);
    }
  }

  /**
   * Static and set once in connect, then shared by every test in the class.
   */
  static PGSimpleDataSource dataSource;
  static Injector injector;
  /**
   * Replaced before each test, so values such as nameLength do not carry over from one test to the
   * next.
   */
  PersonDao dao;

  @BeforeAll
  static void connect() {
    String url = System.getProperty("postgres.url");
    // Because this check runs in @BeforeAll, every test in the class fails with this message when
    // the property is missing.
    assertNotNull(url, "postgres.url is not set: run the tests with run-tests.sh");
    dataSource = new PGSimpleDataSource();
    dataSource.setURL(url);
    injector = new DefaultInjector(new DefaultDataSourceModule(dataSource));
  }

  @BeforeEach
  void createTable() throws Exception {
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      // Dropping the table first gives each test an empty table, whatever the previous test left
      // behind.
      statement.execute("DROP TABLE IF EXISTS person");
      statement.execute("CREATE TABLE person (id VARCHAR(36) PRIMARY KEY, version INTEGER, name VARCHAR(50), age INTEGER)");
    }
    dao = injector.getInstance(PersonDao.class);
    // The DAO takes its table and column names from this definition, so the definition is set
    // before any command runs.
    dao.setEntityDefinition(PERSON);
  }

  private void insertPeople(int count) {
    for (int i = 1; i <= count; i++) {
      // Person i gets the name p<i> and the age 10*i, so insertPeople(5) gives the ages 10, 20,
      // 30, 40 and 50.
      dao.insert(new Person(null, "p" + i, 10 * i));
    }
  }

  private static List<Integer> ages(Collection<Person> people) {
    return people.stream().map(Person::getAge).collect(Collectors.toList());
  }

  @Test
  void insertStoresGeneratedKeyAndFirstVersion() {
    dao.insert(new Person(null, "Ann", 30));

    Person stored = dao.findAll(Person.class).iterator().next();
    // The generated key fills the whole VARCHAR(36) id column.
    assertEquals(36, stored.getId().length());
    assertEquals(1, stored.getVersion());
    assertEquals("Ann", stored.getName());
  }

  @Test
  void createReturnsACopyWithKeyAndVersion() {
    Person person = new Person(null, "Ann", 30);
    Person created = dao.create(person);

    // The argument is left unchanged; only the returned copy carries the key and the version.
    assertNull(person.getId());
    assertNull(person.getVersion());
    assertEquals(1, created.getVersion());
    assertEquals("Ann", dao.load(Person.class, created.getId()).getName());
  }

  @Test
  void insertKeepsACallerAssignedKey() {
    DefaultDao assigned = injector.getInstance(DefaultDao.class);
    assigned.setEntityDefinition(new EntityDefinition("person",
        new EntityFieldDefinition("ID", true, false, null),
        new EntityFieldDefinition("NAME", false, false, null)));
    // ID has no GENERATED strategy here, so the caller's key-1 is stored; AGE is not in this
    // definition, so it stays null.
    assigned.insert(new Person("key-1", "Ann", null));

    // The row is read through dao with the full PERSON definition, which shows that both DAOs use
    // the same table.
    Person loaded = dao.load(Person.class, "key-1");
    assertEquals("Ann", loaded.getName());
    assertNull(loaded.getAge());
  }

  @Test
  void insertAllStoresEveryRowInBatchesOrNone() throws Exception {
    List<Person> people = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      people.add(new Person(null, "p" + i, i));
    }
    List<Integer> batchSizes = new ArrayList<>();
    // A one-element array so that the lambda can see the value when it changes later: 1 makes the
    // second executeBatch fail, and -1 lets every batch pass.
    int[] failingBatch = { 1 };
    try (Connection real = dataSource.getConnection()) {
      // records the row count of each executed batch, and fails the batch after failingBatch of them
      Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
        // Each Connection call is passed to the real connection; only the results of
        // prepareStatement are wrapped.
        Object statement = method.invoke(real, args);
        return !method.getName().equals("prepareStatement") ? statement
            : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class }, (p, m, a) -> {
              // The check runs before the real executeBatch, so batchSizes.size() counts the
              // batches already done: with failingBatch at 1, the first batch of 2 runs and the
              // second one throws.
              if (m.getName().equals("executeBatch") && batchSizes.size() == failingBatch[0]) {
                throw new SQLException("batch failed");
              }
              Object result = m.invoke(statement, a);
              if (m.getName().equals("executeBatch")) {
                batchSizes.add(((int[]) result).length);
              }
              return result;
            });
      });
      // Batch size 2 over five people; the assertion below requires that the rows of the first,
      // successful batch are gone as well.
      assertThrows(RuntimeException.class, () -> dao.insertAll(() -> recording, null, people, 2));
      assertEquals(0, dao.findAll(Person.class).size());

      batchSizes.clear();
      // No list size equals -1, so no batch fails on this run.
      failingBatch[0] = -1;
      dao.insertAll(() -> recording, null, people, 2);
    }

    // Five rows in batches of 2 give two batches of 2 and a last batch of 1.
    assertEquals(List.of(2, 2, 1), batchSizes);
    assertEquals(List.of(1, 2, 3, 4, 5), ages(dao.find(Person.class, null, "age")));
  }

  @Test
  void loadFillsAnObjectOrGivesNotFound() {
    Person created = dao.create(new Person(null, "Ann", 30));
    Person loaded = new Person();
    // Fills an existing instance rather than creating a new one.
    dao.load(loaded, created.getId());

    assertEquals(created.getId(), loaded.getId());
    assertEquals(30, loaded.getAge());
    RuntimeException e = assertThrows(RuntimeException.class, () -> dao.load(Person.class, "missing"));
    // The not-found message names the table from the entity definition.
    assertEquals("Object not found in table person", e.getMessage());
  }

  @Test
  void updateRaisesTheVersionAndRefusesAStaleOne() {
    Person created = dao.create(new Person(null, "Ann", 30));
    created.setAge(31);
    Person updated = dao.update(created);

    // update, like create, returns a copy: created keeps version 1, while the copy and the row
    // have version 2.
    assertEquals(1, created.getVersion());
    assertEquals(2, updated.getVersion());
    Person loaded = dao.load(Person.class, created.getId());
    assertEquals(31, loaded.getAge());
    assertEquals(2, loaded.getVersion());
    // created still says version 1 but the row has 2, so this second update is refused.
    RuntimeException e = assertThrows(RuntimeException.class, () -> dao.update(created));
    assertTrue(e.getMessage().contains("maybe somebody else has updated"), e.getMessage());
  }

  @Test
  void deleteByKeyObjectAndCriteria() {
    Person first = dao.create(new Person(null, "p1", 10));
    Person second = dao.create(new Person(null, "p2", 20));
    insertPeople(4);

    dao.delete(first.getId());
    String conflict = "Record could not be deleted (maybe somebody else updated or deleted it meanwhile)";
    // The row is already gone, so deleting the same key again fails with the conflict message.
    assertEquals(conflict, assertThrows(RuntimeException.class, () -> dao.delete(first.getId())).getMessage());
    // The copy in stale carries version 2 and second still carries 1, so deleteObject(second) is
    // refused and deleteObject(stale) succeeds.
    Person stale = dao.update(second);
    assertEquals(conflict, assertThrows(RuntimeException.class, () -> dao.deleteObject(second)).getMessage());
    dao.deleteObject(stale);
    // With both created rows gone, insertPeople left 10, 20, 30 and 40; removing the ages above 20
    // leaves 10 and 20.
    dao.deleteOlderThan(20);

    assertEquals(List.of(10, 20), ages(dao.find(Person.class, null, "age")));
  }

  @Test
  void findFiltersOrdersAndPages() {
    insertPeople(5);

    assertEquals(5, dao.findAll(Person.class).size());
    // The arguments after the order clause bind the ? marks in turn: age > 30 and name <> p5x keep
    // 40 and 50, sorted in descending order.
    assertEquals(List.of(50, 40), ages(dao.find(Person.class, "age > ? AND name <> ?", "age DESC", 30, "p5x")));
    // Page 2 of size 2 over the ages 10 to 50 is the third and fourth rows.
    assertEquals(List.of(30, 40), ages(dao.findWithPaging(Person.class, null, "age", 2, 2)));
    // Paging is applied after the filter: the ages above 30 are 40 and 50, and page 2 of size 1 is
    // 50.
    assertEquals(List.of(50), ages(dao.findWithPaging(Person.class, "age > ?", "age", 2, 1, 30)));
  }

  @Test
  void selectRunsTheCallersSql() {
    insertPeople(5);

    assertEquals(List.of(30, 40, 50), ages(dao.olderThan(20)));
    assertEquals(List.of(30, 40), ages(dao.page(2, 2)));
  }

  @Test
  void customizerSetsColumnValuesAndReadsExtraColumns() {
    // Inserted without the customizer, so this name stays in lower case.
    dao.insert(new Person(null, "cid", 20));
    dao.insert(dao.upperCaseName(), new Person(null, "ann", 30));
    List<Person> rows = new ArrayList<>(dao.find(Person.class, null, "age"));
    assertEquals("cid", rows.get(0).getName());
    Person stored = rows.get(1);
    assertEquals("ANN", stored.getName());

    stored.setName("bob");
    stored.setAge(31);
    // The customizer applies to update too: the new name bob is stored as BOB.
    dao.update(dao.upperCaseName(), stored);
    Person loaded = dao.loadWithNameLength(stored.getId());
    assertEquals("BOB", loaded.getName());
    assertEquals(31, loaded.getAge());
    // The length of BOB, read through the customizer into the DAO's field.
    assertEquals(3, dao.nameLength);
  }

  @Test
  void callersOwnConnectionCarriesTheCommands() throws Exception {
    try (Connection own = dataSource.getConnection()) {
      // With autocommit off, rows written on this connection stay hidden from the DAO's own
      // connections until they are committed.
      own.setAutoCommit(false);
      ConnectionProvider provider = () -> own;
      Person created = dao.create(provider, null, new Person(null, "p1", 10));
      dao.insert(provider, null, new Person(null, "p2", 20));

      // findAll without a provider uses another connection and sees none of the uncommitted rows.
      assertEquals(0, dao.findAll(Person.class).size());
      // Page 0 with size 0 returns both rows that own can see.
      assertEquals(List.of(10, 20), ages(dao.findWithPaging(provider, Person.class, null, "age", 0, 0)));

      dao.delete(provider, created.getId());
      dao.insertAll(provider, null, List.of(new Person(null, "p3", 30)), null);
      // Another connection now sees 20 and 30 and not 10, so the work done on own has been
      // committed by the time insertAll returns.
      assertEquals(List.of(20, 30), ages(dao.find(Person.class, null, "age")));
    }
  }

}
