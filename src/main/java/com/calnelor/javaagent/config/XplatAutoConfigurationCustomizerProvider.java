/*
 * Plugs two hooks into OpenTelemetry SDK autoconfiguration through customize. One hook tags the
 * resource with a deployment environment. The other makes every ended span go to
 * LoggingLikeExporter.
 */
package com.calnelor.javaagent.config;

import com.calnelor.javaagent.lib.LoggingLikeExporter;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.semconv.resource.attributes.ResourceAttributes;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.Optional;

public class XplatAutoConfigurationCustomizerProvider implements AutoConfigurationCustomizerProvider {

    @Override
    public void customize(AutoConfigurationCustomizer autoConfiguration) {
        autoConfiguration
                .addTracerProviderCustomizer(this::configureSdkTracerProvider)
                .addResourceCustomizer(this::configureResourceProvider)
        ;
    }

    private Resource configureResourceProvider(Resource resource, ConfigProperties config) {
        final String envConfig = config.getString("otel.deployment.env");
        // When otel.deployment.env is unset, getString yields null, so the environment falls back
        // to "dev".
        final String env = Optional.ofNullable(envConfig).orElse("dev");
        // Attributes of the resource passed to merge take precedence, so this value replaces any
        // deployment environment already on the resource.
        return resource.merge(Resource.create(
                Attributes.of(ResourceAttributes.DEPLOYMENT_ENVIRONMENT, env)
        ));
    }

    private SdkTracerProviderBuilder configureSdkTracerProvider(
            SdkTracerProviderBuilder tracerProvider,
            ConfigProperties config) {

        // SimpleSpanProcessor hands each span to the exporter as soon as it ends, one at a time,
        // with no batching.
        return tracerProvider.addSpanProcessor(SimpleSpanProcessor.create(LoggingLikeExporter.create()));
    }

}
