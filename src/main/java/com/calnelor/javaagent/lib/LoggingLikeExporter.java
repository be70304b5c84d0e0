/*
 * Implements a span exporter that logs through the agent's PatchLogger instead of sending spans
 * anywhere, so export, flush and shutdown have nothing to wait for and report success at once.
 */
package com.calnelor.javaagent.lib;

import io.opentelemetry.javaagent.bootstrap.PatchLogger;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.InstrumentationScopeInfo;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;

/**
 * Writes one INFO line to the agent's log for each exported span, as the SDK's logging span
 * exporter does: its name, trace id, span id, kind, instrumentation scope and attributes.
 */
public class LoggingLikeExporter implements SpanExporter {
    private static final PatchLogger logger = PatchLogger.getLogger(LoggingLikeExporter.class.getName());

    public static LoggingLikeExporter create() {
        return new LoggingLikeExporter();
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        for (SpanData span : spans) {
            InstrumentationScopeInfo scope = span.getInstrumentationScopeInfo();
            // A line reads like 'orders publish' : followed by the trace id, span id, PRODUCER,
            // [tracer: message-channel-1.0:] and the attributes; a null scope version leaves
            // nothing after the colon.
            logger.info("'" + span.getName() + "' : " + span.getTraceId() + " " + span.getSpanId() + " "
                    + span.getKind() + " [tracer: " + scope.getName() + ":"
                    + (scope.getVersion() == null ? "" : scope.getVersion()) + "] " + span.getAttributes());
        }
        // Success is reported even for an empty collection.
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }
}
