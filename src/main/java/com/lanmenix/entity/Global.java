package com.lanmenix.entity;

public class Global {
    private String globalKey;
    private String globalValue;

    public Global() {
    }

    public Global(String globalKey, String globalValue) {
        this.globalKey = globalKey;
        this.globalValue = globalValue;
    }

    public String getGlobalKey() {
        return globalKey;
    }

    public void setGlobalKey(String globalKey) {
        this.globalKey = globalKey;
    }

    public String getGlobalValue() {
        return globalValue;
    }

    public void setGlobalValue(String globalValue) {
        this.globalValue = globalValue;
    }
}
