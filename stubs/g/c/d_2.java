// Stand-in for RxJava 1's rx.functions.Func1 under its mangled name g.c.d_2, kept for Switchboard.kt (not converted here) and g.d_2.e(): call(t) hands on to a(t).
package g.c;

import rx.functions.Func1;

public interface d_2<T, R> extends Func1<T, R> {
    R a(T t);

    default R call(T t) { return a(t); }
}
