package com.lanmenix.entity;

public class UserData {
    private String dataId;
    private String value;

    public UserData() {
    }

    public UserData(String dataId, String value) {
        this.dataId = dataId;
        this.value = value;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
