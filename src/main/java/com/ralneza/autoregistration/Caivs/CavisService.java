/*
 * A sticky, unbound service that receives a set of broadcasts and hands each one to CAIVSReceiver
 * on one background HandlerThread. onCreate starts the thread, registers the receivers, then
 * queues an init message that sends the start-registration broadcast. Messages on the looper run
 * one at a time in arrival order, so CAIVSReceiver work never runs on the main thread. onDestroy
 * unregisters the receiver and stops the looper.
 */
package com.ralneza.autoregistration.Caivs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.common.IntentUtil;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

public class CavisService extends Service {
    private static final String TAG = ConfigManager.CAIVS_TAG + CavisService.class.getSimpleName();

    /**
     * Values of Message.what that ServiceHandler switches on.
     */
    private static final int HANDLER_INIT_RESROUCES = 0;
    private static final int HANDLER_BROADCAST_RECEIVER = 1;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private Context mContext;
    private CavisBroadcastReceiver mCavisBroadcastReceiver;

    private CAIVSReceiver mCAIVSReceiver;

    /**
     * The thread must be started before getLooper, which returns null for a thread that has not
     * started.
     */
    private void setupHandlerThread() {
        HandlerThread handlerThread = new HandlerThread("CavisServiceHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mServiceLooper = handlerThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The system calls onReceive on the main thread. It only queues a message, so the slower work
     * runs on the handler thread.
     */
    public class CavisBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = HANDLER_BROADCAST_RECEIVER;
            // The handler gets its own copy of the intent rather than the instance passed to
            // onReceive.
            msg.obj = new Intent(intent);
            mServiceHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate() {
        mContext = this;
        // The handler must exist before the receiver is registered, because onReceive uses
        // mServiceHandler at once.
        setupHandlerThread();
        setupCavisBroadcastReceiver();
        mServiceHandler.sendEmptyMessage(HANDLER_INIT_RESROUCES);
        Log.d(TAG, "CavisService onCreate: ");
        // Counts each creation of the service, which includes restarts by the system of this
        // sticky service.
        SharedPreferencesHelper.getInstance(mContext).addRestartCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call removes both registrations made in setupCavisBroadcastReceiver, because they
        // use the same receiver object.
        unregisterReceiver(mCavisBroadcastReceiver);
        // quit drops any messages still waiting in the queue.
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which can then be null, is not used.
        return START_STICKY;
    }

    public void setupCavisBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
        filter.addAction("com.ralneza.autoregistration.CaivsConnectivityChanged");
        filter.addAction("com.ralneza.autoregistration.startregistercaivs");
        filter.addAction("com.ralneza.autoregistration.startregistercaivschina");
        filter.addAction("com.ralneza.autoregistration.AUTO_REGISTERATION");
        filter.addAction("com.ralneza.autoregistration.NUMBER_LENGTH_CORRECT");
        filter.addAction("com.ralneza.autoregistration.COLLECT_REGISTERATION_DATA");
        filter.addAction("com.ralneza.autoregistration.action_location_update");
        filter.addAction("com.ralneza.autoregistration.CaivsStartPolling");
        filter.addAction("com.ralneza.autoregistration.CaivsRegisterPolling");
        filter.addAction("com.ralneza.autoregistration.IndiaSMSPolling");
        filter.addAction("com.ralneza.autoregistration.CaivsRegisterPollingNetWork");
        filter.addAction("com.ralneza.autoregistration.IndiaSMSPollingNetWork");
        filter.addAction("com.ralneza.autoregistration.CaivsStartService");
        filter.addAction("com.ralneza.autoregistration.SIM_IN_SERVICE");
        // time changes, so registration can react when the phone date changes
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("android.intent.action.ACTION_TIME_CHANGED");
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction("FAKE_ELAPSE_HOURS");
        filter.addAction("FAKE_ELAPSE_DAYS");
        filter.addAction("FAKE_ELAPSE_PHASE");
        filter.addAction("CAIVS_PRINT_INFO");
        filter.addAction("CAIVS_FORCE_DONE");
        filter.addAction("CAIVS_TEST_SMS");
        filter.addAction("CAIVS_TEST_INDIA_SMS");
        filter.addAction("CAIVS_FORCE_SEND");
        filter.addAction("CAIVS_TEST_RESENT");
        filter.addAction("CAIVS_TEST_ALLOW_LOG_LEVEL");
        filter.addAction("CAIVS_CLEAR_INFO");
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mCavisBroadcastReceiver = new CavisBroadcastReceiver();
        // Only senders holding the app's signature permission (the app itself, the system) reach
        // these actions; the phone process sends SIM_STATE_CHANGED, a protected broadcast, without it.
        registerReceiver(mCavisBroadcastReceiver, filter, "com.ralneza.autoregistration.permission.CAIVS_BROADCAST", null);
        registerReceiver(mCavisBroadcastReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        // All broadcasts are routed through this one instance, which the handler calls directly.
        mCAIVSReceiver = new CAIVSReceiver();
        Log.d(TAG,"setupCavisBroadcastReceiver: Leave");
    }


    /**
     * The action sent here is among those registered above, so it can come back through
     * CavisBroadcastReceiver and the handler to CAIVSReceiver.
     */
    public void startToWork(){
        // Kick off the registration flow
        IntentUtil.sendBroadcast(mContext,"com.ralneza.autoregistration.startregistercaivs");
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the background looper; a value of what other than the two codes is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_INIT_RESROUCES: {
                    startToWork();
                    break;
                }
                case HANDLER_BROADCAST_RECEIVER: {
                    Intent intent = (Intent) msg.obj;
                    // CAIVSReceiver.onReceive is called as a plain method here, not by the system,
                    // so it runs on the handler thread with the service as its context.
                    mCAIVSReceiver.onReceive(mContext,intent);
                    break;
                }
            }
        }
    }
}
