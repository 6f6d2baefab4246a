/*
 * Billing stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi), written for this
 * project. WeChat is not installed on this host: the handle it returns says so, and registering
 * or sending a request fails, so no payment is ever made.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public final class WXAPIFactory {

    // The billing answer: WeChat is not installed. Nothing outside tests changes it.
    private static boolean wxAppInstalled = false;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return wxAppInstalled;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return wxAppInstalled;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }
        };
    }
}
