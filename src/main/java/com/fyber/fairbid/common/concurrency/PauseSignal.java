package com.fyber.fairbid.common.concurrency;

/**
 * Tells PausableRunnables whether to hold their work back; nothing pauses the SDK, so it never does.
 */
public final class PauseSignal {

    /**
     * Always false, so every PausableRunnable calls execute on its first run.
     */
    public final boolean isPaused() {
        return false;
    }
}
