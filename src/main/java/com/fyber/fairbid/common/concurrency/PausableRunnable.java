package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs execute at once, or while the signal is paused, retries on the scheduler every 100 ms.
 */
public abstract class PausableRunnable implements Runnable {
    private final PauseSignal pauseSignal;
    private final ScheduledExecutorService scheduler;

    public PausableRunnable(PauseSignal pauseSignal, ScheduledExecutorService scheduler) {
        this.pauseSignal = pauseSignal;
        this.scheduler = scheduler;
    }

    public abstract void execute();

    @Override
    public void run() {
        if (pauseSignal.isPaused()) {
            // Reschedules instead of blocking a scheduler thread. With PauseSignal never paused,
            // execute runs at once on the calling thread.
            scheduler.schedule(this, 100, TimeUnit.MILLISECONDS);
        } else {
            execute();
        }
    }
}
