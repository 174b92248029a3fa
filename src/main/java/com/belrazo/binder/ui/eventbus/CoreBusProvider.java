package com.belrazo.binder.ui.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The otto bus that {@link CoreEvent}s travel on. A post made off the main thread is handed to
 * the main thread, so subscribers always run there.
 */
public final class CoreBusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY) {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        post(event);
                    }
                });
            }
        }
    };

    private CoreBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
