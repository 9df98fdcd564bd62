package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Sends events to listeners, each on its own executor. Listeners added later do not get earlier
 * events; the first event is also kept in a future.
 */
public final class EventStream<T> {

  private final CopyOnWriteArrayList<Subscription<T>> subscriptions = new CopyOnWriteArrayList<>();
  private final SettableFuture<T> firstEventFuture = SettableFuture.create();

  private EventStream() {
  }

  public static <T> EventStream<T> create() {
    return new EventStream<>();
  }

  public final void sendEvent(final T event) {
    // Only the first event completes the future; later calls to set return false.
    firstEventFuture.set(event);
    // Iterates a snapshot, so a listener added during this call does not get this event. A
    // listener added twice gets it twice.
    for (final Subscription<T> subscription : subscriptions) {
      // Each listener runs on its own executor, so events on different executors can arrive in any
      // order.
      subscription.executor.execute(new Runnable() {
        @Override
        public void run() {
          subscription.listener.onEvent(event);
        }
      });
    }
  }

  public final void addListener(EventListener<T> listener, Executor executor) {
    subscriptions.add(new Subscription<>(listener, executor));
  }

  /**
   * Completes with the first event sent, also for callers that come after it.
   */
  public final SettableFuture<T> getFirstEventFuture() {
    return firstEventFuture;
  }

  /**
   * Receives the events of a stream.
   */
  public interface EventListener<T> {
    void onEvent(T event);
  }

  private static final class Subscription<T> {
    final EventListener<T> listener;
    final Executor executor;

    Subscription(EventListener<T> listener, Executor executor) {
      this.listener = listener;
      this.executor = executor;
    }
  }
}
