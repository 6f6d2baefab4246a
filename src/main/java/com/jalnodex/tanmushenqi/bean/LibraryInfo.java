/*
 * Holds one bullet-comment record: its text, direction, speed, size, text and background colors,
 * flash flag, time, and the video, picture and thumbnail it belongs to. fastjson reads and writes
 * it through the accessors. Each @JSONField name fixes the JSON key, so the Java names can change
 * without changing the JSON, but the keys cannot. bgType is the one field kept out of the JSON
 * that fastjson writes.
 */
package com.jalnodex.tanmushenqi.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Every key is capitalized, including the spelling "VedioID" and "LocalVedio". A payload such as
 * {"Word":"hi","Time":3} fills word with "hi" and time with 3, and leaves every other number at 0
 * and every other string null.
 */
public class LibraryInfo {
    /**
     * 弹幕方向
     */
    @JSONField(name = "Direction")
    private int direction;

    /**
     * 弹幕速度
     */
    @JSONField(name = "Speed")
    private int speed;

    /**
     * 弹幕文字大小
     */
    @JSONField(name = "Size")
    private int size;

    /**
     * 弹幕颜色代码，如#FFFFFF
     */
    @JSONField(name = "Color")
    private String color;

    /**
     * 兼容款以前颜色
     */
    @JSONField(name = "ColorOld")
    private String colorOld;

    /**
     * 滚动弹幕是否闪动
     */
    @JSONField(name = "IsFlash")
    private int isFlash;

    /**
     * 背景颜色，如#FFFFFF
     */
    @JSONField(name = "BgColor")
    private String bgColor;


    /**
     * 视频序号ID
     */
    @JSONField(name = "VedioID")
    private int vedioID;

    /**
     * 视频URL
     */
    @JSONField(name = "DownloadUrl")
    private String downloadUrl;

    /**
     * 本地图片地址
     */
    @JSONField(name = "LocalPic")
    private String localPic;

    /**
     * 本地视频地址
     */
    @JSONField(name = "LocalVedio")
    private String localVedio;

    /**
     * 本地视频缩略图
     */
    @JSONField(name = "LocalThumbnail")
    private String localThumbnail;

    /**
     * 弹幕文字
     */
    @JSONField(name = "Word")
    private String word;

    /**
     * 时间(秒)
     */
    @JSONField(name = "Time")

    private long time;

    /**
     * 背景类型
     */
    @JSONField(serialize = false)
    private int bgType;

    public String getBgColor() {
        return bgColor;
    }

    /**
     * serialize=false keeps bgType out of fastjson's output. An object written to JSON and read
     * back therefore returns with bgType 0 unless it is set again.
     */
    public int getBgType() {
        return bgType;
    }

    public String getColor() {
        return color;
    }

    /**
     * Stored separately from color. Nothing here keeps the two in step or derives one from the
     * other.
     */
    public String getColorOld() {
        return colorOld;
    }

    public int getDirection() {
        return direction;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * An int rather than a boolean. The getter name alone would suggest the key "isFlash", so the
     * field annotation is what makes it "IsFlash".
     */
    public int getIsFlash() {
        return isFlash;
    }

    public String getLocalPic() {
        return localPic;
    }

    public String getLocalThumbnail() {
        return localThumbnail;
    }

    public String getLocalVedio() {
        return localVedio;
    }

    public int getSize() {
        return size;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * A long, so large second counts fit without overflow.
     */
    public long getTime() {
        return time;
    }

    public int getVedioID() {
        return vedioID;
    }

    public String getWord() {
        return word;
    }

    /**
     * Stores the string as given. The "#FFFFFF" format from the field comment is not checked.
     */
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgType(int bgType) {
        this.bgType = bgType;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColorOld(String colorOld) {
        this.colorOld = colorOld;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setIsFlash(int isFlash) {
        this.isFlash = isFlash;
    }

    public void setLocalPic(String localPic) {
        this.localPic = localPic;
    }

    public void setLocalThumbnail(String localThumbnail) {
        this.localThumbnail = localThumbnail;
    }

    public void setLocalVedio(String localVedio) {
        this.localVedio = localVedio;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVedioID(int vedioID) {
        this.vedioID = vedioID;
    }

    public void setWord(String word) {
        this.word = word;
    }

    /**
     * Unlike the JSON output, this text includes bgType. String fields are printed in single
     * quotes, and a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "LibraryInfo{" +
                "direction=" + direction +
                ", speed=" + speed +
                ", size=" + size +
                ", color='" + color + '\'' +
                ", colorOld='" + colorOld + '\'' +
                ", isFlash=" + isFlash +
                ", bgColor='" + bgColor + '\'' +
                ", vedioID=" + vedioID +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", localPic='" + localPic + '\'' +
                ", localVedio='" + localVedio + '\'' +
                ", localThumbnail='" + localThumbnail + '\'' +
                ", word='" + word + '\'' +
                ", time=" + time +
                ", bgType=" + bgType +
                '}';
    }
}
