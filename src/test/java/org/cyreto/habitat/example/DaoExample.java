/*
 * Creates the example_city table with plain JDBC, builds a DAO through an injector over a
 * PostgreSQL data source, and runs its commands one after another, printing each result. The table
 * has to exist before the DAO is given its definition and used. In that definition ID is a
 * generated key and VERSION counts updates. Cities from the small factory method go into insert,
 * insertAll and create. The copy that create returns is then loaded, changed, updated and paged,
 * and finally deleted by its key.
 */
package org.cyreto.habitat.example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.impl.DefaultInjector;
import org.cyreto.habitat.dao.DefaultDao;
import org.cyreto.habitat.dao.DefaultDataSourceModule;
import org.cyreto.habitat.entity.EntityDefinition;
import org.cyreto.habitat.entity.EntityFieldDefinition;
import org.cyreto.habitat.entity.FieldValueStrategy;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Wires a DAO as a caller does and runs each command on a table of its own.
 * Usage: DaoExample jdbc:postgresql://host:port/database?user=name
 */
public class DaoExample {

  /**
   * The bean for example_city rows; toString shows every property, so each printed line reveals
   * the key and version the DAO assigned.
   */
  public static class City {
    private String id;
    private Integer version;
    private String name;
    private Integer population;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public Integer getVersion() {
      return version;
    }

    public void setVersion(Integer version) {
      this.version = version;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Integer getPopulation() {
      return population;
    }

    public void setPopulation(Integer population) {
      this.population = population;
    }

    @Override
    public String toString() {
      return name + " (id=" + id + ", version=" + version + ", population=" + population + ")";
    }
  }

  /**
   * Leaves id and version null so the DAO can assign them.
   */
  private static City city(String name, int population) {
    City city = new City();
    city.setName(name);
    city.setPopulation(population);
    return city;
  }

  public static void main(String[] args) throws Exception {
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    // args[0] is the JDBC URL; running without an argument throws ArrayIndexOutOfBoundsException
    // here.
    dataSource.setURL(args[0]);
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      // Dropping the table first lets the example run again on the same database.
      statement.execute("DROP TABLE IF EXISTS example_city");
      statement.execute("CREATE TABLE example_city (id VARCHAR(36) PRIMARY KEY, version INTEGER, name VARCHAR(50), population INTEGER)");
    }

    Injector injector = new DefaultInjector(new DefaultDataSourceModule(dataSource));
    DefaultDao dao = injector.getInstance(DefaultDao.class);
    dao.setEntityDefinition(new EntityDefinition("example_city",
        new EntityFieldDefinition("ID", true, false, FieldValueStrategy.GENERATED),
        new EntityFieldDefinition("VERSION", false, true, null),
        new EntityFieldDefinition("NAME", false, false, null),
        new EntityFieldDefinition("POPULATION", false, false, null)));

    dao.insert(city("Lyon", 520000));
    // The short form of insertAll, which takes only the list.
    dao.insertAll(List.of(city("Graz", 290000), city("Turku", 200000)));
    System.out.println("insert and insertAll: " + dao.findAll(City.class));
    // create returns a copy with the generated key and version 1; the city passed in stays without
    // them.
    City bergen = dao.create(city("Bergen", 285000));
    System.out.println("create: " + bergen);
    System.out.println("load: " + dao.load(City.class, bergen.getId()));
    // bergen is the created copy, so it carries the key and the version 1 that update checks.
    bergen.setPopulation(290000);
    // This prints update's returned copy with version 2, while bergen itself keeps version 1.
    System.out.println("update: " + dao.update(bergen));
    // Ordered by name, the four cities are Bergen, Graz, Lyon and Turku, so page 2 of size 2
    // prints Lyon and Turku.
    System.out.println("findWithPaging, page 2 of 2 by name: " + dao.findWithPaging(City.class, null, "name", 2, 2));
    dao.delete(bergen.getId());
    // Bergen is gone, which leaves Graz, Lyon and Turku.
    System.out.println("after delete: " + dao.find(City.class, null, "name"));
  }

}
