/*
 * Drives LoggingCustomEventMapper, which turns a Logback event into an OpenTelemetry log record.
 * It emits through an SDK logger provider whose only processor copies each record into a list.
 * Each test builds an event on the orders.Service logger and emits it through a mapper configured
 * by mapper(). It then inspects the single record: typed attributes from key-value arguments,
 * exception attributes, MDC and optional extra attributes, the severity mapping, and the span
 * context current at emit time.
 */
package com.calnelor.javaagent.instrumentation.logback;

import static net.logstash.logback.argument.StructuredArguments.kv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;
import com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons.LoggingCustomEventMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.Severity;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.data.LogRecordData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

class LoggingCustomEventMapperTest {
  /**
   * The cast to Logback's Logger, which LoggingEvent requires, only works when Logback is the
   * SLF4J binding on the test classpath.
   */
  private final Logger logger = (Logger) LoggerFactory.getLogger("orders.Service");
  /**
   * JUnit makes one test instance per method by default, so each test starts with an empty list.
   */
  private final List<LogRecordData> records = new ArrayList<>();
  /**
   * A lambda serves as the processor, snapshotting each record as it is emitted; no exporter is
   * involved.
   */
  private final SdkLoggerProvider provider =
      SdkLoggerProvider.builder()
          .addLogRecordProcessor((context, record) -> records.add(record.toLogRecordData()))
          .build();

  private static LoggingCustomEventMapper mapper(boolean all, List<String> mdcKeys) {
    // One flag drives all three boolean settings together, so these tests only see them all on or
    // all off; mdcKeys is passed through unchanged.
    return new LoggingCustomEventMapper(new ObjectMapper(), all, all, all, mdcKeys);
  }

  private LogRecordData emit(LoggingCustomEventMapper mapper, LoggingEvent event) {
    mapper.emit(provider, event);
    // Requiring exactly one record catches a mapper that emits twice or not at all; a test that
    // emits again must clear records first.
    assertEquals(1, records.size());
    return records.get(0);
  }

  private LoggingEvent event(Level level, String message, Throwable error, Object... args) {
    // The event is built directly, so no appender or level check runs before the mapper sees it.
    return new LoggingEvent(Logger.class.getName(), logger, level, message, error, args);
  }

  @Test
  void structuredArgumentFieldsBecomeTypedAttributes() {
    Map<String, Object> nested = new HashMap<>();
    nested.put("id", 7);
    LogRecordData record =
        emit(
            mapper(false, Collections.emptyList()),
            event(Level.INFO, "order {} {} {} {} {} {}", null,
                kv("count", 3), kv("user", "alice"), kv("paid", true), kv("big", 5000000000L),
                kv("item", nested), "plain"));

    Attributes attributes = record.getAttributes();
    // The int 3 comes back under a long key, as does 5000000000, which is past the int range.
    assertEquals(3L, attributes.get(AttributeKey.longKey("count")));
    assertEquals("alice", attributes.get(AttributeKey.stringKey("user")));
    assertEquals(true, attributes.get(AttributeKey.booleanKey("paid")));
    assertEquals(5000000000L, attributes.get(AttributeKey.longKey("big")));
    // A map value is written as JSON text, not as a typed attribute.
    assertEquals("{\"id\":7}", attributes.get(AttributeKey.stringKey("item")));
    // Five kv arguments give five attributes; the plain string adds none.
    assertEquals(5, attributes.size(), "a plain argument adds nothing: " + attributes);
    // The body is the formatted message: each kv prints as key=value, and the map prints in its
    // toString form.
    assertEquals("order count=3 user=alice paid=true big=5000000000 item={id=7} plain",
        record.getBody().asString());
    // The instrumentation scope is named after the Logback logger.
    assertEquals("orders.Service", record.getInstrumentationScopeInfo().getName());
  }

  @Test
  void throwableBecomesExceptionAttributes() {
    LogRecordData record =
        emit(mapper(false, Collections.emptyList()),
            event(Level.ERROR, "failed", new IllegalStateException("out of stock")));
    Attributes attributes = record.getAttributes();
    // The stack trace attribute starts with the throwable's toString line, which is class name,
    // colon, message.
    assertEquals("java.lang.IllegalStateException", attributes.get(AttributeKey.stringKey("exception.type")));
    assertEquals("out of stock", attributes.get(AttributeKey.stringKey("exception.message")));
    assertTrue(attributes.get(AttributeKey.stringKey("exception.stacktrace"))
        .startsWith("java.lang.IllegalStateException: out of stock"));
  }

  @Test
  void settingsAddMdcMarkerCodeAndThreadAttributes() {
    LoggingEvent event = event(Level.WARN, "careful", null);
    Map<String, String> mdc = new HashMap<>();
    mdc.put("requestId", "req-1");
    mdc.put("tenant", "acme");
    event.setMDCPropertyMap(mdc);
    event.addMarker(MarkerFactory.getMarker("AUDIT"));
    // Caller data is set by hand, so the code attributes have fixed values wherever the test runs.
    event.setCallerData(new StackTraceElement[] {
        new StackTraceElement("orders.Service", "place", "Service.java", 42)});

    // With every flag on and the key list "*", every MDC entry becomes an attribute.
    Attributes attributes = emit(mapper(true, Collections.singletonList("*")), event).getAttributes();
    assertEquals("req-1", attributes.get(AttributeKey.stringKey("requestId")));
    assertEquals("acme", attributes.get(AttributeKey.stringKey("tenant")));
    assertEquals("AUDIT", attributes.get(AttributeKey.stringKey("logback.marker")));
    assertEquals("orders.Service", attributes.get(AttributeKey.stringKey("code.namespace")));
    assertEquals("place", attributes.get(AttributeKey.stringKey("code.function")));
    assertEquals("Service.java", attributes.get(AttributeKey.stringKey("code.filepath")));
    // The line number 42 comes back as a long.
    assertEquals(42L, attributes.get(AttributeKey.longKey("code.lineno")));
    assertEquals(Thread.currentThread().getName(), attributes.get(AttributeKey.stringKey("thread.name")));

    // The same event is emitted again, so records is cleared to keep emit's one-record check
    // valid.
    records.clear();
    // With the flags off and only tenant listed, just that MDC key is copied; the marker, code and
    // thread attributes are left out.
    Attributes listed = emit(mapper(false, Arrays.asList("tenant")), event).getAttributes();
    assertEquals("acme", listed.get(AttributeKey.stringKey("tenant")));
    assertNull(listed.get(AttributeKey.stringKey("requestId")));
    assertNull(listed.get(AttributeKey.stringKey("logback.marker")));
    assertNull(listed.get(AttributeKey.stringKey("code.namespace")));
    assertNull(listed.get(AttributeKey.stringKey("thread.name")));
  }

  @Test
  void severityFollowsTheLevel() {
    // OFF has no matching OpenTelemetry severity, so it pairs with UNDEFINED_SEVERITY_NUMBER.
    Level[] levels = {Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.OFF};
    Severity[] severities = {Severity.TRACE, Severity.DEBUG, Severity.INFO, Severity.WARN,
        Severity.ERROR, Severity.UNDEFINED_SEVERITY_NUMBER};
    LoggingCustomEventMapper mapper = mapper(false, Collections.emptyList());
    for (int i = 0; i < levels.length; i++) {
      // The mapper is called directly rather than through emit(), because records grows by one per
      // level and index i picks each one.
      mapper.emit(provider, event(levels[i], "m", null));
      assertEquals(severities[i], records.get(i).getSeverity());
      // The severity text is Logback's own level string; for the last case that is OFF.
      assertEquals(levels[i].levelStr, records.get(i).getSeverityText());
    }
  }

  @Test
  void recordCarriesTheCurrentSpanContext() {
    SpanContext spanContext = SpanContext.create("0af7651916cd43dd8448eb211c80319c",
        "b7c831c35306241b", TraceFlags.getSampled(), TraceState.getDefault());
    LogRecordData record;
    // Making a wrapped span context current is enough; no real span is started or recorded.
    try (Scope ignored = Span.wrap(spanContext).makeCurrent()) {
      record = emit(mapper(false, Collections.emptyList()), event(Level.INFO, "in span", null));
    }
    // The record takes the span context that was current when emit ran, with no context passed to
    // the mapper.
    assertEquals(spanContext, record.getSpanContext());
  }
}
