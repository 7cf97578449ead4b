/*
 * A settable future over the h base. l completes it with a value, and m makes it follow another
 * ListenableFuture. Both write field d by compare-and-set from null, so only the first completion
 * wins, and o_2.e then runs the completion work.
 */
package com.google.common.util.concurrent;

public final class v_2 extends h {

  public final boolean l(Object v) {
    // A null value becomes the sentinel o_2.j, because the swap expects d to be null only while
    // unset.
    if (v == null) {
      v = o_2.j;
    }

    if (o_2.i.h(this, null, v)) {
      o_2.e(this);
      return true;
    }
    return false;
  }

  public final boolean m(ListenableFuture future) {
    if (null == future) {
      throw new NullPointerException();
    }

    Object val = d;

    if (null == val) {
      if (future.isDone()) {
        Object result = o_2.h(future);
        if (o_2.i.h(this, null, result)) {
          o_2.e(this);
          return true;
        }
        return false;
      }

      // While the other future is pending, d holds this f_2 listener. If registering it throws, d
      // is swapped from the listener to a c_2 failure.
      f_2 listener =
        new f_2(this, future);
      if (o_2.i.h(this, null, listener)) {
        try {
          future.addListener(listener, p_2.INSTANCE);
        } catch (Throwable t) {
          c_2 failure;
          try {
            failure = new c_2(t);
          } catch (Throwable creationError) {
            failure = c_2.b;
          }
          o_2.i.h(this, listener, failure);
        }
        return true;
      }
      val = d;
    }

    // If this future was already cancelled, the cancellation and its a flag are passed on to the
    // given future.
    if (val instanceof a_2) {
      future.cancel(((a_2) val).a);
    }
    return false;
  }
}
