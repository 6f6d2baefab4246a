// Stand-in for the obfuscated HTTP library the app calls, written for this project: the progress
// of a download.
package b.d.a.j;

public class d {

    /** Share of the file received, 0..1. */
    public float fraction;
}
