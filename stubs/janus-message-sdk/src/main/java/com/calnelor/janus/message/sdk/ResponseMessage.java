// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk;

import java.util.HashMap;
import java.util.Map;

/** One received message: the body and headers it was published with. */
public class ResponseMessage {
    private String body;
    private Map<String, String> headers = new HashMap<>();

    public ResponseMessage() {
    }

    public ResponseMessage(String body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
