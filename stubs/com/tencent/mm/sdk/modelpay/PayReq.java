/*
 * Billing stand-in for the WeChat SDK's payment request (com.tencent.mm.sdk.modelpay), written for
 * this project: the fields the app fills in before handing it to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
