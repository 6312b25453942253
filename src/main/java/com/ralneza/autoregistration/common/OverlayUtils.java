/*
 * Reads build-time product flags from the app's resources, so other code can branch on
 * configuration without hard-coding it. Each method takes a Context and returns one boolean or
 * string resource; only isCaivsWork combines two of them.
 */
package com.ralneza.autoregistration.common;

import android.content.Context;
import android.util.Log;

import com.ralneza.autoregistration.R;

public class OverlayUtils {
    private static final String TAG = "CAIVS";

    public static boolean isCaivsWork(Context context){
        boolean isCTA = context.getResources().getBoolean(R.bool.isCTA);
        boolean isOperationTest = context.getResources().getBoolean(R.bool.isOperationTest);
        Log.d(TAG, "[CAIVS] isCTA: " + isCTA + ",isOperationTest: " + isOperationTest);
        // True only when both flags are false; for example, isCTA=false with isOperationTest=true
        // gives false.
        return !isCTA && !isOperationTest;
    }


    public static boolean isCnVersion(Context context){
        return context.getResources().getBoolean(R.bool.isCnVersion);
    }
    public static boolean isSharpProject(Context context){
        return context.getResources().getBoolean(R.bool.isSharpProject);
    }
    public static boolean isNokiaProject(Context context){
        return context.getResources().getBoolean(R.bool.isNokiaProject);
    }
    public static boolean isFihProject(Context context){
        // The resource is read twice, once for the log line and again for the return value.
        Log.d(TAG, "[CAIVS] isFh : " + context.getResources().getBoolean(R.bool.isFihProject));
        return context.getResources().getBoolean(R.bool.isFihProject);
    }
    /**
     * Returns the raw string resource rather than a boolean, despite the "is" prefix.
     */
    public static String isLocalStyle(Context context){
        return context.getResources().getString(R.string.isLocale);
    }
    public static boolean isSupportSMS(Context context){
        return context.getResources().getBoolean(R.bool.SUPPORT_SMS_REGISTER);
    }
}
