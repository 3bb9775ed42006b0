package com.ixlazo.app.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Singleton bus used to set up message queue. Implemented as two bus instances to deal with
 * synchronization for main thread operations and for background operations.
 */
public final class BusProvider {
    public static final Bus BUS = new Bus();
    public static final Bus MAIN_THREAD_BUS = new MainThreadBus();

    private BusProvider() {
    }

    /**
     * Delegates everything to BUS, so subscribers registered through either bus get the events
     * from both.
     */
    private static class MainThreadBus extends Bus {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void register(final Object obj) {
            BUS.register(obj);
        }

        @Override
        public void unregister(final Object obj) {
            BUS.unregister(obj);
        }

        @Override
        public void post(final Object event) {
            // On the main thread it posts synchronously. From any other thread it queues the event
            // on the main looper, so handlers always run on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                BUS.post(event);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BUS.post(event);
                    }
                });
            }
        }
    }
}
