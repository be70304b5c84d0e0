/*
 * Lets context propagation write header keys and values into a plain string map, and ignores a
 * null carrier.
 */
package com.calnelor.javaagent.instrumentation;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Map;

import javax.annotation.Nullable;

public class MapSetter implements TextMapSetter<Map<String,String>> {
    @Override
    public void set(@Nullable Map<String, String> carrier, String key, String value) {
        if (carrier == null) {
            return;
        }
        // A repeated key replaces the earlier value.
        carrier.put(key, value);
    }
}
