package com.jalnodex.tanmushenqi.recorder;

import java.security.MessageDigest;

/**
 * Builds the request token: the lower-case MD5 hex of the parts joined as they are, with no
 * separator (a null part counts as "null"). E.g. parts "1700000000000" and the device id give
 * md5("1700000000000" + id).
 */
public class StringDecoder {

    public static String decodeParts(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always there.
            throw new IllegalStateException(e);
        }
    }
}
