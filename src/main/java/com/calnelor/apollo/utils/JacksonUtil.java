/*
 * Converts between JSON text, maps and Java objects through a Jackson ObjectMapper held per
 * instance. getInstance() lazily creates one shared instance whose mapper ignores unknown
 * properties, reads floats as BigDecimal, sorts map keys and writes doubles without trailing
 * zeros. The deprecated factories build a new instance on each call, and that instance's mapper
 * gets only the inclusion rule and, for one of them, a date format. Readers return null for empty
 * or unparseable input and writers return "[]" on failure, so callers must check for those values.
 */
package com.calnelor.apollo.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtil {

  /**
   * Each instance owns its own mapper, so configuration applied in a constructor affects only that
   * instance.
   */
  private ObjectMapper mapper = new ObjectMapper();
  /**
   * Volatile so the double-checked locking in getInstance() publishes a fully constructed instance
   * to other threads.
   */
  private static volatile JacksonUtil jacksonUtil;
  private static final Logger logger = LoggerFactory.getLogger(JacksonUtil.class);

  private JacksonUtil() {
    SimpleModule module = new SimpleModule();
    // Registered only here, so instances from the other constructors serialize doubles in
    // Jackson's default format.
    module.addSerializer(Double.class, new CustomDoubleSerializer());

    mapper.registerModule(module);

    // 如果json中有新增的字段并且是实体类类中不存的,不报错
    // 这里如果设置为true，则json串有新增字段，则反序列化到对象的时候就会报错，所以设置为false
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    // decimal 字段使用bigDecimal
    mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    // 设置Map序列化key排序
    mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    // ALWAYS keeps null-valued properties in the output.
    mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
  }

  /**
   * Does not run the no-arg constructor, so this mapper keeps Jackson defaults: unknown properties
   * fail reads and map keys are not sorted.
   */
  private JacksonUtil(JsonInclude.Include include) {
    this.mapper.setSerializationInclusion(include);
  }

  public JacksonUtil(JsonInclude.Include include, SimpleDateFormat fmt) {
    this.mapper.setSerializationInclusion(include);
    this.mapper.setDateFormat(fmt);
  }

  /**
   * @desc 将jsonString转换成泛型clazz,失败记录日志并返回null
   */
  public <T> T fromJson(String jsonString, Class<T> clazz) {
    if (StringUtils.isEmpty(jsonString)) {
      return null;
    }
    T t = null;
    try {
      // The JSON literal null also yields null, so a null result does not by itself mean the parse
      // failed.
      t = mapper.readValue(jsonString, clazz);
    } catch (IOException e) {
      logger.error("JSON转化为Object异常：", e);
    }
    return t;
  }

  public <K, V> Map<K, V> convertToMap(Object obj, Class<K> ck, Class<V> cv) {
    if (null == obj) {
      return null;
    }
    // Targets HashMap, so the source's key order is not kept; convertValue errors propagate as
    // unchecked exceptions rather than producing null.
    MapType mapType =
        mapper.getTypeFactory().constructMapType(HashMap.class, ck, cv);

    return mapper.convertValue(obj, mapType);
  }

  /**
   * @desc 将str转化成list集合泛型为cl,失败记录日志并返回null
   */
  public <T> List<T> fromJsonToList(String str, Class<T> cl) {
    if (StringUtils.isEmpty(str)) {
      return null;
    }
    List<T> t = null;
    // The parametric type makes Jackson bind each element to cl instead of a generic map.
    JavaType javaType =
        mapper.getTypeFactory().constructParametricType(ArrayList.class, cl);
    try {
      t = mapper.readValue(str, javaType);
    } catch (IOException e) {
      logger.error("JSON转化为集合异常：", e);
    }
    return t;
  }

  /**
   * @desc 使用ObjectMapper序列化对象,失败返回[]
   */
  public String toJson(Object object) {
    String json_str = "[]";
    // If serialization throws, json_str is never reassigned, so both catch branches leave "[]".
    try {
      json_str = mapper.writeValueAsString(object);
    } catch (Exception e) {
      json_str = "[]";
    } catch (Throwable e) {
    }

    return json_str;
  }

  /**
   * @desc 使用jackson的ObjectMapper配合FilterProvider过滤生成json字符串,失败返回[]
   */
  public String toJson(Object object, String filterName) throws Exception {
    String json_str = "[]";
    try {
      try {
        // 以filterName注册一个不排除任何字段的filter
        FilterProvider filterProvider = new SimpleFilterProvider().addFilter(
            filterName,
            SimpleBeanPropertyFilter.serializeAllExcept());

        json_str = mapper.writer(filterProvider).writeValueAsString(object);
      } catch (Exception e) {
        json_str = "[]";
        // This rethrow is caught by the outer Throwable handler, so the method still returns "[]"
        // instead of throwing.
        throw new Exception(e);
      }
    } catch (Throwable e) {
    }

    return json_str;
  }

  /**
   * @desc 使用jackson的ObjectMapper配合FilterProvider过滤生成json字符串,失败返回[]
   */
  public String toJson(Object object, String[] args, String filterName) throws Exception {
    String json = "[]";
    try {
      try {
        if (mapper != null) {
          // 序列化时将 args 中的属性过滤掉
          FilterProvider filterProvider =
              new SimpleFilterProvider()
                  .addFilter(filterName, SimpleBeanPropertyFilter.serializeAllExcept(args));

          // The filter applies only to classes annotated with this filter name; for example, args
          // {"age"} drops the age property from such a class.
          json = mapper.writer(filterProvider).writeValueAsString(object);
        }
      } catch (Exception e) {
        json = "[]";
        throw new Exception(e);
      }
    } catch (Throwable e) {
    }

    return json;
  }

  /**
   * The unsynchronized check skips the lock once the instance exists, and the second check stops
   * two threads that both saw null from each building one.
   */
  public static JacksonUtil getInstance() {
    if (null == jacksonUtil) {
      synchronized (JacksonUtil.class) {
        if (null == jacksonUtil) {
          jacksonUtil = new JacksonUtil();
        }
      }
    }
    return jacksonUtil;
  }

  @Deprecated
  public static JacksonUtil getInstance(JsonInclude.Include include) {
    return new JacksonUtil(include);
  }

  @Deprecated
  public static JacksonUtil getInstance(JsonInclude.Include include, SimpleDateFormat fmt) {
    // A null format is replaced with second-precision local date-time.
    if (fmt == null) {
      fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    return new JacksonUtil(include, fmt);
  }

  /**
   * @desc 过滤double 末尾的0
   */
  class CustomDoubleSerializer extends JsonSerializer<Double> {
    @Override
    public void serialize(Double value, JsonGenerator gen, SerializerProvider serializers)
        throws IOException,
        JsonProcessingException {
      // NaN and infinities have no plain digits; the generator writes them as it would by default.
      if (value.isNaN() || value.isInfinite()) {
        gen.writeNumber(value);
        return;
      }
      //去末位零与科学计数
      BigDecimal d = new BigDecimal(value.toString());
      // For example, 100.0 becomes 1E+2 after stripping and is written as 100, while 1.0E10 is
      // written as 10000000000 rather than in exponent form.
      gen.writeNumber(d.stripTrailingZeros().toPlainString());
    }

    @Override
    public Class<Double> handledType() {
      return Double.class;
    }
  }

  public boolean isJson(String content) {
    try {
      // Any exception while parsing counts as not JSON, and so does text after the first value or
      // no value at all.
      return !mapper.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(content)
          .isMissingNode();
    } catch (Exception e) {
      return false;
    }
  }

  public static void main(String[] args) {
    String json = "{\"name\":\"myName\",\"age\":\"11\",\"counts\":{\"d\":4,\"e\":5,\"b\":2,\"c\":3,\"a\":1}}";
    // With an untyped HashMap target, nested objects such as counts come back as maps and whole
    // numbers as Integer.
    Map map = JacksonUtil.getInstance().fromJson(json, HashMap.class);
    System.out.println(StringEscapeUtils.unescapeJson(json));
  }

}
