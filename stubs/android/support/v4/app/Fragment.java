/*
 * Stand-in for the Android support library's Fragment (com.android.support:support-fragment),
 * written for this project because that library is served only as AARs. Nothing in the app uses
 * it; Glide's overloads name this type, so the class has to exist.
 */
package android.support.v4.app;

public class Fragment {
}
