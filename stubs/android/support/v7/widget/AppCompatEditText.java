/*
 * Stand-in for the Android support library's AppCompatEditText (com.android.support:appcompat-v7),
 * written for this project because that library is served only as AARs that need their own
 * resources. A plain framework EditText with the constructors the app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
