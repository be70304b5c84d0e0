// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

/** An HTTP response from the message server: its JSON body. */
public class HttpResp {
    private final String body;

    public HttpResp(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
