package com.zallalin.live.stickers.helpers.async;

/**
 * The steps of an {@link AsyncHelper} task, in the order they run.
 */
public interface IOnAsyncTaskListener {
    /**
     * Runs first, on the thread that created the AsyncHelper.
     */
    void onStart();

    /**
     * Runs on a background thread.
     */
    void inProgress();

    /**
     * Runs on the main thread once inProgress has returned.
     */
    void onFinish();
}
