/*
 * Counts down whole seconds on a background java.util.Timer and hands each step to one listener
 * through a Handler. The shared instance from getInstance is reused, so a later start replaces the
 * running count. start sets the count, cancels any earlier timer and posts an immediate tick. Each
 * timer run then decrements under the instance lock and posts a tick (message 0) or a finish
 * (message 1).
 */
package com.jalnodex.tanmushenqi.recorder;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
    public interface CountdownListener {
        void onTick(long remainingSeconds);

        void onFinish();
    }

    private static CountdownTimer instance;

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }



    private long remainingSeconds;

    private Timer timer;
    private TimerTask timerTask;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Without a listener (the screen that set it has closed) the count runs on
                    // unseen.
                    if (listener != null) {
                        listener.onTick(remainingSeconds);
                    }
                    break;
                }
                case 1: {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    break;
                }
            }
        }
    };
    private CountdownListener listener;

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public synchronized void start(long seconds) {
        this.remainingSeconds = seconds;
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new CountdownTask();
        timer = new Timer(true);
        // Example: start(3) ticks 3 at once, then 2 and 1 after one and two seconds, then finishes
        // at three seconds with no tick for 0.
        timer.schedule(timerTask, 1000, 1000);
        handler.sendEmptyMessage(0);
    }

    private class CountdownTask extends TimerTask {
        public void run() {
            synchronized (CountdownTimer.this) {
                // A task that a later start replaced stops here, so it never touches the new count.
                if (timerTask != this) {
                    return;
                }
                remainingSeconds -= 1;
                if (remainingSeconds <= 0) {
                    timer.cancel();
                    timerTask.cancel();
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
}
