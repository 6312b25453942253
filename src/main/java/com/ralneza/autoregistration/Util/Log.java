package com.ralneza.autoregistration.Util;

import android.content.Context;

import com.ralneza.autoregistration.common.Constants;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log. A line is printed only when its level reaches the allowed level stored by
 * CAIVS_TEST_ALLOW_LOG_LEVEL (default 3, debug). Lines with private data (IMEIs, numbers, SIM ids)
 * are printed only when verbose is allowed.
 */
public class Log {
    private static final String PREF_MAIN = "cavisPref";
    private static final String KEY_ALLOW_LOG_LEVEL = "ALLOW_LOG_LEVEL";

    /**
     * Reads the stored level straight from the preference file that SharedPreferencesHelper
     * writes, because that helper logs through this class while it is being built.
     */
    private static int getAllowLogLevel() {
        AndroidContext androidContext = AndroidContext.instance();
        if (androidContext == null || androidContext.get() == null) {
            return android.util.Log.DEBUG;
        }
        return androidContext.get().getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE)
                .getInt(KEY_ALLOW_LOG_LEVEL, android.util.Log.DEBUG);
    }

    private static int println(int level, String tag, String msg) {
        if (level < getAllowLogLevel()) {
            return 0;
        }
        return android.util.Log.println(level, tag, String.valueOf(msg));
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg);
    }

    public static int printPrivacyLog(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    /**
     * Prints the line and appends it, dated, to the CAIVS log file in the BBSYS folder.
     */
    public static void fih(String tag, String msg) {
        i(tag, msg);
        Context context = AndroidContext.instance().get();
        String path = FileHelper.findBBSYSPath(context) + Constants.FILE_CAIVS_LOG_NAME;
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(DateHelper.covertMsToString(System.currentTimeMillis()) + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
