// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.request;

import com.calnelor.janus.message.sdk.RequestMessage;
import com.calnelor.janus.message.sdk.core.AbsMbRequest;

import java.util.List;

/** Publishes messages to one topic. */
public class PubRequest extends AbsMbRequest {
    private final List<RequestMessage> messages;

    public PubRequest(String topic, List<RequestMessage> messages) {
        super(topic);
        this.messages = messages;
    }

    public List<RequestMessage> getMessages() {
        return messages;
    }
}
