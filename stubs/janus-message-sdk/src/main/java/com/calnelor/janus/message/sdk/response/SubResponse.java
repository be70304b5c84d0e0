// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.response;

import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.core.AbsMbResponse;
import com.calnelor.janus.message.sdk.core.HttpResp;
import com.calnelor.janus.message.sdk.core.Result;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

/** The answer to a subscribe: the messages that were waiting on the topic. */
public class SubResponse extends AbsMbResponse<List<ResponseMessage>> {

    public SubResponse(HttpResp httpResp) {
        try {
            this.result = new ObjectMapper().readValue(httpResp.getBody(),
                    new TypeReference<Result<List<ResponseMessage>>>() {
                    });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public List<ResponseMessage> getMessages() {
        if (result == null || result.getData() == null) {
            return Collections.emptyList();
        }
        return result.getData();
    }
}
