/*
 * Lazily created singleton that queues Runnables on the main thread's Looper. post appends a task
 * to the queue, while postImmediately places it ahead of anything already queued.
 */
package com.belrazo.binder.model;

import android.os.Handler;
import android.os.Looper;

public class HandlerOnUIThread {
    private static HandlerOnUIThread instance = null;

    private Handler handler = null;

    private HandlerOnUIThread() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized HandlerOnUIThread getInstance() {
        if (instance == null)
            instance = new HandlerOnUIThread();
        return instance;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postImmediately(Runnable runnable) {
        handler.postAtFrontOfQueue(runnable);
    }
}
