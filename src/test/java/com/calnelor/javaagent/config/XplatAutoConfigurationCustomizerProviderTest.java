/*
 * Checks what the project's autoconfiguration does to an SDK built the way the agent builds one.
 * The deployment.environment resource attribute must come from otel.deployment.env, or be dev when
 * unset. An ended span must still reach a logging exporter whose output lands in the agent's
 * internal log, even though every standard exporter is off. Each test builds a fresh SDK through
 * one helper, ends one span, then reads either that span's resource or the recorded log lines.
 */
package com.calnelor.javaagent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.javaagent.InternalLogRecorder;
import com.calnelor.javaagent.SpanRecorder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.semconv.resource.attributes.ResourceAttributes;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XplatAutoConfigurationCustomizerProviderTest {

  @BeforeAll
  static void recordAgentLog() {
    // Runs once for the class, ahead of every SDK build in the tests below.
    InternalLogRecorder.install();
  }

  /** Builds the SDK as the agent does, finding the customizer through its service file. */
  private static String deploymentEnvironmentOfEndedSpan(Map<String, String> settings) {
    // Copied, so the caller's map is left unchanged by the exporter settings added next.
    Map<String, String> properties = new HashMap<>(settings);
    // With every standard exporter off, the only outputs are the recorder added below and whatever
    // the project's customizer installs.
    properties.put("otel.traces.exporter", "none");
    properties.put("otel.metrics.exporter", "none");
    properties.put("otel.logs.exporter", "none");
    SpanRecorder recorder = new SpanRecorder();
    // The extra span processor sees each ending span alongside any processors the customizer adds.
    OpenTelemetrySdk sdk =
        AutoConfiguredOpenTelemetrySdk.builder()
            .addPropertiesSupplier(() -> properties)
            .addTracerProviderCustomizer(
                (builder, config) -> builder.addSpanProcessor(recorder))
            .build()
            .getOpenTelemetrySdk();
    Span span = sdk.getTracer("test").spanBuilder("checkout").startSpan();
    span.end();
    // Closing shuts the SDK down, which flushes any batched export before the log lines are read.
    sdk.close();
    assertEquals(1, recorder.ended.size());
    // The exactly-one check above fails first if the span never reached the recorder; getAttribute
    // gives null when the resource lacks the key.
    return recorder.ended.get(0).getResource().getAttribute(ResourceAttributes.DEPLOYMENT_ENVIRONMENT);
  }

  @Test
  void deploymentEnvironmentComesFromTheSettingAndReplacesAnEarlierOne() {
    Map<String, String> settings = new HashMap<>();
    settings.put("otel.deployment.env", "staging");
    // The explicit setting must win even over a value supplied through otel.resource.attributes.
    settings.put("otel.resource.attributes", "deployment.environment=prod");
    assertEquals("staging", deploymentEnvironmentOfEndedSpan(settings));
  }

  @Test
  void deploymentEnvironmentIsDevWhenUnset() {
    assertEquals("dev", deploymentEnvironmentOfEndedSpan(new HashMap<>()));
  }

  @Test
  void endedSpanIsWrittenByLoggingLikeExporter() {
    // LINES is static and shared by every test, so it is cleared to see only this build's lines.
    InternalLogRecorder.LINES.clear();
    deploymentEnvironmentOfEndedSpan(new HashMap<>());
    assertTrue(
        InternalLogRecorder.LINES.stream()
            .anyMatch(line -> line.logger.equals("com.calnelor.javaagent.lib.LoggingLikeExporter")
                && line.message.startsWith("'checkout' : ")
                && line.message.contains("INTERNAL [tracer: test:]")),
        () -> "no exporter line in " + InternalLogRecorder.LINES.size() + " lines");
  }
}
