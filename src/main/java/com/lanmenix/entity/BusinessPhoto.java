/*
 * Holds one business photo record: the businessId, the photo string and a photoVersion string
 * stored alongside it. BusinessPhotoDao maps it to the BUSINESS_PHOTO table keyed by businessId,
 * so there is at most one row per business.
 */
package com.lanmenix.entity;

public class BusinessPhoto {
    private String businessId;
    private String photo;
    private String photoVersion;

    public BusinessPhoto() {
    }

    public BusinessPhoto(String businessId, String photo, String photoVersion) {
        this.businessId = businessId;
        this.photo = photo;
        this.photoVersion = photoVersion;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhotoVersion() {
        return photoVersion;
    }

    public void setPhotoVersion(String photoVersion) {
        this.photoVersion = photoVersion;
    }
}
