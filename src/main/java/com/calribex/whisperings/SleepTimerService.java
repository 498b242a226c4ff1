/*
 * Runs the app's sleep countdown. A start broadcast, or an active flag found when the service is
 * created, launches a CountDownTimer that broadcasts an update about once a second and a finish
 * broadcast at the end, all addressed to this package. Progress and the running state sit in
 * static fields, so other classes in the package can read them without binding, which onBind
 * refuses.
 */
package com.calribex.whisperings;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import common.PlaybackFlags;

public class SleepTimerService extends Service {
    private static String logTag = null;
    /**
     * Static so cancelTimer can stop it without a reference to the service instance.
     */
    private static CountDownTimer countDownTimer;
    private SleepStartReceiver startReceiver;
    static long remainingMillis = 0;
    static long timerMillis;
    static boolean running = false;

    /**
     * Clears sleepTimerActive only when a timer exists, and leaves the service and its receiver in
     * place.
     */
    static void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            PlaybackFlags.sleepTimerActive = false;
        }
    }

    private void startTimer(long timerStartTime) {
        remainingMillis = timerStartTime;

        Intent updateIntent = new Intent("com.calribex.whisperings.SLEEP_TIMER_UPDATE_INTENT").setPackage("com.calribex.whisperings");
        updateIntent.setPackage("com.calribex.whisperings");
        // Sent before the timer starts so listeners see the full duration at once rather than
        // after the first tick.
        SleepTimerService.this.sendBroadcast(updateIntent);

        // Ticks at 1000 ms intervals with the time left. remainingMillis keeps the last tick's
        // value, which onFinish logs. A length of zero or less finishes at once.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                Intent updateIntent = new Intent("com.calribex.whisperings.SLEEP_TIMER_UPDATE_INTENT");
                updateIntent.setPackage("com.calribex.whisperings");
                Log.i(logTag, "Sending SLEEP_TIMER_UPDATE_INTENT");
                SleepTimerService.this.sendBroadcast(updateIntent);
            }

            @Override
            public void onFinish() {
                Log.d(logTag, "SleepTimer Done");
                Log.d(logTag, "msUntilFinish = " + remainingMillis);

                Intent finishIntent = new Intent("com.calribex.whisperings.SLEEP_TIMER_FINISH_INTENT");
                finishIntent.setPackage("com.calribex.whisperings");
                Log.i(logTag, "Sending SLEEP_TIMER_FINISH_INTENT");
                SleepTimerService.this.sendBroadcast(finishIntent);
            }
        }.start();
    }

    public SleepTimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, " Binded");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logTag = getClass().getName();
        Log.d(logTag, " Created");
        running = true;

        IntentFilter startFilter = new IntentFilter();
        startFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_START");
        startReceiver = new SleepStartReceiver();

        // API 33 and later take an explicit flag. Not exported, so only this app starts the timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(startReceiver, startFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(startReceiver, startFilter);
        }
        // A timer switched on before the service ran sent its start broadcast before this
        // receiver existed, so it is started here from timerMillis.
        if (PlaybackFlags.sleepTimerActive) {
            startTimer(timerMillis);
        }
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Null only if onCreate never ran, in which case there is nothing to unregister.
        if (startReceiver != null) {
            this.unregisterReceiver(startReceiver);
        }
        running = false;
        super.onDestroy();
    }

    private class SleepStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cancel previous timer
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // Stays 0 when the intent has no extras or lacks the start time key, which makes the
            // new timer finish immediately. Example: a value of 90000 logs 90 seconds remaining.
            long timerStartTime = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                timerStartTime = intent.getLongExtra("com.calribex.whisperings.SLEEP_TIMER_START_TIME", 0);
                Log.i(logTag, "Countdown seconds remaining: " + timerStartTime / 1000);
            }
            startTimer(timerStartTime);
        }
    }
}
