// Stand-in for RxJava 1's rx.functions.Action1 under its mangled name g.c.b_2, kept for the billing state (com.c.a.c_2 implements it): call(t) hands on to a(t).
package g.c;

import rx.functions.Action1;

public interface b_2<T> extends Action1<T> {
    void a(T t);

    default void call(T t) { a(t); }
}
