/*
 * Holds one card package row: its packageId, an accNum, the EPID and EPName of a unit and an
 * isSelf value, all as strings. CardPackageDao stores it in the CARD_PACKAGE table with packageId
 * as the primary key.
 */
package com.lanmenix.entity;

public class CardPackage {
    private String packageId;
    private String accNum;
    private String EPID;
    private String EPName;
    /**
     * Kept as a string like the other fields; this class puts no limit on its values.
     */
    private String isSelf;

    public CardPackage() {
    }

    public CardPackage(String packageId, String accNum, String EPID, String EPName, String isSelf) {
        this.packageId = packageId;
        this.accNum = accNum;
        this.EPID = EPID;
        this.EPName = EPName;
        this.isSelf = isSelf;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public String getEPID() {
        return EPID;
    }

    public void setEPID(String EPID) {
        this.EPID = EPID;
    }

    public String getEPName() {
        return EPName;
    }

    public void setEPName(String EPName) {
        this.EPName = EPName;
    }

    public String getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(String isSelf) {
        this.isSelf = isSelf;
    }
}
