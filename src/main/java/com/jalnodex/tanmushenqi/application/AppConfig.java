package com.jalnodex.tanmushenqi.application;

/**
 * App-wide state: the VIP flag and the folders the library and the video downloads use.
 */
public class AppConfig {

    /**
     * Mirrors the "is_vip" preference; refreshed from the server at start.
     */
    public static boolean isVip = false;

    /**
     * Saved library setups, one folder each; set by MyApplication, ends with "/".
     */
    public static String libraryDir;

    /**
     * Downloaded background videos; set by MyApplication, ends with "/".
     */
    public static String videoDir;

    /**
     * Name of the info file inside each library folder.
     */
    public static String infoFileName = "info.json";
}
