/*
 * Holds the details of one VIP offer: two descriptions, a title, a picture reference, a payment
 * id, an integer price and a WxPay integer, each read and written through a plain getter and
 * setter, with no checks. Unset fields stay null or 0.
 */
package com.jalnodex.tanmushenqi.bean;

public class VipInfo {
    private String Des;
    private  String Des2;
    private String PayID;
    private String Pic;
    /**
     * Stored as given; no unit or range is enforced.
     */
    private int Price;
    private String Title;
    private int WxPay;

    public String getDes() {
        return Des;
    }

    public String getDes2() {
        return Des2;
    }

    public String getPayID() {
        return PayID;
    }

    public String getPic() {
        return Pic;
    }

    public int getPrice() {
        return Price;
    }

    public String getTitle() {
        return Title;
    }

    public int getWxPay() {
        return WxPay;
    }

    /**
     * Each parameter differs from its capitalized field only in case, so plain assignment reaches
     * the field without needing this.
     */
    public void setDes(String des) {
        Des = des;
    }

    public void setDes2(String des2) {
        Des2 = des2;
    }

    public void setPayID(String payID) {
        PayID = payID;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public void setPrice(int price) {
        Price = price;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setWxPay(int wxPay) {
        WxPay = wxPay;
    }
}
