package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * Runs each task on the calling thread.
 */
public enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        // Runs synchronously, so the task's exceptions reach the caller of execute.
        command.run();
    }
}
