package com.fyber.fairbid.common.concurrency;

/**
 * Tells PausableRunnables whether to hold their work back.
 */
public final class PauseSignal {
    private volatile boolean paused;

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }
}
