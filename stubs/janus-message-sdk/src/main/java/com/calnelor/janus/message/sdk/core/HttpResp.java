// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

/** An HTTP response from the message server: its status and its JSON body. */
public class HttpResp {
    private final int status;
    private final String body;

    public HttpResp(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
