/*
 * Stand-in for the Android support library's AppCompatActivity (com.android.support:appcompat-v7),
 * written for this project because that library is served only as AARs that need their own
 * resources. The app uses nothing beyond android.app.Activity, so this is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
