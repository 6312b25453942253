package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.os.SystemClock;

import com.ralneza.autoregistration.common.SharedPreferencesHelper;

/**
 * Counts how long the device has been alive across boots. Only time since boot is added, so time
 * when the device was off, or a clock set back, does not count.
 */
public class ScheduleManager {
    private static final String TAG = ConfigManager.CAIVS_TAG + ScheduleManager.class.getSimpleName();
    private static ScheduleManager mScheduleManager;
    private final SharedPreferencesHelper mHelper;

    private ScheduleManager(Context context) {
        mHelper = SharedPreferencesHelper.getInstance(context);
    }

    public static synchronized ScheduleManager getInstance(Context context) {
        if (mScheduleManager == null) {
            mScheduleManager = new ScheduleManager(context);
        }
        return mScheduleManager;
    }

    /**
     * Adds the time since boot not yet counted to ElapsedTime and returns the alive time in ms.
     * A computed mark above the time since boot means the device restarted since the last update.
     */
    public synchronized long updateAlivePeriod() {
        long sinceBoot = SystemClock.elapsedRealtime();
        long computed = mHelper.getElapsedTimeComputed();
        if (computed > sinceBoot) {
            computed = 0;
        }
        long alive = mHelper.getElapsedTime() + sinceBoot - computed;
        mHelper.setElapsedTime(alive);
        mHelper.setElapsedTimeComputed(sinceBoot);
        mHelper.setLastUpdateTime(System.currentTimeMillis());
        mHelper.setScheduleHistory("A" + alive / 60000);
        Log.d(TAG, "updateAlivePeriod: alive " + alive + " ms");
        return alive;
    }

    public long getAlivePeriod() {
        return mHelper.getElapsedTime();
    }

    /**
     * Logs how long the device was off since the last update and, after a restart, starts the
     * count again from boot. Returns the off period in ms.
     */
    public synchronized long updateOffPeriod() {
        long sinceBoot = SystemClock.elapsedRealtime();
        long off = 0;
        if (mHelper.getElapsedTimeComputed() > sinceBoot) {
            off = Math.max(0, System.currentTimeMillis() - sinceBoot - mHelper.getLastUpdateTime());
            mHelper.setElapsedTimeComputed(0);
        }
        mHelper.setScheduleHistory("O" + off / 60000);
        Log.d(TAG, "updateOffPeriod: off " + off + " ms");
        return off;
    }
}
