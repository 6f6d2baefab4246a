// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// a target receiving a loaded resource, or the failure, on the main thread.
package b.b.a.q.h;

import android.graphics.drawable.Drawable;
import android.util.Log;

public abstract class g<Z> {

    /** The load failed; errorDrawable is the request's error drawable or null. */
    public void e(Exception e, Drawable errorDrawable) {
        Log.w("ImageLoader", "load failed", e);
    }

    /** The load succeeded; transition is always null here. */
    public abstract void b(Z resource, b.b.a.q.g.c_2<? super Z> transition);
}
