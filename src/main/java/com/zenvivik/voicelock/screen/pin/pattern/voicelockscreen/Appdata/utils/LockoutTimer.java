package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Lockout countdown after too many wrong tries: shows the seconds left in the given TextView and
 * calls the listener when the time is up.
 */
public class LockoutTimer {

    public interface PatternTimerListener {
        void onTimeout();
    }

    private final TextView textView;
    private final PatternTimerListener listener;
    /**
     * The running countdown, or null before the first start; callers cancel it when they close.
     */
    public CountDownTimer countDownTimer;

    public LockoutTimer(Context context, TextView textView, PatternTimerListener listener) {
        this.textView = textView;
        this.listener = listener;
    }

    /**
     * Starts a countdown of the given length, replacing one that is still running.
     */
    public void startCountdown(long millis) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(millis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                textView.setText("Too many wrong attempts. Try again in " + ((millisUntilFinished + 999L) / 1000L) + " s");
            }

            @Override
            public void onFinish() {
                listener.onTimeout();
            }
        };
        countDownTimer.start();
    }
}
