/*
 * Runs a vibration pattern on a background thread. The device vibrates for duration ms, then the
 * thread sleeps for duration plus duration_off ms, and this repeats times times unless stopped.
 * NI_stop clears the loop flag and waits for the thread, which cancels the vibration on exit.
 */
package com.obvavia.nativepeers;

import android.content.Context;
import android.os.Vibrator;

import com.obvavia.Application;
import com.obvavia.NativePeer;

@SuppressWarnings("unused")
public class VibrationGenerator extends NativePeer {
    private Vibrator mVibrator;
    private Thread mVibrationThread;
    private boolean mIsPlayingVibration;

    protected void NI_start(final int duration, final int duration_off, final int times) {
        NI_stop();

        mVibrator = (Vibrator) Application.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                mIsPlayingVibration = true;
                // With duration 200, duration_off 300 and times 3 there are three 200 ms pulses
                // 500 ms apart, about 1.5 s in all.
                for (int i = times; mIsPlayingVibration && i > 0; i--) {
                    mVibrator.vibrate(duration);
                    try {
                        Thread.sleep(duration + duration_off);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mVibrator.cancel();
            }
        };
        mVibrationThread = new Thread(runnable);
        mVibrationThread.start();
    }

    /**
     * The flag is checked only between pulses, so the join can wait up to one period of duration
     * plus duration_off ms.
     */
    protected void NI_stop() {
        if (mIsPlayingVibration) {
            mIsPlayingVibration = false;
            try {
                mVibrationThread.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
