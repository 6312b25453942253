/*
 * Captures the application context once at process start, hands it to AndroidContext and exposes
 * it statically through GetContext, which returns null until onCreate has run.
 */
package com.ralneza.autoregistration.Caivs;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ralneza.autoregistration.Util.AndroidContext;

public class AutoRegApplication extends Application{
    private static String TAG = "[CAIVS]"+ AutoRegApplication.class.getSimpleName();
    private static Context m_objContext;
    private static boolean isRegistrating = false;

    @Override
    public void onCreate() {
        super.onCreate();
        m_objContext = getApplicationContext();
        getApplicationContext();
        // AndroidContext is initialized here, before any component of the app runs, so later calls
        // such as AndroidContext.instance().get() can reach the context.
        AndroidContext.initialize(m_objContext);
        Log.d(TAG,"m_objContext:"+m_objContext);
    }

    public static Context GetContext() {
        return m_objContext;
    }

}
