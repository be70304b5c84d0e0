// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

/** A request to the message server, addressed to one topic. */
public abstract class AbsMbRequest {
    private final String topic;

    protected AbsMbRequest(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}
