// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// the transition passed along with a result (the stand-in always passes null).
package b.b.a.q.g;

public interface c_2<R> {
}
