/*
 * Billing stand-in for the WeChat SDK's API handle (com.tencent.mm.sdk.openapi), written for this
 * project: the calls the app makes to reach the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(PayReq req);

    boolean isWXAppInstalled();
}
