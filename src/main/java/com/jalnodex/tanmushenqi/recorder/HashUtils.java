package com.jalnodex.tanmushenqi.recorder;

import com.jalnodex.tanmushenqi.pay.DigestUtil;

import java.nio.charset.StandardCharsets;

public class HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text, 32 characters; the same text always gives the
     * same name.
     */
    public static String hash(String text) {
        return DigestUtil.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
