/*
 * Applies advice to the one-argument public publish and subscribe methods of MessageChannel. The
 * publish advice starts a span on entry, keeps it current for the call and ends it on exit with
 * the call's response or exception. The context and scope pass from entry to exit through advice
 * locals. The subscribe advice runs only after the call and hands the returned messages to
 * MessageChannelSingleton.
 */
package com.calnelor.javaagent.instrumentation.messagechannel;

import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;

import io.opentelemetry.javaagent.bootstrap.Java8BytecodeBridge;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Traces the Janus message client: a span around each publish, and one for each message that
 * subscribe returns.
 */
public class MessageChannelInstrumentation implements TypeInstrumentation {

    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return named("com.calnelor.janus.message.sdk.MessageChannel");
    }

    @Override
    public void transform(TypeTransformer transformer) {
        transformer.applyAdviceToMethod(
                isMethod().and(isPublic()).and(named("publish")).and(takesArguments(1)),
                MessageChannelInstrumentation.class.getName() + "$PublishAdvice");
        transformer.applyAdviceToMethod(
                isMethod().and(isPublic()).and(named("subscribe")).and(takesArguments(1)),
                MessageChannelInstrumentation.class.getName() + "$SubscribeAdvice");
    }

    @SuppressWarnings("unused")
    public static class PublishAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.Argument(0) PubRequest request,
                @Advice.Local("otelContext") Context context,
                @Advice.Local("otelScope") Scope scope) {
            context = MessageChannelSingleton.startPublish(Java8BytecodeBridge.currentContext(), request);
            // Making the context current lets logging and other traced calls inside publish see
            // the publish span as their parent.
            scope = context.makeCurrent();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Return PubResponse response,
                @Advice.Thrown Throwable throwable,
                @Advice.Local("otelContext") Context context,
                @Advice.Local("otelScope") Scope scope) {
            // scope stays null when the enter advice failed, since its errors are suppressed; then
            // there is no span to end.
            if (scope == null) {
                return;
            }
            // The scope is closed first so that the caller's context is current again before the
            // span ends; a scope must close on the thread that opened it.
            scope.close();
            MessageChannelSingleton.endPublish(context, response, throwable);
        }
    }

    @SuppressWarnings("unused")
    public static class SubscribeAdvice {

        /**
         * Without onThrowable this exit runs only when subscribe returns normally, so a failed
         * subscribe records no receive spans; the spans are made only after the messages arrive.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(
                @Advice.Argument(0) String topic,
                @Advice.Return SubResponse response) {
            MessageChannelSingleton.receive(topic, response);
        }
    }
}
