// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// the request manager; starts a request for a path/URL or a drawable resource.
package b.b.a;

import android.content.Context;

public class j {
    private final Context context;

    j(Context context) {
        this.context = context;
    }

    /** A request for a file path (picture or video) or an http(s) URL. */
    public c_2 v(String model) {
        return new c_2(context, model, 0);
    }

    /** A request for a drawable resource id. */
    public c_2 u(int resId) {
        return new c_2(context, null, resId);
    }
}
