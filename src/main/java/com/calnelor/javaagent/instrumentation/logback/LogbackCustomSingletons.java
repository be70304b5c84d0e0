/*
 * Builds one event mapper from agent configuration when the class loads, and turns each Logback
 * event into an OpenTelemetry log record. emit picks a bridge logger named after the event's
 * logger and fills a record builder with the body, timestamp, severity and exception. It adds the
 * chosen MDC entries, the optional code, marker and thread attributes and the current context,
 * then emits the record. Each logstash StructuredArgument is serialized with Jackson and read
 * back, so each of its fields becomes a long, string or boolean attribute.
 */
package com.calnelor.javaagent.instrumentation.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import io.opentelemetry.javaagent.bootstrap.internal.InstrumentationConfig;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.LoggerProvider;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.Severity;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.semconv.trace.attributes.SemanticAttributes;
import net.logstash.logback.argument.StructuredArgument;
import org.slf4j.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds the one mapper that the advice hands each Logback event to. It reads the same settings as
 * the agent's own logback appender, so a configuration written for it carries over.
 */
public final class LogbackCustomSingletons {
    private static final LoggingCustomEventMapper mapper;

    static {
        // The settings are read once here; changing them later does not reach the mapper, which is
        // fixed for the life of the class.
        InstrumentationConfig config = InstrumentationConfig.get();
        mapper =
                new LoggingCustomEventMapper(
                        new ObjectMapper(),
                        config.getBoolean(
                                "otel.instrumentation.logback-appender.experimental-log-attributes", false),
                        config.getBoolean(
                                "otel.instrumentation.logback-appender.experimental.capture-code-attributes",
                                false),
                        config.getBoolean(
                                "otel.instrumentation.logback-appender.experimental.capture-marker-attribute",
                                false),
                        config.getList(
                                "otel.instrumentation.logback-appender.experimental.capture-mdc-attributes",
                                Collections.emptyList()));
    }

    public static LoggingCustomEventMapper mapper() {
        return mapper;
    }

    private LogbackCustomSingletons() {}

    /**
     * Turns a Logback event into a log record, with the fields of each logstash StructuredArgument
     * as typed attributes.
     */
    public static final class LoggingCustomEventMapper {
        private static final AttributeKey<String> MARKER = AttributeKey.stringKey("logback.marker");

        private final ObjectMapper objectMapper;
        private final boolean captureExperimentalAttributes;
        private final boolean captureCodeAttributes;
        private final boolean captureMarkerAttribute;
        private final List<String> captureMdcAttributes;
        /**
         * True only when the MDC list is exactly the single entry *, which captures every MDC key;
         * a list holding both * and requestId is not treated this way and matches only keys named
         * literally.
         */
        private final boolean captureAllMdcAttributes;

        public LoggingCustomEventMapper(
                ObjectMapper objectMapper,
                boolean captureExperimentalAttributes,
                boolean captureCodeAttributes,
                boolean captureMarkerAttribute,
                List<String> captureMdcAttributes) {
            this.objectMapper = objectMapper;
            this.captureExperimentalAttributes = captureExperimentalAttributes;
            this.captureCodeAttributes = captureCodeAttributes;
            this.captureMarkerAttribute = captureMarkerAttribute;
            this.captureMdcAttributes = captureMdcAttributes;
            this.captureAllMdcAttributes =
                    captureMdcAttributes.size() == 1 && captureMdcAttributes.get(0).equals("*");
        }

        public void emit(LoggerProvider loggerProvider, ILoggingEvent event) {
            String loggerName = event.getLoggerName();
            // A null or empty logger name would give the bridge no usable name, so such events are
            // filed under ROOT.
            if (loggerName == null || loggerName.isEmpty()) {
                loggerName = "ROOT";
            }
            LogRecordBuilder builder = loggerProvider.get(loggerName).logRecordBuilder();
            // The builder must be filled before emit, because emit sends whatever it holds at that
            // moment.
            mapLoggingEvent(builder, event);
            builder.emit();
        }

        private void mapLoggingEvent(LogRecordBuilder builder, ILoggingEvent event) {
            Object[] arguments = event.getArgumentArray();
            if (arguments != null) {
                for (Object argument : arguments) {
                    // Only StructuredArgument values add attributes; other arguments show up only
                    // through the formatted message.
                    if (argument instanceof StructuredArgument) {
                        addStructuredAttributes(builder, (StructuredArgument) argument);
                    }
                }
            }

            String message = event.getFormattedMessage();
            if (message != null) {
                builder.setBody(message);
            }

            // Logback keeps event time as epoch milliseconds, hence the unit.
            builder.setTimestamp(event.getTimeStamp(), TimeUnit.MILLISECONDS);

            Level level = event.getLevel();
            if (level != null) {
                builder.setSeverity(levelToSeverity(level));
                // The text keeps Logback's own level name, such as WARN, beside the mapped
                // severity number.
                builder.setSeverityText(level.levelStr);
            }

            IThrowableProxy throwableProxy = event.getThrowableProxy();
            // Only a ThrowableProxy holds the original Throwable; any other IThrowableProxy adds
            // no exception attributes.
            if (throwableProxy instanceof ThrowableProxy) {
                Throwable throwable = ((ThrowableProxy) throwableProxy).getThrowable();
                if (throwable != null) {
                    setThrowable(builder, throwable);
                }
            }

            Map<String, String> mdc = event.getMDCPropertyMap();
            if (mdc != null) {
                for (Map.Entry<String, String> entry : mdc.entrySet()) {
                    // An entry is added only when its value is not null and its key is captured.
                    // With the list requestId and an MDC of requestId=req-42 and user=bob, only
                    // requestId becomes an attribute.
                    if (entry.getValue() != null
                            && (captureAllMdcAttributes || captureMdcAttributes.contains(entry.getKey()))) {
                        builder.setAttribute(AttributeKey.stringKey(entry.getKey()), entry.getValue());
                    }
                }
            }

            if (captureCodeAttributes) {
                StackTraceElement[] callerData = event.getCallerData();
                if (callerData != null && callerData.length > 0) {
                    // The first caller frame is the code that called the logger, such as
                    // Example.main, which gives code.namespace Example and code.function main.
                    StackTraceElement frame = callerData[0];
                    builder.setAttribute(SemanticAttributes.CODE_NAMESPACE, frame.getClassName());
                    builder.setAttribute(SemanticAttributes.CODE_FUNCTION, frame.getMethodName());
                    if (frame.getFileName() != null) {
                        builder.setAttribute(SemanticAttributes.CODE_FILEPATH, frame.getFileName());
                    }
                    // A line number that is not positive carries no line, so it is left out.
                    if (frame.getLineNumber() > 0) {
                        builder.setAttribute(SemanticAttributes.CODE_LINENO, (long) frame.getLineNumber());
                    }
                }
            }

            if (captureMarkerAttribute) {
                Marker marker = event.getMarker();
                if (marker != null) {
                    builder.setAttribute(MARKER, marker.getName());
                }
            }

            if (captureExperimentalAttributes) {
                // The thread is the one running callAppenders, where the advice runs, not one read
                // from the event.
                Thread thread = Thread.currentThread();
                builder.setAttribute(SemanticAttributes.THREAD_NAME, thread.getName());
                builder.setAttribute(SemanticAttributes.THREAD_ID, thread.getId());
            }

            // Setting the current context ties the record to the span active on the logging
            // thread, for example the publish span when logging happens inside publish.
            builder.setContext(Context.current());
        }

        /**
         * Writes the argument as one JSON object and adds each of its fields as an attribute named
         * after the field, typed after the node that Jackson reads back.
         */
        private void addStructuredAttributes(LogRecordBuilder builder, StructuredArgument argument) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                JsonGenerator generator = objectMapper.createGenerator(out);
                // The argument's output is wrapped in one object, so an argument such as kv count
                // 3 reads back as an object with the single field count.
                generator.writeStartObject();
                argument.writeTo(generator);
                generator.writeEndObject();
                // Closing flushes the generator's buffer into out; reading the bytes before this
                // could miss output.
                generator.close();
                JsonNode tree = objectMapper.readTree(new ByteArrayInputStream(out.toByteArray()));
                Iterator<Map.Entry<String, JsonNode>> fields = tree.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    JsonNode value = field.getValue();
                    // Jackson reads 3 as an IntNode and 5000000000, beyond int range, as a
                    // LongNode, and both become long attributes. 9.5 is a DoubleNode, so it falls
                    // to the last branch as its JSON text, as arrays and objects do.
                    if (value instanceof IntNode) {
                        builder.setAttribute(AttributeKey.longKey(field.getKey()), (long) value.asInt());
                    } else if (value instanceof TextNode) {
                        builder.setAttribute(AttributeKey.stringKey(field.getKey()), value.asText());
                    } else if (value instanceof BooleanNode) {
                        builder.setAttribute(AttributeKey.booleanKey(field.getKey()), value.asBoolean());
                    } else if (value instanceof LongNode) {
                        builder.setAttribute(AttributeKey.longKey(field.getKey()), value.asLong());
                    } else {
                        builder.setAttribute(AttributeKey.stringKey(field.getKey()), value.toString());
                    }
                }
            } catch (IOException e) {
                // An argument that cannot be written as JSON adds no attributes.
            }
        }

        private static void setThrowable(LogRecordBuilder builder, Throwable throwable) {
            // The type is the runtime class name, such as java.lang.IllegalStateException. The
            // message is skipped when null, and the stack trace is the full printStackTrace text,
            // causes included.
            builder.setAttribute(SemanticAttributes.EXCEPTION_TYPE, throwable.getClass().getName());
            String message = throwable.getMessage();
            if (message != null) {
                builder.setAttribute(SemanticAttributes.EXCEPTION_MESSAGE, message);
            }
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            builder.setAttribute(SemanticAttributes.EXCEPTION_STACKTRACE, writer.toString());
        }

        private static Severity levelToSeverity(Level level) {
            // Only Logback's five event levels have a severity; any other level number, such as
            // ALL or OFF, becomes UNDEFINED_SEVERITY_NUMBER.
            switch (level.levelInt) {
                case Level.TRACE_INT:
                    return Severity.TRACE;
                case Level.DEBUG_INT:
                    return Severity.DEBUG;
                case Level.INFO_INT:
                    return Severity.INFO;
                case Level.WARN_INT:
                    return Severity.WARN;
                case Level.ERROR_INT:
                    return Severity.ERROR;
                default:
                    return Severity.UNDEFINED_SEVERITY_NUMBER;
            }
        }
    }
}
