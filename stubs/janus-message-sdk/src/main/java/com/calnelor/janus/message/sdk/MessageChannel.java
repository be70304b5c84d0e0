// Stand-in for the Janus message SDK's client, which can't be had here: only what this project
// calls. An in-memory broker shared within the JVM stands in for the message server.
package com.calnelor.janus.message.sdk;

import com.calnelor.janus.message.sdk.core.HttpResp;
import com.calnelor.janus.message.sdk.core.Result;
import com.calnelor.janus.message.sdk.request.PubRequest;
import com.calnelor.janus.message.sdk.response.PubResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;

/** Publishes to and subscribes from the message server's topics. */
public class MessageChannel {
    private static final Map<String, Queue<ResponseMessage>> TOPICS = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public PubResponse publish(PubRequest request) {
        if (StringUtils.isEmpty(request.getTopic())) {
            return new PubResponse(answer(Result.fail("topic is empty")));
        }
        Queue<ResponseMessage> queue = TOPICS.computeIfAbsent(request.getTopic(), t -> new ConcurrentLinkedQueue<>());
        for (RequestMessage message : request.getMessages()) {
            queue.add(new ResponseMessage(message.getBody(), new HashMap<>(message.getHeaders())));
        }
        return new PubResponse(answer(Result.success(null)));
    }

    public SubResponse subscribe(String topic) {
        if (StringUtils.isEmpty(topic)) {
            return new SubResponse(answer(Result.fail("topic is empty")));
        }
        List<ResponseMessage> messages = new ArrayList<>();
        Queue<ResponseMessage> queue = TOPICS.get(topic);
        ResponseMessage message;
        while (queue != null && (message = queue.poll()) != null) {
            messages.add(message);
        }
        return new SubResponse(answer(Result.success(messages)));
    }

    private HttpResp answer(Result<?> result) {
        try {
            return new HttpResp(objectMapper.writeValueAsString(result));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
