package com.ralneza.autoregistration.Util;

import android.content.Context;

/**
 * Holds the application context for classes that have no context of their own. The application
 * sets it in onCreate.
 */
public class AndroidContext {
    private static AndroidContext mInstance;
    private final Context mContext;

    private AndroidContext(Context context) {
        mContext = context;
    }

    public static void initialize(Context context) {
        mInstance = new AndroidContext(context);
    }

    public static AndroidContext instance() {
        return mInstance;
    }

    public Context get() {
        return mContext;
    }
}
