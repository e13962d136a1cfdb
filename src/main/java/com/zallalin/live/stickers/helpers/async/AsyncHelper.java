package com.zallalin.live.stickers.helpers.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task as soon as it is constructed: onStart on the caller's thread, inProgress on a
 * background thread, then onFinish on the main thread.
 */
public class AsyncHelper {

    public AsyncHelper(final IOnAsyncTaskListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.inProgress();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }
}
