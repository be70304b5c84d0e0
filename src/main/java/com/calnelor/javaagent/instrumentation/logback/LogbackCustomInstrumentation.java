/*
 * Hooks Logback's Logger so that every event passed to callAppenders is also sent to the
 * OpenTelemetry logs bridge as a log record, through the mapper in LogbackCustomSingletons. The
 * enter advice emits the record and raises a per-thread call depth, and the exit advice lowers it
 * again. The two share the depth through an advice local.
 */
package com.calnelor.javaagent.instrumentation.logback;

import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import ch.qos.logback.classic.spi.ILoggingEvent;
import io.opentelemetry.javaagent.bootstrap.CallDepth;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.logs.LoggerProvider;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

public class LogbackCustomInstrumentation implements TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("ch.qos.logback.classic.Logger");
    }

    @Override
    public void transform(TypeTransformer transformer) {
        transformer.applyAdviceToMethod(
                isMethod().and(isPublic()).and(named("callAppenders")).and(takesArguments(1)),
                LogbackCustomInstrumentation.class.getName() + "$CallAppendersAdvice");
    }

    @SuppressWarnings("unused")
    public static class CallAppendersAdvice {

        /**
         * suppress keeps any failure of the mapping or the bridge inside the advice, so the
         * application's logging call still completes.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void methodEnter(
                @Advice.Argument(0) ILoggingEvent event,
                @Advice.Local("otelCallDepth") CallDepth callDepth) {
            // Logging from inside an appender, or from the emit itself, is not emitted again.
            callDepth = CallDepth.forClass(LoggerProvider.class);
            if (callDepth.getAndIncrement() == 0) {
                LogbackCustomSingletons.mapper().emit(GlobalOpenTelemetry.get().getLogsBridge(), event);
            }
        }

        /**
         * onThrowable makes the decrement run even when an appender throws; without it the depth
         * would stay above zero on that thread, and its later events would never be emitted.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void methodExit(@Advice.Local("otelCallDepth") CallDepth callDepth) {
            callDepth.decrementAndGet();
        }
    }
}
