// Stand-in for RxJava 1's rx.functions.Action0 under its mangled name g.c.a_2: call() hands on to a().
package g.c;

import rx.functions.Action0;

public interface a_2 extends Action0 {
    void a();

    default void call() { a(); }
}
