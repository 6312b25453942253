/*
 * Handles the boot broadcast. It records device information and posts a notification for each of
 * three runtime permissions not yet granted. When OverlayUtils reports the feature active, it also
 * refreshes the off period, marks boot as completed, starts two services and schedules a persisted
 * periodic job. The three notification helpers differ only in which dialog activity a tap opens.
 * onReceive sets mContext first, and the public methods rely on it, so they work only on an
 * instance that has already received a broadcast.
 */
package com.ralneza.autoregistration.common;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.ScheduleManager;

public class CommonBootCompleteReceiver extends BroadcastReceiver {

    /*********************************************************************************************
    * Definition Constants
    *********************************************************************************************/
    private static String TAG = ConfigManager.CAIVS_TAG + CommonBootCompleteReceiver.class.getSimpleName();
    /**
     * Static counter used as the JobScheduler job id: each setupJobScheduling call takes the
     * current value and then increments it, so the first job in a process gets id 0 and the next
     * gets 1.
     */
    private static int iJobId;

    /*********************************************************************************************
     * Declare static function
     *********************************************************************************************/
    static void CaivsNotification1(Context context, String permission, int requestCode) {
        // Tapping this notification opens PermissionDialogActivitySMS with the permission name in
        // the PermissionName extra; requestCode becomes the notification id.
        Log.i(TAG, "Send Notification = " + permission);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, "Caivs", System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_ALL;
        notification.defaults = Notification.DEFAULT_SOUND;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        CharSequence contentTitle = context.getString(R.string.notification_permission_title);
        CharSequence contentText = context.getString(R.string.notification_permission_body);
        final Intent alertIntent = new Intent(context, PermissionDialogActivitySMS.class);
        alertIntent.putExtra("PermissionName", permission);
        // All three helpers use request code 0, but their intents target different activity
        // classes, so the system keeps three separate PendingIntents; FLAG_UPDATE_CURRENT
        // refreshes the PermissionName extra of an existing one with the same target.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(requestCode, notification);
    }

    static void CaivsNotification2(Context context, String permission, int requestCode) {
        // Same steps as CaivsNotification1, except that a tap opens
        // PermissionDialogActivityLocation.
        Log.i(TAG, "Send Notification = "+permission);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, "Caivs", System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_ALL;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        CharSequence contentTitle = context.getString(R.string.notification_permission_title);
        CharSequence contentText = context.getString(R.string.notification_permission_body);
        final Intent alertIntent = new Intent(context, PermissionDialogActivityLocation.class);
        alertIntent.putExtra("PermissionName", permission);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        notificationManager.notify(requestCode, notification);
    }

    static void CaivsNotification3(Context context, String permission, int requestCode) {
        // Same steps as CaivsNotification1, except that a tap opens
        // PermissionDialogActivityDevices.
        Log.i(TAG, "Send Notification = "+permission);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, "Caivs", System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_ALL;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        CharSequence contentTitle = context.getString(R.string.notification_permission_title);
        CharSequence contentText = context.getString(R.string.notification_permission_body);
        final Intent alertIntent = new Intent(context, PermissionDialogActivityDevices.class);
        alertIntent.putExtra("PermissionName", permission);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        notificationManager.notify(requestCode, notification);
    }

    static void CheckPermissionIfNeed(Context context) {
        // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is
        // granted, so any other result posts a notification. The fixed ids 1, 2 and 3 keep the
        // three apart: with only location missing, just notification 2 appears.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != 0) {
            CaivsNotification1(context, Manifest.permission.SEND_SMS, 1);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            CaivsNotification2(context, Manifest.permission.ACCESS_FINE_LOCATION, 2);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != 0) {
            CaivsNotification3(context, Manifest.permission.READ_PHONE_STATE, 3);
        }
    }

    /*********************************************************************************************
     * Declare parameter
     *********************************************************************************************/
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything runs inside one try, so any exception is printed and the receiver returns
        // normally; this includes equals throwing on a null action.
        try {
            mContext = context;
            final String action = intent.getAction();
            Log.i(TAG, " Get boot completed intent");
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                Log.d(TAG, "onReceive: BOOT_COMPLETED ");

                FileHelper fileHelper = FileHelper.getInstance(mContext);
                // Device information is stored on every boot broadcast, before the permission
                // check and before the isCaivsWork test.
                fileHelper.storeDevicesInformation();
                // if caivs is enabled, start the services and the job
                CheckPermissionIfNeed(context);
                // Schedules, services and jobs are touched only when isCaivsWork returns true;
                // otherwise the receiver stops after the notifications.
                if (OverlayUtils.isCaivsWork(context)) {
                    ScheduleManager.getInstance(context).updateOffPeriod();
                    GetInfo getInfo = GetInfo.getInstance(context);
                    // isBootCompleted is a static flag read through the instance, so
                    // setStartAction runs only while it is still false. Setting it to true right
                    // after keeps a second boot broadcast in the same process from repeating that
                    // call.
                    if (!getInfo.isBootCompleted) {
                        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context);
                        helper.setStartAction();
                    }
                    GetInfo.isBootCompleted = true;
                    // Services are started before the job is scheduled; setupService logs a failed
                    // start itself, and that failure does not stop the scheduling.
                    setupService();
                    setupJobScheduling();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*********************************************************************************************
        * Public Methods
    *********************************************************************************************/
    public void cancelAllJobs(){
        // Cancels every job this app has scheduled, not only the one from setupJobScheduling;
        // onReceive must have set mContext first.
        JobScheduler tm = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancelAll();
        Log.d("jdoe","cancel all jobs");
    }

    public void setupJobScheduling(){
        Log.i(TAG,"setupJobScheduling");
        ComponentName mServiceComponent = new ComponentName(mContext, JSrvRestartCaivs.class);
        // The job runs JSrvRestartCaivs under the id taken from the static counter.
        JobInfo.Builder builder = new JobInfo.Builder(iJobId++, mServiceComponent);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // A persisted job survives a reboot; it has no idle or charging requirement and needs only
        // some network connection.
        builder.setPersisted(true);

        // Restarts this job approximately every JOB_SCHEDULE_PERIOD minutes
        builder.setPeriodic(mContext.getResources().getInteger(R.integer.JOB_SCHEDULE_PERIOD) * 60 * 1000);
        // The period resource is in minutes and is converted with int arithmetic: 15 gives 15 * 60
        // * 1000 = 900000 ms, and values above 35791 overflow int. Comparing the logged Interval
        // with MinPeriodMillis shows the period actually in effect.
        JobInfo info = builder.build();

        JobScheduler tm = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule returns JobScheduler.RESULT_SUCCESS (1) or RESULT_FAILURE (0); the value is
        // only logged.
        int err = tm.schedule(info);
        StringBuilder builderDebug = new StringBuilder();
        builderDebug.append("\nInterval=");
        builderDebug.append(info.getIntervalMillis());
        builderDebug.append("\nMinPeriodMillis=");
        builderDebug.append(JobInfo.getMinPeriodMillis());
        builderDebug.append("\nErr=");
        builderDebug.append(err);
        Log.d(TAG, builderDebug.toString());
    }

    public void setupService() {
        //setup Service
        Log.i(TAG, "setupService for "+mContext.getApplicationContext().getPackageName());
        try {
            // Both services are started by action within this package; if the first start throws,
            // the second is skipped and the exception is only logged.
            IntentUtil.startService(mContext, IntentUtil.INTENT_START_PHONE_STATE_SERVICE);
            IntentUtil.startService(mContext, IntentUtil.INTENT_START_CAVIS_SERVICE);
        } catch(Exception ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("Fail to setup Service\n ");
            builder.append(ex.toString());
            Log.d(TAG, builder.toString());
        }

        Log.d(TAG, "SetupService Complete");
    }
}
