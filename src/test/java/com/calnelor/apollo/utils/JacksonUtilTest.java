/*
 * Tests the shared JacksonUtil instance: how it writes doubles and map keys, and how it reads
 * objects and lists while tolerating bad input. It also covers converting a bean to a map,
 * recognizing JSON text, filtering named fields, and what is returned when serialization fails.
 */
package com.calnelor.apollo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JacksonUtilTest {
  private final JacksonUtil util = JacksonUtil.getInstance();

  public static class Person {
    public String name;
    public int age;
  }

  /**
   * The filter id on the class lets toJson drop fields by name under personFilter.
   */
  @JsonFilter("personFilter")
  public static class FilteredPerson {
    public String name = "ann";
    public String secret = "hidden";
    public int age = 7;
  }

  /**
   * Reading value throws, so any attempt to serialize this class fails.
   */
  public static class Broken {
    public String getValue() {
      throw new IllegalStateException("cannot read");
    }
  }

  @Test
  void doublesArePlainWithoutTrailingZerosAndMapKeysSorted() {
    // The LinkedHashMap inserts b before a, so sorted output shows the writer orders keys itself.
    // 1.0E10 appears as 10000000000 and 100.0 as 100, and NaN, which a JSON number cannot hold, is
    // written as the string NaN.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("b", 1.0E10);
    map.put("a", 100.0);
    map.put("c", 0.5);
    assertEquals("{\"a\":100,\"b\":10000000000,\"c\":0.5}", util.toJson(map));
    map.put("d", Double.NaN);
    assertEquals("{\"a\":100,\"b\":10000000000,\"c\":0.5,\"d\":\"NaN\"}", util.toJson(map));
  }

  @Test
  void fromJsonIgnoresUnknownFieldsAndGivesNullForMissingOrInvalidInput() {
    // The unknown field extra must not make reading fail.
    Person person = util.fromJson("{\"name\":\"bob\",\"age\":3,\"extra\":true}", Person.class);
    assertEquals("bob", person.name);
    assertEquals(3, person.age);
    assertNull(util.fromJson(null, Person.class));
    assertNull(util.fromJson("", Person.class));
    assertNull(util.fromJson("{not json", Person.class));
  }

  @Test
  void fromJsonToListReadsEachElementAndGivesNullForMissingOrInvalidInput() {
    List<Person> people = util.fromJsonToList("[{\"name\":\"a\"},{\"name\":\"b\"}]", Person.class);
    assertEquals(2, people.size());
    assertEquals("b", people.get(1).name);
    assertNull(util.fromJsonToList(null, Person.class));
    assertNull(util.fromJsonToList("", Person.class));
    assertNull(util.fromJsonToList("[{", Person.class));
  }

  @Test
  void convertToMapTurnsABeanIntoAMap() {
    Person person = new Person();
    person.name = "eve";
    person.age = 30;
    // The int field comes back as the Integer 30, so the map keeps numeric types rather than
    // strings.
    Map<String, Object> map = util.convertToMap(person, String.class, Object.class);
    assertEquals("eve", map.get("name"));
    assertEquals(30, map.get("age"));
    assertNull(util.convertToMap(null, String.class, Object.class));
  }

  @Test
  void isJsonTellsJsonFromText() {
    assertTrue(util.isJson("{\"a\":[1,2]}"));
    assertFalse(util.isJson("{\"a\":"));
    assertFalse(util.isJson(""));
    // Text that starts like a number but goes on with words is not JSON.
    assertFalse(util.isJson("2024 report"));
  }

  @Test
  void toJsonWithFilterDropsTheNamedFields() throws Exception {
    assertEquals(
        "{\"name\":\"ann\",\"age\":7}",
        util.toJson(new FilteredPerson(), new String[] {"secret"}, "personFilter"));
    assertEquals(
        "{\"name\":\"ann\",\"secret\":\"hidden\",\"age\":7}",
        util.toJson(new FilteredPerson(), "personFilter"));
  }

  @Test
  void failedSerializationGivesEmptyArray() throws Exception {
    // All three overloads answer [] on failure, including a map whose value fails and a filter id
    // the class does not use.
    assertEquals("[]", util.toJson(new Broken()));
    assertEquals("[]", util.toJson(new Broken(), new String[0], "none"));
    assertEquals("[]", util.toJson(Collections.singletonMap("x", new Broken()), "none"));
  }
}
