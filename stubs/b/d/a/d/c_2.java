// Stand-in for the obfuscated HTTP library the app calls, written for this project: the callback
// for a request with a String body. Order: d(request) before sending, then c(response) on success
// or b(response) on failure, then onFinish(), all on the main thread.
package b.d.a.d;

import b.d.a.j.e;
import b.d.a.k.c.d;

public abstract class c_2 {

    /** Called before the request is sent. */
    public void d(d<String, ? extends d> request) {
    }

    /** Called with the answer of a request that succeeded (2xx). */
    public abstract void c(e<String> response);

    /** Called when the request failed (no connection, timeout, non-2xx); the body is "". */
    public void b(e<String> response) {
    }

    /** Called last, after c or b. */
    public void onFinish() {
    }
}
