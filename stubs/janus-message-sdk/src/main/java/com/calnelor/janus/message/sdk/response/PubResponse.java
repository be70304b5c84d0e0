// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.response;

import com.calnelor.janus.message.sdk.core.AbsMbResponse;
import com.calnelor.janus.message.sdk.core.HttpResp;
import com.calnelor.janus.message.sdk.core.Result;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The answer to a publish. */
public class PubResponse extends AbsMbResponse<Void> {

    public PubResponse(HttpResp httpResp) {
        try {
            this.result = new ObjectMapper().readValue(httpResp.getBody(), new TypeReference<Result<Void>>() {
            });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}
