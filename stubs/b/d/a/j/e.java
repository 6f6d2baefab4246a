// Stand-in for the obfuscated HTTP library the app calls, written for this project: a response,
// its body and HTTP status code (-1 when no answer came).
package b.d.a.j;

public class e<T> {

    private final T body;
    private final int code;

    public e(T body, int code) {
        this.body = body;
        this.code = code;
    }

    /** The body. */
    public T a() {
        return body;
    }

    /** The HTTP status code. */
    public int b() {
        return code;
    }
}
