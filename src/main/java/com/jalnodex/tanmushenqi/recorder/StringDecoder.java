package com.jalnodex.tanmushenqi.recorder;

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
        return HashUtils.hash(joined.toString());
    }
}
