/*
 * Registers one Logback instrumentation module with the OpenTelemetry Java agent. It gives two
 * names for switching the module on or off, a load order, the single type instrumentation it
 * applies, a test for which classes count as its helpers, and a hand-written muzzle manifest. The
 * agent reads these overrides before instrumenting. Muzzle then checks, for each application class
 * loader, that every class, method and field in the manifest exists with the listed flags, and the
 * module is applied only where that check passes. The manifest and the helper list both name the
 * singletons class and its nested event mapper, so any new call those helpers make into Logback,
 * SLF4J, Jackson or the logstash argument API needs a matching entry here, or the check stops
 * describing what the helpers actually touch. The class holds no fields, and the list and map
 * methods build new collections on every call.
 */
package com.calnelor.javaagent.instrumentation.logback;

import static io.opentelemetry.javaagent.tooling.muzzle.references.Flag.ManifestationFlag.INTERFACE;
import static io.opentelemetry.javaagent.tooling.muzzle.references.Flag.ManifestationFlag.NON_INTERFACE;
import static io.opentelemetry.javaagent.tooling.muzzle.references.Flag.MinimumVisibilityFlag.PROTECTED_OR_HIGHER;
import static io.opentelemetry.javaagent.tooling.muzzle.references.Flag.MinimumVisibilityFlag.PUBLIC;
import static io.opentelemetry.javaagent.tooling.muzzle.references.Flag.OwnershipFlag.NON_STATIC;

import io.opentelemetry.javaagent.extension.instrumentation.InstrumentationModule;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.tooling.muzzle.InstrumentationModuleMuzzle;
import io.opentelemetry.javaagent.tooling.muzzle.VirtualFieldMappingsBuilder;
import io.opentelemetry.javaagent.tooling.muzzle.references.ClassRef;
import io.opentelemetry.javaagent.tooling.muzzle.references.Flag;
import io.opentelemetry.javaagent.tooling.muzzle.references.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * Because it implements InstrumentationModuleMuzzle, the agent takes the reference map, the helper
 * class names and the virtual field mappings from the three methods at the bottom of this class.
 * Whatever those methods return is what muzzle checks for this module and what is injected as
 * helpers.
 */
public class LogbackCustomModule extends InstrumentationModule implements InstrumentationModuleMuzzle {

    /**
     * The first argument is the main instrumentation name, and the rest are additional names.
     * Either name can be used in agent configuration to turn this module on or off, so renaming
     * either one breaks existing configuration that refers to it.
     */
    public LogbackCustomModule() {
        super("logback-appender-new", "logback-appender-new-1.0");
    }

    @Override
    public int order() {
        // A module's order sets its place among all installed modules. The default is 0 and higher
        // values are added later, so returning 1 places this module after modules that keep the
        // default. The value matters only relative to other modules that instrument the same
        // Logback classes.
        return 1;
    }

    @Override
    public List<TypeInstrumentation> typeInstrumentations() {
        // Only one type instrumentation is returned, and a new LogbackCustomInstrumentation is
        // created on each call. Collections.singletonList gives an immutable one-element list, so
        // adding a second instrumentation means returning a different list; calling add on this
        // one would throw.
        return Collections.singletonList(new LogbackCustomInstrumentation());
    }

    @Override
    public boolean isHelperClass(String className) {
        // Returning true marks a class as a helper, which the agent injects into the application's
        // class loader next to the instrumented code. This is a plain string-prefix test. For
        // example, the nested name ending in $LoggingCustomEventMapper starts with the prefix and
        // returns true, while a name beginning with ch.qos.logback or com.fasterxml returns false,
        // so that class is left for the application's own loader to supply.
        return className.startsWith("com.calnelor");
    }

    @Override
    public Map<String, ClassRef> getMuzzleReferences() {
        // The map receives thirteen entries. HashMap rounds the requested capacity of 18 up to a
        // table of 32 buckets, whose resize threshold at load factor 0.75 is 24, so all thirteen
        // puts fit without a resize. A duplicate key would silently replace the earlier entry, so
        // each referenced class must be put once, with all of its sources, methods and fields
        // gathered into one builder.
        Map<String, ClassRef> references = new HashMap<>(18, 0.75F);
        // Logback's event interface is referenced by both the advice and the mapper. PUBLIC plus
        // INTERFACE requires the application's copy to be a public interface, so a class with the
        // same name fails. Each addMethod names a required instance method visible at protected or
        // above, with its exact return descriptor: getLoggerName as String, getArgumentArray as
        // Object[], getFormattedMessage as String, getTimeStamp as long, getLevel as Level,
        // getThrowableProxy as IThrowableProxy, getMDCPropertyMap as Map, getCallerData as
        // StackTraceElement[] and getMarker as Marker. If any one of them is absent, the module is
        // skipped for that loader.
        references.put(
                "ch.qos.logback.classic.spi.ILoggingEvent",
                ClassRef.builder("ch.qos.logback.classic.spi.ILoggingEvent")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomInstrumentation$CallAppendersAdvice",
                                51)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                116)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                122)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                139)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                183)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                189)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                193)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                201)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                212)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                221)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                238)
                        .addFlag(PUBLIC)
                        .addFlag(INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                116)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getLoggerName",
                                Type.getType("Ljava/lang/String;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                139)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getArgumentArray",
                                Type.getType("[Ljava/lang/Object;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                183)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getFormattedMessage",
                                Type.getType("Ljava/lang/String;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                189)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getTimeStamp",
                                Type.getType("J"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                193)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getLevel",
                                Type.getType("Lch/qos/logback/classic/Level;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                201)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getThrowableProxy",
                                Type.getType("Lch/qos/logback/classic/spi/IThrowableProxy;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                212)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getMDCPropertyMap",
                                Type.getType("Ljava/util/Map;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                221)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getCallerData",
                                Type.getType("[Ljava/lang/StackTraceElement;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                238)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getMarker",
                                Type.getType("Lorg/slf4j/Marker;"))
                        .build());
        // The logstash argument type must be a public interface with an instance writeTo that
        // returns void and takes a Jackson core JsonGenerator. The descriptor must match exactly,
        // so a writeTo with any other parameter type does not satisfy it. Where the logstash
        // library is missing entirely, this class reference fails and the whole module is skipped,
        // not just the structured-argument handling.
        references.put(
                "net.logstash.logback.argument.StructuredArgument",
                ClassRef.builder("net.logstash.logback.argument.StructuredArgument")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                142)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                149)
                        .addFlag(PUBLIC)
                        .addFlag(INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                149)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "writeTo",
                                Type.getType("V"),
                                Type.getType("Lcom/fasterxml/jackson/core/JsonGenerator;"))
                        .build());
        // Jackson's ObjectMapper is checked as a public class, not an interface. The constructor
        // appears as a method named <init> returning V with no parameter types, which requires a
        // no-argument constructor visible at protected or above. It carries two sources because
        // both the singletons class and the mapper refer to it. createGenerator must take an
        // OutputStream and return a JsonGenerator, and readTree must take an InputStream and
        // return a JsonNode. Overloads that take other parameter types do not satisfy these
        // entries.
        references.put(
                "com.fasterxml.jackson.databind.ObjectMapper",
                ClassRef.builder("com.fasterxml.jackson.databind.ObjectMapper")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                147)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                152)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons",
                                80)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons",
                                70)
                        .addFlag(PUBLIC)
                        .addFlag(NON_INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                147)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "createGenerator",
                                Type.getType("Lcom/fasterxml/jackson/core/JsonGenerator;"),
                                Type.getType("Ljava/io/OutputStream;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                152),
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons",
                                                70)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "<init>",
                                Type.getType("V"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                152)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "readTree",
                                Type.getType("Lcom/fasterxml/jackson/databind/JsonNode;"),
                                Type.getType("Ljava/io/InputStream;"))
                        .build());
        // JsonGenerator is both the return type of createGenerator and the parameter type of
        // writeTo, and it is also listed as a class in its own right. It must be public and not an
        // interface, with no-argument instance methods writeStartObject, writeEndObject and close,
        // each returning void. writeTo is recorded on the argument interface above, not here,
        // because that is the type it is called on.
        references.put(
                "com.fasterxml.jackson.core.JsonGenerator",
                ClassRef.builder("com.fasterxml.jackson.core.JsonGenerator")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                147)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                148)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                149)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                150)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                151)
                        .addFlag(PUBLIC)
                        .addFlag(NON_INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                148)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "writeStartObject",
                                Type.getType("V"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                150)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "writeEndObject",
                                Type.getType("V"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                151)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "close",
                                Type.getType("V"))
                        .build());
        // JsonNode must be a public class, not an interface. Seven instance methods are required:
        // get, taking a String and returning JsonNode; fields, returning an Iterator; the
        // converters asInt (descriptor I), asText (String), asBoolean (Z) and asLong (J); and
        // toString. A Jackson version that changes any of these return types, for example asInt
        // returning long, fails the check even though the source code calling it might still
        // compile.
        references.put(
                "com.fasterxml.jackson.databind.JsonNode",
                ClassRef.builder("com.fasterxml.jackson.databind.JsonNode")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                152)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                153)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                155)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                156)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                159)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                161)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                163)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                165)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                167)
                        .addFlag(PUBLIC)
                        .addFlag(NON_INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                153)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "get",
                                Type.getType("Lcom/fasterxml/jackson/databind/JsonNode;"),
                                Type.getType("Ljava/lang/String;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                155)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "fields",
                                Type.getType("Ljava/util/Iterator;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                159)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "asInt",
                                Type.getType("I"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                161)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "asText",
                                Type.getType("Ljava/lang/String;"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                163)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "asBoolean",
                                Type.getType("Z"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                165)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "asLong",
                                Type.getType("J"))
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                167)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "toString",
                                Type.getType("Ljava/lang/String;"))
                        .build());
        // Level carries only the PUBLIC flag, so whether it is a class or an interface is not
        // checked. In place of methods, it lists two instance fields that must be visible at
        // protected or above: levelStr of type String and levelInt of type int. Referencing fields
        // ties the module to Logback versions that keep both fields non-private, with these exact
        // names and types. A version that renames either field or makes it private fails the
        // check.
        references.put(
                "ch.qos.logback.classic.Level",
                ClassRef.builder("ch.qos.logback.classic.Level")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                193)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                195)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                196)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                285)
                        .addFlag(PUBLIC)
                        .addField(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                196)
                                },
                                new Flag[]{PROTECTED_OR_HIGHER, NON_STATIC},
                                "levelStr",
                                Type.getType("Ljava/lang/String;"),
                                false)
                        .addField(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                285)
                                },
                                new Flag[]{PROTECTED_OR_HIGHER, NON_STATIC},
                                "levelInt",
                                Type.getType("I"),
                                false)
                        .build());
        // No methods are required of IThrowableProxy, so any public type with this name passes. It
        // needs its own entry because the event's getThrowableProxy descriptor names it, and
        // muzzle checks every class the helpers refer to.
        references.put(
                "ch.qos.logback.classic.spi.IThrowableProxy",
                ClassRef.builder("ch.qos.logback.classic.spi.IThrowableProxy")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                201)
                        .addFlag(PUBLIC)
                        .build());
        // The concrete proxy must be a public class, not an interface, with an instance
        // getThrowable returning Throwable. The method is required on this class and not on
        // IThrowableProxy, so an application whose interface lacks getThrowable still passes as
        // long as this class declares it.
        references.put(
                "ch.qos.logback.classic.spi.ThrowableProxy",
                ClassRef.builder("ch.qos.logback.classic.spi.ThrowableProxy")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                203)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                206)
                        .addFlag(PUBLIC)
                        .addFlag(NON_INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                206)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getThrowable",
                                Type.getType("Ljava/lang/Throwable;"))
                        .build());
        // SLF4J's Marker must be a public interface with an instance getName returning String. The
        // event's getMarker descriptor names this same type, so the two entries have to agree on
        // the org.slf4j package, or the event method would not be found with the expected return
        // type.
        references.put(
                "org.slf4j.Marker",
                ClassRef.builder("org.slf4j.Marker")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                238)
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                240)
                        .addFlag(PUBLIC)
                        .addFlag(INTERFACE)
                        .addMethod(
                                new Source[]{
                                        new Source(
                                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                                240)
                                },
                                new Flag[]{NON_STATIC, PROTECTED_OR_HIGHER},
                                "getName",
                                Type.getType("Ljava/lang/String;"))
                        .build());
        // This and the next three node types are checked only for being public, with no
        // class-or-interface flag and no members. The check confirms each one exists in Jackson's
        // databind node package under this name, and nothing more.
        references.put(
                "com.fasterxml.jackson.databind.node.IntNode",
                ClassRef.builder("com.fasterxml.jackson.databind.node.IntNode")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                158)
                        .addFlag(PUBLIC)
                        .build());
        // Like IntNode, TextNode is checked only for existence. Dropping an entry like this one
        // would let the module apply even where the class is missing, and the helper would then
        // meet the gap only at run time rather than being skipped up front.
        references.put(
                "com.fasterxml.jackson.databind.node.TextNode",
                ClassRef.builder("com.fasterxml.jackson.databind.node.TextNode")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                160)
                        .addFlag(PUBLIC)
                        .build());
        // BooleanNode gets the same existence-only check as the other node types: it must be
        // public and be found under this name.
        references.put(
                "com.fasterxml.jackson.databind.node.BooleanNode",
                ClassRef.builder("com.fasterxml.jackson.databind.node.BooleanNode")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                162)
                        .addFlag(PUBLIC)
                        .build());
        // LongNode is the thirteenth and last entry. With a threshold of 24, the map would resize
        // only after more than eleven further entries, at the twenty-fifth put. That resize would
        // cost one rehash and change nothing else about the returned references.
        references.put(
                "com.fasterxml.jackson.databind.node.LongNode",
                ClassRef.builder("com.fasterxml.jackson.databind.node.LongNode")
                        .addSource(
                                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper",
                                164)
                        .addFlag(PUBLIC)
                        .build());
        // Keys are the referenced class names, and each key matches the name given to its
        // ClassRef.builder.
        return references;
    }

    @Override
    public List<String> getMuzzleHelperClassNames() {
        // The list is sized for exactly the two helper names below. A third helper would simply
        // grow it. Each name listed must also pass the prefix test in isHelperClass.
        List<String> names = new ArrayList<>(2);
        // Nested classes are named by their binary name, with a dollar sign between the outer and
        // inner class, because that is how the class loader looks them up. A dotted inner name
        // would not resolve.
        names.add(
                "com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons$LoggingCustomEventMapper");
        // The outer singletons class is listed as a helper too. The reference map records it as a
        // source of its own, including the ObjectMapper constructor, so it has to be injected
        // alongside the nested mapper.
        names.add("com.calnelor.javaagent.instrumentation.logback.LogbackCustomSingletons");
        // A new mutable list is returned on every call, so a caller that changes it does not
        // affect what later calls return.
        return names;
    }

    /**
     * No virtual fields are registered, so the builder is left unchanged and this module declares
     * no extra per-object fields for the agent to set up on any class.
     */
    @Override
    public void registerMuzzleVirtualFields(VirtualFieldMappingsBuilder builder) {

    }
}
