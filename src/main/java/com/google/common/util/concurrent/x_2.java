/*
 * A future task that runs a Callable through the w helper in k and reports the outcome through the
 * o_2 state in d. run calls k at most once and then clears it. When d holds an a_2 with flag a
 * set, c tries to interrupt the thread currently running the task. Both paths null k, which drops
 * the reference to the callable.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.locks.LockSupport;

public final class x_2 extends o_2 implements
    RunnableFuture,  AbstractFuture$Trusted {

  public volatile w k;

  public x_2(Callable callable) {
    k = new w(this, callable);
  }

  @Override
  public final void c() {
    Object valueLocal = d;
    if (valueLocal instanceof a_2 && ((a_2) valueLocal).a) {
      w taskLocal = k;
      if (taskLocal != null) {
        androidx.emoji2.text.n_2 parked = w.g;
        androidx.emoji2.text.n_2 finished = w.f;
        Runnable currentRunner = (Runnable) taskLocal.get();
        // Only a Thread runner is interrupted. The q_2 blocker is swapped in by compare-and-set
        // first, so only one caller gets to interrupt.
        if (currentRunner instanceof Thread) {
          q_2 blocker = new q_2(taskLocal);
          q_2.a(blocker, Thread.currentThread());
          if (taskLocal.compareAndSet(currentRunner, blocker)) {
            try {
              ((Thread) currentRunner).interrupt();
            } finally {

              // If the runner had parked while the interrupt was going on, the value replaced by
              // finished is parked, so the runner is unparked.
              Runnable prev = (Runnable) taskLocal.getAndSet(finished);

              if (prev == parked) {
                LockSupport.unpark(((Thread) currentRunner));
              }
            }
          }
        }
      }
    }
    k = null;
  }

  @Override
  public final String i() {
    w taskLocal = k;
    if (taskLocal != null) {
      // A capacity of length plus 7 fits the six characters of "task=[" and the closing "]".
      String s = String.valueOf(taskLocal);
      return new StringBuilder(s.length() + 7).append("task=[").append(s).append("]").toString();
    }
    return super.i();
  }

  @Override
  public final boolean isCancelled() {
    return d instanceof a_2;

  }

  @Override
  public final void run() {
    w taskLocal = k;
    if (taskLocal != null) {
      taskLocal.run();
    }
    k = null;
  }

}
