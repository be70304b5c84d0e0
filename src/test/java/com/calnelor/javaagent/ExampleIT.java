/*
 * Starts the example script in its own process, collects its combined output and checks it. The
 * publish and receive spans for topic orders must share one trace, and the received messages must
 * carry that trace in a traceparent header. The structured log attributes must appear with the
 * expected types, and the agent must report helper injection without errors.
 */
package com.calnelor.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Runs the README's example under the agent, exactly as the README starts it. */
class ExampleIT {
  /**
   * The groups are the span name, the 32-character trace id, the 16-character span id and the span
   * kind from one exporter line.
   */
  private static final Pattern SPAN =
      Pattern.compile("LoggingLikeExporter - '([^']*)' : (\\w{32}) (\\w{16}) (\\w+) ");
  private static final Pattern RECEIVED =
      Pattern.compile("received (\\w+) headers=\\{traceparent=00-(\\w{32})-\\w{16}-01}");

  @Test
  void exampleIsTracedAndLoggedUnderTheAgent() throws Exception {
    // Merging stderr into stdout puts the agent's own log lines in the same stream that the
    // patterns search.
    ProcessBuilder builder = new ProcessBuilder("bash", "example/run.sh").redirectErrorStream(true);
    // The value is expected back as the deployment.environment attribute below.
    builder.environment().put("OTEL_DEPLOYMENT_ENV", "it-env");
    builder.environment().put("OTEL_JAVAAGENT_DEBUG", "true");
    Process process = builder.start();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      byte[] buffer = new byte[8192];
      // Output is drained before waitFor, so the child never blocks on a full pipe.
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
    }
    assertTrue(process.waitFor(5, TimeUnit.MINUTES));
    String output = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    assertEquals(0, process.exitValue(), output);

    List<String> spans = new ArrayList<>();
    String traceId = null;
    Matcher span = SPAN.matcher(output);
    while (span.find()) {
      // Only spans named for topic orders are kept, which leaves out the empty-topic publish and
      // spans from other instrumentation.
      if (span.group(1).startsWith("orders ")) {
        spans.add(span.group(1) + " " + span.group(4));
        // The first matching span fixes the trace id that every later span must share.
        traceId = traceId == null ? span.group(2) : traceId;
        assertEquals(traceId, span.group(2), "one trace for publish and receive");
      }
    }
    // Publish ends before subscribe runs, so its span is expected first, then one receive span for
    // each of the two messages.
    assertEquals("[orders publish PRODUCER, orders receive CONSUMER, orders receive CONSUMER]",
        spans.toString(), output);
    Matcher received = RECEIVED.matcher(output);
    List<String> bodies = new ArrayList<>();
    while (received.find()) {
      bodies.add(received.group(1));
      assertEquals(traceId, received.group(2));
    }
    assertEquals("[first, second]", bodies.toString());
    assertTrue(output.contains("publish to empty topic: success=false message=topic is empty"));

    // Both count and big are read back as long attributes, so they appear as intValue, while price
    // is written as the string 9.5.
    String[] attributes = {
      "{\"key\":\"count\",\"value\":{\"intValue\":\"3\"}}",
      "{\"key\":\"user\",\"value\":{\"stringValue\":\"alice\"}}",
      "{\"key\":\"paid\",\"value\":{\"boolValue\":true}}",
      "{\"key\":\"big\",\"value\":{\"intValue\":\"5000000000\"}}",
      "{\"key\":\"price\",\"value\":{\"stringValue\":\"9.5\"}}",
      "{\"key\":\"requestId\",\"value\":{\"stringValue\":\"req-42\"}}",
      "{\"key\":\"logback.marker\",\"value\":{\"stringValue\":\"AUDIT\"}}",
      "{\"key\":\"code.function\",\"value\":{\"stringValue\":\"main\"}}",
      "{\"key\":\"code.namespace\",\"value\":{\"stringValue\":\"Example\"}}",
      "{\"key\":\"exception.type\",\"value\":{\"stringValue\":\"java.lang.IllegalStateException\"}}",
      "{\"key\":\"exception.message\",\"value\":{\"stringValue\":\"out of stock\"}}",
      "{\"key\":\"deployment.environment\",\"value\":{\"stringValue\":\"it-env\"}}"
    };
    for (String attribute : attributes) {
      assertTrue(output.contains(attribute), "missing " + attribute);
    }

    assertTrue(output.contains("-> [com.calnelor.javaagent.instrumentation.logback."));
    assertTrue(output.contains("-> [com.calnelor.janus.message.sdk.RequestMessage"));
    // Any mismatch report, in any letter case, fails the test.
    assertFalse(output.toLowerCase().contains("mismatch"), "muzzle mismatch");
    assertFalse(Pattern.compile("(?i)(error|fail)[^\\n]*inject|inject[^\\n]*(error|fail)")
        .matcher(output).find(), "helper injection error");
  }
}
