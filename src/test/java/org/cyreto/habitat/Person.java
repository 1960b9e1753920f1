/*
 * A plain bean that the DAO tests map onto the person table. Every property is an object type, so
 * a missing column value is null. The three-argument constructor leaves version null so the DAO
 * can set it.
 */
package org.cyreto.habitat;

public class Person {

  private String id;
  private Integer version;
  private String name;
  private Integer age;

  /**
   * Used where a test fills an empty instance through load.
   */
  public Person() {
  }

  public Person(String id, String name, Integer age) {
    this.id = id;
    this.name = name;
    this.age = age;
  }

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

  public Integer getAge() {
    return age;
  }

  public void setAge(Integer age) {
    this.age = age;
  }

}
