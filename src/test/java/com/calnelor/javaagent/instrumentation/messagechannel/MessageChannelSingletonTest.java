/*
 * Exercises MessageChannelSingleton's publish and receive tracing around an in-memory
 * MessageChannel, with a global SDK that records ended spans and propagates W3C trace context.
 * publish() starts a producer context and makes it current while the client publishes. It then
 * ends that context with the response, or with an error. The tests check the producer span and the
 * traceparent header written into each message. They also check that consumer spans from receive
 * continue the same trace, and that refused and thrown publishes end with error status.
 */
package com.calnelor.javaagent.instrumentation.messagechannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.janus.message.sdk.MessageChannel;
import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.javaagent.SpanRecorder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calls the singleton around the stand-in client as the advice does. */
class MessageChannelSingletonTest {
  /**
   * Static because the global SDK is installed once for the whole class; its list is shared by
   * every test and cleared before each one.
   */
  private static final SpanRecorder recorder = new SpanRecorder();
  private static final List<SpanData> ended = recorder.ended;
  private final MessageChannel channel = new MessageChannel();

  @BeforeAll
  static void installRecordingSdk() {
    // GlobalOpenTelemetry.set throws if a global already exists, so any earlier global in this JVM
    // is cleared first.
    GlobalOpenTelemetry.resetForTest();
    GlobalOpenTelemetry.set(OpenTelemetrySdk.builder()
        .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(recorder).build())
        .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
        .build());
  }

  @AfterAll
  static void resetGlobal() {
    // Reset afterwards so later test classes can install their own global.
    GlobalOpenTelemetry.resetForTest();
  }

  @BeforeEach
  void clear() {
    ended.clear();
  }

  private PubResponse publish(PubRequest request) {
    Context context = MessageChannelSingleton.startPublish(Context.current(), request);
    PubResponse response;
    // The producer context is current only around the client call, and its scope closes before the
    // span ends.
    try (Scope ignored = context.makeCurrent()) {
      response = channel.publish(request);
    }
    // A null error leaves the outcome to be judged from the response alone.
    MessageChannelSingleton.endPublish(context, response, null);
    return response;
  }

  @Test
  void receivedMessagesContinueThePublishTrace() {
    // One message starts with null headers and one with an empty map; both must still end up
    // carrying the header.
    PubRequest request = new PubRequest("orders", Arrays.asList(
        new RequestMessage("first", null), new RequestMessage("second", Collections.emptyMap())));
    assertTrue(publish(request).isSuccess());
    // subscribe drains the topic queue, so receive sees both published messages and ends one
    // consumer span for each.
    MessageChannelSingleton.receive("orders", channel.subscribe("orders"));

    // Spans are listed in end order: the producer comes first, since publish ended it before
    // receive ran.
    assertEquals(3, ended.size());
    SpanData producer = ended.get(0);
    assertEquals("orders publish", producer.getName());
    assertEquals(SpanKind.PRODUCER, producer.getKind());
    assertEquals(StatusCode.UNSET, producer.getStatus().getStatusCode());
    // The expected header is built from the producer span's own ids with sampled flag 01, so a
    // match shows it was that span's context that was injected.
    String traceparent = "00-" + producer.getTraceId() + "-" + producer.getSpanId() + "-01";
    for (RequestMessage message : request.getMessages()) {
      // Checked on the request's own message objects, so injection must write into the caller's
      // headers.
      assertEquals(traceparent, message.getHeaders().get("traceparent"));
    }
    for (SpanData consumer : ended.subList(1, 3)) {
      assertEquals("orders receive", consumer.getName());
      assertEquals(SpanKind.CONSUMER, consumer.getKind());
      assertEquals(producer.getTraceId(), consumer.getTraceId());
      // Each consumer's parent is the producer, which is only known to receive through the message
      // header.
      assertEquals(producer.getSpanId(), consumer.getParentSpanId());
    }
  }

  @Test
  void refusedPublishEndsWithErrorStatus() {
    // An empty topic makes the client return a failed result instead of throwing.
    PubResponse response = publish(new PubRequest("",
        Collections.singletonList(new RequestMessage("lost", null))));
    assertFalse(response.isSuccess());
    assertEquals(1, ended.size());
    assertEquals(StatusCode.ERROR, ended.get(0).getStatus().getStatusCode());
    // The status description is the failed result's message.
    assertEquals("topic is empty", ended.get(0).getStatus().getDescription());
  }

  @Test
  void thrownPublishEndsWithErrorStatusAndException() {
    // The client call is skipped here; a null response together with an exception must still end
    // the span.
    Context context = MessageChannelSingleton.startPublish(Context.root(),
        new PubRequest("orders", Collections.emptyList()));
    MessageChannelSingleton.endPublish(context, null, new IllegalStateException("down"));
    assertEquals(StatusCode.ERROR, ended.get(0).getStatus().getStatusCode());
    // The thrown exception is recorded as the span's first event.
    assertEquals("exception", ended.get(0).getEvents().get(0).getName());
  }
}
