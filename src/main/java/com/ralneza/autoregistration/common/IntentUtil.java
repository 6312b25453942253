/*
 * Wraps the Intent, PendingIntent and AlarmManager calls the app uses. The static helpers build an
 * intent from an action string limited to this app's package, then broadcast it, start or stop a
 * service, or arm or cancel a one-shot RTC alarm for it. The static arming helpers cancel first,
 * so each action has at most one alarm pending from them. PackageDone checks registration progress
 * through SharedPreferencesHelper and ConfigManager before cancelling the two polling alarms, and
 * forcePackageDone disables the two service components outright.
 */
package com.ralneza.autoregistration.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralneza.autoregistration.Caivs.CavisService;
import com.ralneza.autoregistration.Caivs.PhoneStateService;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.Log;

import java.util.Calendar;

public class IntentUtil {

    /*********************************************************************************************
     * Definition Constants
     *********************************************************************************************/
    private static String TAG = ConfigManager.CAIVS_TAG + IntentUtil.class.getSimpleName();

    /**
     * Action names used for broadcasts, alarms and service starts; the static helpers add
     * setPackage, so only components in this app receive them.
     */
    public static final String INTENT_AUTO_REGISTERATION = "com.ralneza.autoregistration.AUTO_REGISTERATION";
    public static final String INTENT_CaivsStartPolling = "com.ralneza.autoregistration.CaivsStartPolling";              // AlarmManager to Start Register
    public static final String INTENT_CaivsRegisterPolling = "com.ralneza.autoregistration.CaivsRegisterPolling";          // AlarmManager to Start Register
    public static final String INTENT_CaivsRegisterPollingNetWork = "com.ralneza.autoregistration.CaivsRegisterPollingNetWork"; // AlarmManager to Start Register

    public static final String INTENT_IndiaSMSPolling = "com.ralneza.autoregistration.IndiaSMSPolling";
    public static final String INTENT_IndiaSMSPollingNetWork = "com.ralneza.autoregistration.IndiaSMSPollingNetWork";
    public static final String INTENT_CaivsConnectivityChanged = "com.ralneza.autoregistration.CaivsConnectivityChanged";
    public static final String INTENT_START_PHONE_STATE_SERVICE = "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE";      // For Activity Start Service
    public static final String INTENT_START_CAVIS_SERVICE = "com.ralneza.autoregistration.START_CAIVS_SERVICE";                  // For Activity Start Service
    public static final String INTENT_COLLECT_REGISTERATION_DATA = "com.ralneza.autoregistration.COLLECT_REGISTERATION_DATA";
    public static final String INTENT_NUMBER_LENGTH_CORRECT = "com.ralneza.autoregistration.NUMBER_LENGTH_CORRECT";
    public static final String INTENT_SIM_IN_SERVICE = "com.ralneza.autoregistration.SIM_IN_SERVICE";

    public static final String INTENT_startregistercaivs="com.ralneza.autoregistration.startregistercaivs";
    public static final String INTENT_startregistercaivschina="com.ralneza.autoregistration.startregistercaivschina";
    public static final String INTENT_CaivsStartService="com.ralneza.autoregistration.CaivsStartService";
    public static final String INTENT_CaivsIndiaSMS = "com.ralneza.autoregistration.CaivsIndiaSMS";
    public static final String INTENT_action_location_update = "com.ralneza.autoregistration.action_location_update";

    /*********************************************************************************************
     * Declare static function
     *********************************************************************************************/
    public static void CaivsCancelPolling(String IntentName, Context context){
        // Rebuilds a PendingIntent equal to the one CaivsPollingFunction creates (same action,
        // package and request code 0), because AlarmManager.cancel matches by that equality rather
        // than by object identity. Nothing happens if no alarm is pending.
        Log.v(TAG, "Cancel IntentName = "+IntentName);
        Intent intent = new Intent(IntentName);
        intent.setPackage(context.getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager AM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        AM.cancel(pendingIntent);

    }

    public static void CaivsPollingFunction(String IntentName, float sec, Context context){
        // Cancelling first leaves at most one pending alarm for this action.
        CaivsCancelPolling(IntentName, context);
        Log.i(TAG, "CaivsPollingFunction IntentName = "+IntentName+ " Second = "+sec);
        Calendar calendar = Calendar.getInstance();
        // The seconds are truncated, so 2.9 arms the alarm 2 seconds from now.
        calendar.add(Calendar.SECOND, (int)sec);

        Intent intent = new Intent(IntentName);
        intent.setPackage(context.getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager AM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, and on API 19 and later
        // set() is inexact, so delivery can come later than the computed time.
        AM.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    public void CaivsPollingFunction(Intent intent, int min, Context context){
        // Instance overload that arms the given intent as it is: it neither cancels first nor sets
        // a package, and the delay is in minutes.
        Log.v(TAG, "CaivsPollingFunction IntentName = "+intent.getCategories()+ " Min = "+min);
        Log.v(TAG, "CaivsPollingFunction type = "+intent.getType());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, min);

        // With flags 0, an existing equal PendingIntent is reused and keeps its original extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void CaivsPollingFunction(String IntentName, int min, Context context){
        // Java picks the overload by argument type, and that decides the unit: an int such as 30
        // selects this one and arms 30 minutes ahead, while a float such as 30f selects the
        // seconds overload.
        CaivsCancelPolling(IntentName, context);
        Log.i(TAG, "CaivsPollingFunction IntentName = "+IntentName+ " Min = "+min);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, min);

        Intent intent = new Intent(IntentName);
        intent.setPackage(context.getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager AM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        AM.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

    }

    public static void CaivsStartIntent(Context context){
        Log.i(TAG,"Caivs get the real time start register");
        // Drops the pending register alarm and sends the register broadcast at once; for the
        // CAIVS-INDIA locale it also sends the India SMS polling broadcast.
        CaivsCancelPolling(INTENT_CaivsRegisterPolling, context);
        sendBroadcast(context, INTENT_CaivsRegisterPolling);
        if(ConfigManager.LocaleCaivs.equals("CAIVS-INDIA")){
            sendBroadcast(context, IntentUtil.INTENT_IndiaSMSPolling);
        }
    }


    public static void sendBroadcast(Context context, String action)
    {
        // A null or empty action sends nothing.
        if (TextUtils.isEmpty(action))
            return;

        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void startAutoRegistration(Context context) {
        sendBroadcast(context, INTENT_AUTO_REGISTERATION);
    }

    public static void startService(Context context, String action) {
        Log.d(TAG, "startService: "+action);
        Intent startInent = new Intent();
        startInent.setAction(action);
        // Naming the package lets startService accept the action intent, which it would reject as
        // a purely implicit service intent from Android 5.0 on.
        startInent.setPackage(context.getApplicationContext().getPackageName());
        context.startService(startInent);
    }

    public static void stoptStartService(Context context, String action) {
        Log.d(TAG, "stoptStartService: "+action);
        Intent stoptInent = new Intent();
        stoptInent.setAction(action);
        stoptInent.setPackage(context.getApplicationContext().getPackageName());
        // Stops the service that matches the same action and package.
        context.stopService(stoptInent);
    }

    /**
     * Cancels the start and register polling once all of the registration phases are done.
     */

    public static void PackageDone(Context mContext)
    {
        // If the additional phase is supported and the SIM-info maximum has not been reached,
        // nothing is cancelled. Otherwise both polling alarms are cancelled only when the data was
        // sent more than once and no MCC retry is needed. For example, additional phase
        // unsupported, sent more than once and no retry needed leads to the cancel.
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
        boolean isReachMaxSimInfos = helper.isReachMaxSimInfos();
        boolean isSendMoreThanOnce = helper.getIsSendMoreThanOnce();
        boolean isNeedRetrySendMcc = false;
        if (ConfigManager.isSupportAdditionalPhase(mContext) && !isReachMaxSimInfos) {
            Log.d(TAG, "PackageDone : not ready for done,isReachMaxSimInfos:" + isReachMaxSimInfos);
        } else {
            ConfigManager configManager = ConfigManager.getInstance(mContext);
            // The MCC retry check runs only on this branch, after the additional-phase condition
            // has let control through.
            isNeedRetrySendMcc = configManager.isNeedRetrySendMcc(mContext);
            if (!isSendMoreThanOnce || isNeedRetrySendMcc) {
                Log.d(TAG, "PackageDone : not ready for done,isSendMoreThanOnce:" + isSendMoreThanOnce + ", isNeedRetrySendMcc:" + isNeedRetrySendMcc);
                return;
            } else {
                Log.d(TAG, "PackageDone : ready for done !!");
                CaivsCancelPolling(IntentUtil.INTENT_CaivsStartPolling, mContext);
                CaivsCancelPolling(IntentUtil.INTENT_CaivsRegisterPolling, mContext);
            }
        }
    }

    public static void forcePackageDone(Context mContext) {
        // Disables PhoneStateService and CavisService through PackageManager, and the setting
        // persists across restarts, so later starts of those services fail until they are enabled
        // again. Flags 0 omit DONT_KILL_APP, so the system may kill the app's process.
        PackageManager pm  = mContext.getPackageManager();
        ComponentName caivsSrv = new ComponentName(mContext, PhoneStateService.class);
        pm.setComponentEnabledSetting(caivsSrv,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ComponentName phoneSrv = new ComponentName(mContext, CavisService.class);
        pm.setComponentEnabledSetting(phoneSrv, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

}
