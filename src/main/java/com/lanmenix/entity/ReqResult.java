package com.lanmenix.entity;

public class ReqResult {
    private String requestId;
    private String result;

    public ReqResult() {
    }

    public ReqResult(String requestId, String result) {
        this.requestId = requestId;
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
