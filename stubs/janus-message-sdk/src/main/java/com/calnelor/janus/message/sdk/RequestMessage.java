// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/** One message to publish: a body and its headers. */
public class RequestMessage {
    private final String body;
    private final Map<String, String> headers = new HashMap<>();

    public RequestMessage(String body, Map<String, String> headers) {
        this.body = body;
        if (!MapUtils.isEmpty(headers)) {
            this.headers.putAll(headers);
        }
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
