// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// a drawable request (options, then into an ImageView or on as a bitmap request).
package b.b.a;

import android.content.Context;
import android.widget.ImageView;

public class c_2 {
    private final Context context;
    private final String model;
    private final int resId;
    private boolean centerCrop;
    private int placeholderRes;

    c_2(Context context, String model, int resId) {
        this.context = context;
        this.model = model;
        this.resId = resId;
    }

    /** Centre-crop scaling in the ImageView. */
    public c_2 A() {
        centerCrop = true;
        return this;
    }

    /** No fade-in animation: results are always set at once, so nothing to change. */
    public c_2 B() {
        return this;
    }

    /** Placeholder drawable, shown while loading and kept when the load fails. */
    public c_2 F(int res) {
        placeholderRes = res;
        return this;
    }

    /** The same request as a bitmap request. */
    public a_2 K() {
        a_2 request = new a_2(context, model, resId, placeholderRes);
        if (centerCrop) {
            request.z();
        }
        return request;
    }

    /** Loads into the view. */
    public void l(ImageView view) {
        K().l(view);
    }
}
