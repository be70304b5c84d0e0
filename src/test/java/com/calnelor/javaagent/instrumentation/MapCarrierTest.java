/*
 * Checks MapSetter and MapGetter as the carrier for the W3C trace-context propagator. A span
 * context injected into a plain map must come back out with the same ids. A null carrier must be
 * tolerated by setting, key listing, reading and extraction alike.
 */
package com.calnelor.javaagent.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapCarrierTest {
  private final W3CTraceContextPropagator propagator = W3CTraceContextPropagator.getInstance();

  @Test
  void injectedSpanContextIsExtractedBack() {
    SpanContext sent = SpanContext.create("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b",
        TraceFlags.getSampled(), TraceState.getDefault());
    Map<String, String> headers = new HashMap<>();
    propagator.inject(Context.root().with(Span.wrap(sent)), headers, new MapSetter());

    // Per the W3C layout: version 00, then the trace id, the span id, and flags 01 for sampled.
    assertEquals("00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01", headers.get("traceparent"));
    SpanContext received =
        Span.fromContext(propagator.extract(Context.root(), headers, new MapGetter())).getSpanContext();
    assertEquals(sent.getTraceId(), received.getTraceId());
    assertEquals(sent.getSpanId(), received.getSpanId());
    // Extraction marks the context as remote because it came from a carrier rather than from a
    // local span.
    assertEquals(true, received.isRemote());
  }

  @Test
  void nullCarrierIsIgnored() {
    // Passes as long as setting into a null carrier does not throw.
    new MapSetter().set(null, "traceparent", "x");
    MapGetter getter = new MapGetter();
    assertFalse(getter.keys(null).iterator().hasNext());
    assertNull(getter.get(null, "traceparent"));
    // With nothing to read, extraction leaves the root context unchanged, and the span taken from
    // it has an invalid context.
    assertFalse(Span.fromContext(propagator.extract(Context.root(), null, getter)).getSpanContext().isValid());
  }
}
