package com.lordaria.tabatatimer.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts down to a time in the future, calling {@link #onTick(long)} at regular intervals
 * and {@link #onFinish()} when the time has elapsed.
 * <p/>
 * The time spent in {@link #onTick(long)} is subtracted from the next delay, so it does not
 * shift the following ticks. If a tick takes longer than an interval, the missed ticks are skipped.
 * {@link #onFinish()} may be called without a final {@link #onTick(long)} call.
 */
public abstract class TickTimer {

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time has elapsed.
     */
    public abstract void onFinish();

    // =================================================

    /**
     * The total number of milliseconds to schedule the callbacks.
     */
    private final long millisInFuture;

    /**
     * The interval in millis that the user receives callbacks.
     */
    private final long countDownInterval;

    /**
     * Boolean representing if the timer was cancelled.
     */
    private boolean cancelled = false;

    /**
     * Boolean representing if the timer is running.
     */
    private boolean running = false;

    /**
     * The time when the timer is gonna stop.
     */
    private long stopTime;

    /**
     * @param millisInFuture    The number of milliseconds in the future from the call
     *                          to {@link #start()} until {@link #onFinish()} is called.
     * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public TickTimer(long millisInFuture, long countDownInterval) {
        // countDownInterval is expected to be positive; the catch-up loop in the handler adds it
        // until the delay is no longer negative.
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Cancel the scheduled callbacks.
     */
    public final synchronized void cancel() {
        cancelled = true;
        running = false;
        // The cancelled flag also stops a message already being dispatched, since handleMessage
        // checks it under the same lock.
        handler.removeMessages(MSG);
    }

    /**
     * Starts the countdown.
     *
     * @return this timer.
     */
    public final synchronized TickTimer start() {
        cancelled = false;

        // With zero or a negative duration, onFinish runs synchronously inside start and no tick
        // is sent.
        if (millisInFuture <= 0) {
            running = false;
            onFinish();
            return this;
        }

        running = true;
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        // The first message is sent without delay, so the first onTick comes right away with about
        // the full duration.
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    private static final int MSG = 1;

    // handles counting down
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // onTick and onFinish run while holding the timer's lock. The lock is reentrant, so
            // they may call cancel or start.
            synchronized (TickTimer.this) {
                if (cancelled) {
                    return;
                }

                final long millisToFinish = stopTime - SystemClock.elapsedRealtime();

                if (millisToFinish <= 0) {
                    running = false;
                    onFinish();

                } else {

                    final long started = SystemClock.elapsedRealtime();
                    onTick(millisToFinish);
                    long delay = SystemClock.elapsedRealtime() - started;

                    if (millisToFinish < countDownInterval) {
                        // Last partial interval: with 400 ms left and a 50 ms tick, the next
                        // message comes after 350 ms. A negative value becomes 0.
                        delay = millisToFinish - delay;
                        delay = delay >= 0 ? delay : 0;

                    } else {
                        delay = countDownInterval - delay;

                        // Example with a 1000 ms interval: a 2300 ms tick gives -1300, then -300,
                        // then 700, so two ticks are skipped and the schedule stays on the
                        // interval grid.
                        while (delay < 0) {
                            delay += countDownInterval;
                        }
                    }

                    // A cancel or start inside onTick ends this chain; a start has queued its own.
                    if (!cancelled && !hasMessages(MSG)) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
