// Stand-in for the obfuscated download library the app calls, written for this project: the
// listener of a download task. Its callbacks come on the main thread.
package b.d.b.c;

import java.io.File;

import b.d.a.j.d;

public abstract class a_2 {

    public final Object tag;

    public a_2(Object tag) {
        this.tag = tag;
    }

    /** The download started. */
    public abstract void a(d progress);

    /** More bytes arrived. */
    public abstract void d(d progress);

    /** The download finished into file. */
    public abstract void b(File file, d progress);

    /** The download failed; the partial file is gone. */
    public abstract void c(d progress);
}
