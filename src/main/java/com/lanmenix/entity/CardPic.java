package com.lanmenix.entity;

public class CardPic {
    private String picId;
    private String pic;
    private String picVersion;

    public CardPic() {
    }

    public CardPic(String picId, String pic, String picVersion) {
        this.picId = picId;
        this.pic = pic;
        this.picVersion = picVersion;
    }

    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPicVersion() {
        return picVersion;
    }

    public void setPicVersion(String picVersion) {
        this.picVersion = picVersion;
    }
}
