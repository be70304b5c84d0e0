/*
 * Starts and ends publish spans and records receive spans for the message channel advice, carrying
 * trace context in message headers through the OpenTelemetry text map propagator. startPublish and
 * endPublish must pair up around one publish call and share the context that startPublish returns,
 * while receive stands alone.
 */
package com.calnelor.javaagent.instrumentation.messagechannel;

import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;
import com.calnelor.javaagent.instrumentation.MapGetter;
import com.calnelor.javaagent.instrumentation.MapSetter;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapPropagator;

/**
 * What the message channel advice calls: a PRODUCER span around each publish, whose context
 * travels in every message's headers, and a CONSUMER span for each received message, as a child
 * of the context its headers carry.
 */
public final class MessageChannelSingleton {
    /**
     * Names the tracer, and so the instrumentation scope that each exported span reports.
     */
    private static final String INSTRUMENTATION_NAME = "message-channel-1.0";
    private static final MapSetter SETTER = new MapSetter();
    private static final MapGetter GETTER = new MapGetter();

    private MessageChannelSingleton() {
    }

    private static Tracer tracer() {
        return GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME);
    }

    private static TextMapPropagator propagator() {
        return GlobalOpenTelemetry.getPropagators().getTextMapPropagator();
    }

    /** Starts the publish span as a child of parent and injects its context into each message. */
    public static Context startPublish(Context parent, PubRequest request) {
        // The name is the topic followed by publish, so topic orders gives orders publish, and an
        // empty topic gives a name that starts with a space.
        Span span = tracer().spanBuilder(request.getTopic() + " publish")
                .setSpanKind(SpanKind.PRODUCER)
                .setParent(parent)
                .startSpan();
        // parent.with keeps whatever else the parent carries and adds the span to it.
        Context context = parent.with(span);
        if (request.getMessages() != null) {
            TextMapPropagator propagator = propagator();
            for (RequestMessage message : request.getMessages()) {
                // Every message gets the same context, so all of them point back to this one
                // publish span.
                propagator.inject(context, message.getHeaders(), SETTER);
            }
        }
        return context;
    }

    /** Ends the publish span, with error status when publish threw or was not a success. */
    public static void endPublish(Context context, PubResponse response, Throwable throwable) {
        Span span = Span.fromContext(context);
        // A thrown exception takes precedence over the response check. A null or unsuccessful
        // response sets error status, using the result's message, such as topic is empty, as the
        // description, or none when there is no result.
        if (throwable != null) {
            span.recordException(throwable);
            span.setStatus(StatusCode.ERROR);
        } else if (response == null || !response.isSuccess()) {
            span.setStatus(StatusCode.ERROR,
                    response == null || response.getResult() == null ? null : response.getResult().getMessage());
        }
        span.end();
    }

    /** Records a receive span for each message, as a child of the context in its headers. */
    public static void receive(String topic, SubResponse response) {
        if (response == null) {
            return;
        }
        TextMapPropagator propagator = propagator();
        Tracer tracer = tracer();
        for (ResponseMessage message : response.getMessages()) {
            // Extraction starts from the root, not the current context, so the receive span's
            // parent is the publish span named in the headers; headers without trace context give
            // a span that starts a new trace.
            Context parent = propagator.extract(Context.root(), message.getHeaders(), GETTER);
            // The span starts and ends at once, so it marks receipt only, not the time spent
            // handling the message.
            tracer.spanBuilder(topic + " receive")
                    .setSpanKind(SpanKind.CONSUMER)
                    .setParent(parent)
                    .startSpan()
                    .end();
        }
    }
}
