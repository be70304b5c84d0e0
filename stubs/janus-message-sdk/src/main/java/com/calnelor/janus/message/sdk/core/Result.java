// Stand-in for the Janus message SDK, which can't be had here: only what this project calls.
package com.calnelor.janus.message.sdk.core;

import org.apache.commons.lang3.StringUtils;

/** The JSON body of every answer from the message server. */
public class Result<T> {
    private ResultCode code;
    private String message;
    private T data;

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.code = ResultCode.SUCCESS;
        result.message = ResultCode.SUCCESS.getMessage();
        result.data = data;
        return result;
    }

    public static <T> Result<T> fail(String message) {
        Result<T> result = new Result<>();
        result.code = ResultCode.FAIL;
        result.message = StringUtils.isEmpty(message) ? ResultCode.FAIL.getMessage() : message;
        return result;
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public enum ResultCode {
        SUCCESS("success"),
        FAIL("fail");

        private final String message;

        ResultCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
