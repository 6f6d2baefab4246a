// Stand-in for the obfuscated HTTP library the app calls, written for this project: the entry
// point that builds requests for a URL.
package b.d.a;

import b.d.a.k.c.d;

public class a_2 {

    /** A POST request to url; its params are sent form-encoded. */
    public static d<String, ?> m(String url) {
        return new d<String, d>("POST", url);
    }

    /** A GET request for url (the download code takes its address). */
    public static d<String, ?> b(String url) {
        return new d<String, d>("GET", url);
    }
}
