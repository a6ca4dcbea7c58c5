package com.melranex.shouter.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread {
    private static WorkerThread instance;
    /**
     * Scheduled 6 seconds after every post and rescheduled by each new post, so the thread quits
     * after 6 s without new work. A post that comes while it waits for the lock has queued its
     * task and a new stop, so the thread then stays.
     */
    private final Runnable stopWhenIdle = new Runnable() {
        @Override
        public void run() {
            synchronized (WorkerThread.this) {
                if (isRunning() && !handler.hasMessages(0)) {
                    handler.removeCallbacksAndMessages(null);
                    // quitSafely, available from API 18, lets messages already due finish. Older
                    // versions quit immediately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        thread.quitSafely();
                    } else {
                        thread.quit();
                    }

                    thread = null;
                    handler = null;

                }
            }
        }
    };
    private Handler handler;
    private HandlerThread thread;

    private WorkerThread() {
    }

    public static WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    private void startThread() {

        if (!isRunning()) {
            thread = new HandlerThread("placebookslave");
            thread.start();
            handler = new Handler(thread.getLooper());

        }

    }

    private boolean isRunning() {
        return handler != null && thread != null && !thread.isInterrupted() && thread.isAlive();
    }

    public synchronized void post(Runnable runnable) {
        if (isRunning()) {
            // The pending idle stop is cancelled first so the running thread is not shut down
            // while the new task waits.
            handler.removeCallbacks(stopWhenIdle);
        } else {
            startThread();
        }
        handler.post(runnable);
        // 3000 ms × 2 gives a 6-second idle timeout.
        handler.postDelayed(stopWhenIdle, 3000L * 2);
    }
}
