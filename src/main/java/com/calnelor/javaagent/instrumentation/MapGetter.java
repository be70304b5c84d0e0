/*
 * Reads propagation headers out of a plain string map for OpenTelemetry extraction, treating a
 * null map as one with no entries.
 */
package com.calnelor.javaagent.instrumentation;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public class MapGetter implements TextMapGetter<Map<String,String>> {
    @Override
    public Iterable<String> keys(Map<String, String> carrier) {
        // A null carrier has no keys, so extracting from a missing map finds nothing.
        if (carrier == null) {
            return Collections.emptyList();
        }
        return carrier.keySet();
    }

    @Override
    @Nullable
    public String get(@Nullable Map<String, String> carrier, String key) {
        // A missing carrier answers null for every key, which extraction reads as no header
        // present.
        if (carrier == null) {
            return null;
        }
        return carrier.get(key);
    }
}
