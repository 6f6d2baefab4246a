// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// the entry point that hands out a request manager for a context.
package b.b.a;

import android.content.Context;

public class g {

    /** Request manager for a context (the app passes a Context). */
    public static j u(Context context) {
        return new j(context);
    }

    /** Request manager for an activity (the app passes an Activity or its Context). */
    public static j t(Context context) {
        return new j(context);
    }
}
