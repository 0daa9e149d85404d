/*
 * Holds one stored advice picture: the newsNum it belongs to, the picture string and its picId.
 * AdvicePicDao maps these three fields to the ADVICE_PIC table, with picId as the primary key.
 */
package com.lanmenix.entity;

public class AdvicePic {
    private String newsNum;
    private String pic;
    private String picId;

    public AdvicePic() {
    }

    public AdvicePic(String newsNum, String pic, String picId) {
        this.newsNum = newsNum;
        this.pic = pic;
        this.picId = picId;
    }

    public String getNewsNum() {
        return newsNum;
    }

    public void setNewsNum(String newsNum) {
        this.newsNum = newsNum;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }
}
