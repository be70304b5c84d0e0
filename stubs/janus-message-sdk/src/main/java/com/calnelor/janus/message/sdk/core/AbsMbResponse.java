// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

/** The message server's answer: the HTTP response and the Result read from its body. */
public abstract class AbsMbResponse<T> {
    protected final HttpResp httpResp;
    protected Result<T> result;

    protected AbsMbResponse(HttpResp httpResp) {
        this.httpResp = httpResp;
    }

    public Result<T> getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result != null && result.getCode() == Result.ResultCode.SUCCESS;
    }
}
