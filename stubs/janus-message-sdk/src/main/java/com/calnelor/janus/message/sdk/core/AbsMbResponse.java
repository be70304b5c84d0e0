// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

/** The message server's answer: the Result read from the HTTP response's body. */
public abstract class AbsMbResponse<T> {
    protected Result<T> result;

    public Result<T> getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result != null && result.getCode() == Result.ResultCode.SUCCESS;
    }
}
