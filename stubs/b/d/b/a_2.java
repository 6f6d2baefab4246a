// Stand-in for the obfuscated download library the app calls, written for this project: the
// manager that hands out download tasks by tag.
package b.d.b;

import java.util.HashMap;
import java.util.Map;

import b.d.a.k.c.d;
import b.d.b.c.b_2;

public class a_2 {

    /** Tasks kept by their tag (b_2.n() puts a task here). */
    public static final Map<String, b_2> tasks = new HashMap<String, b_2>();

    /** The kept task for tag, or a new one that downloads request's URL. */
    public static synchronized b_2 f(String tag, d<?, ?> request) {
        b_2 task = tasks.get(tag);
        return task != null ? task : new b_2(tag, request.url);
    }
}
