package com.jalnodex.tanmushenqi.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id sent as "imei": 32 random hex digits, made on the first init and kept in
 * preferences, so it stays the same until the app's data is cleared.
 */
public class OpenUdid {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String KEY_ID = "openudid";

    private static String openUdid;

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).commit();
        }
        openUdid = id;
    }

    /** The id, or null before init. */
    public static String getOpenUdid() {
        return openUdid;
    }
}
