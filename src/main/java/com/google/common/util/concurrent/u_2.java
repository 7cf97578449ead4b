/*
 * Wraps a ScheduledExecutorService so that every schedule call returns an s_2 pairing a wrapper
 * task with the future the delegate gives back. One-shot callbacks are wrapped in x_2, and
 * repeating ones in t_2. The delegate only ever runs the wrapper, never the raw callback. The
 * superclass r_2 gets the same delegate.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Listening executor service decorator for ScheduledExecutorService implementations. */
public final class u_2 extends r_2 implements ListeningScheduledExecutorService {
  /**
   * The same instance passed to super, kept with its scheduled type so the schedule methods can
   * reach it.
   */
  public final ScheduledExecutorService e;

  public u_2(ScheduledExecutorService delegate) {
    super(delegate);
    this.e = delegate;
  }

  @Override
  public s_2 schedule(Callable callback, long delay, TimeUnit unit) {
    x_2 task = new x_2(callback);
    return new s_2(task, e.schedule(task, delay, unit));
  }

  @Override
  public s_2 schedule(Runnable callback, long delay, TimeUnit unit) {
    // Executors.callable with a null result makes the task complete with null once the runnable
    // finishes.
    x_2 task =
        new x_2(Executors.callable(callback, null));
    return new s_2(task, e.schedule(task, delay, unit));
  }

  @Override
  public s_2 scheduleAtFixedRate(
      Runnable initialCallback, long initialDelay, long delay, TimeUnit unit) {
    // The same t_2 goes to the delegate and to s_2, so the returned handle observes the task that
    // actually runs.
    t_2 task = new t_2(initialCallback);
    return new s_2(
        task, e.scheduleAtFixedRate(task, initialDelay, delay, unit));
  }

  @Override
  public s_2 scheduleWithFixedDelay(
      Runnable initialCallback, long initialDelay, long delay, TimeUnit unit) {
    t_2 task = new t_2(initialCallback);
    return new s_2(
        task, e.scheduleWithFixedDelay(task, initialDelay, delay, unit));
  }
}
