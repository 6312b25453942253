/*
 * Android started service that collects per-SIM telephony data into shared preferences and tracks
 * whether each slot is in service. onCreate starts a dedicated HandlerThread and queues four
 * messages: resolve the helpers and mark slots 0 and 1 not ready, gather basic phone information,
 * register a network callback, then register a service-state receiver. The receiver forwards each
 * ACTION_SERVICE_STATE broadcast as a message, and the handler thread stores the slot status plus
 * network and SIM data. Once every slot with a ready SIM has a stored SIM MCC/MNC, the receiver is
 * unregistered; onStartCommand and its delayed SIM check register it again. Slots are 0 and 1 with
 * multi-SIM and 10000 otherwise, and status 0 means ready while 3 means not ready.
 */
package com.ralneza.autoregistration.Caivs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.Log;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

public class PhoneStateService extends Service{
    private final String TAG = ConfigManager.CAIVS_TAG + PhoneStateService.class.getSimpleName();
    /**
     * One looper handles every message in the order it was queued, so the init message queued
     * first in onCreate runs before any later message that uses mGetInfo or mTPMgr.
     */
    private HandlerThread mPhoneStateThread;
    private Handler mPhoneStateHandler;
    private Context mContext;
    /**
     * Assigned in initResources on the handler thread and read by later handler messages.
     */
    private TelephonyManager mTPMgr;
    /**
     * Stays null until HANDLER_INIT_RESROUCES has been handled.
     */
    public GetInfo mGetInfo;

    private static final int HANDLER_INIT_RESROUCES = 0;
    private static final int HANDLER_GATHER_PHONE_BASIC_INFO = 1;
    private static final int HANDLER_SETUP_CONNECTION_CHANGED_CALLBACK = 3;
    private static final int HANDLER_SETUP_PHONE_STATE_INTENT_RECEIVER = 4;
    private static final int HANDLER_PHONE_SATE_CHANGE = 5;
    private static final int HANDLER_CHECK_SIM_CHANGE = 6;
    /**
     * Milliseconds between the latest onStartCommand and the HANDLER_CHECK_SIM_CHANGE run.
     */
    private static final int DELAY_CHECK_SIM_READY = 1000;

    private ConnectionStateMonitor connectStateMonitor;
    private SharedPreferencesHelper mSharedPreferencesHelper;
    /**
     * Non-null only while registered; the handler clears it after unregistering, which lets
     * setupPhoneServiceStateReceiver register a fresh one.
     */
    private PhoneServiceStateReceiver mPhoneServiceStateReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        initPhoneStateThread();
        if (mPhoneStateHandler != null) {
            try {
                // Order matters: this message sets mGetInfo and mTPMgr, which the next three
                // messages and all later ones depend on.
                mPhoneStateHandler.sendEmptyMessage(HANDLER_INIT_RESROUCES);
                mPhoneStateHandler.sendEmptyMessage(HANDLER_GATHER_PHONE_BASIC_INFO);
                mPhoneStateHandler.sendEmptyMessage(HANDLER_SETUP_CONNECTION_CHANGED_CALLBACK);
                mPhoneStateHandler.sendEmptyMessage(HANDLER_SETUP_PHONE_STATE_INTENT_RECEIVER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service onDestroy");
        try {
            if( mPhoneStateThread !=null ) {
                // quit discards messages still queued, so a pending delayed SIM check or state
                // change is dropped rather than handled.
                mPhoneStateThread.quit();
            }
            // Skipped when the receiver was already unregistered after all SIMs were ready,
            // because the field is then null.
            if (mPhoneServiceStateReceiver != null) {
                unregisterReceiver(mPhoneServiceStateReceiver);
            }
            if (connectStateMonitor != null) connectStateMonitor.disable(PhoneStateService.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first collapses repeated starts into one check; for example, three starts 300
        // ms apart give one check 1000 ms after the third.
        mPhoneStateHandler.removeMessages(HANDLER_CHECK_SIM_CHANGE);
        mPhoneStateHandler.sendEmptyMessageDelayed(HANDLER_CHECK_SIM_CHANGE, DELAY_CHECK_SIM_READY);
        // Runs on the main thread, unlike the handler's call, which is why the setup method is
        // synchronized.
        setupPhoneServiceStateReceiver();
        Log.i(TAG,"Service onStartCommand START_STICKY");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    private void initPhoneStateThread() {
        mPhoneStateThread = new HandlerThread("phone_get_state_thread");
        mPhoneStateThread.start();
        // Creates a handler running on the HandlerThread.
        mPhoneStateHandler = new Handler(mPhoneStateThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_INIT_RESROUCES:
                        initResources();
                        break;
                    case HANDLER_GATHER_PHONE_BASIC_INFO:
                        mGetInfo.gatherPhoneBasicInformation();
                        break;
                    case HANDLER_SETUP_CONNECTION_CHANGED_CALLBACK:
                        setupConnectionChangedCallback();
                        break;
                    case HANDLER_SETUP_PHONE_STATE_INTENT_RECEIVER:
                        setupPhoneServiceStateReceiver();
                        break;
                    case HANDLER_PHONE_SATE_CHANGE:
                    {
                        // arg1 carries the slot and arg2 the ServiceState state, packed by
                        // PhoneServiceStateReceiver.
                        int phone_id = msg.arg1;
                        int service_state = msg.arg2;
                        // This local helper shadows the field of the same name inside this case.
                        SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
                        Log.d(TAG, "==========HANDLER_PHONE_SATE_CHANGE===========Service state:" + phone_id + ":" + service_state );
                        // Only STATE_IN_SERVICE counts; any other state, such as out of service or
                        // power off, stores status 3 for that slot.
                        if (service_state == ServiceState.STATE_IN_SERVICE ) {
                            // phone status 0: ready, 3: not ready
                            mSharedPreferencesHelper.setPhoneStatus(phone_id, 0);
                            // Without multi-SIM the broadcast slot is ignored and all data goes
                            // under index 10000.
                            if (mGetInfo.isMultiSimEnabled()) {
                                checkPhoneStateInService(phone_id);
                            } else {
                                // 10000 is the index used when multi-SIM is disabled
                                checkPhoneStateInService(10000);
                            }
                            // Runs before the readiness test below, which reads the SIM MCC/MNC
                            // back from preferences.
                            checkAllPhoneStateReady();
                            // Called only for its effect; the return value is discarded.
                            mGetInfo.isNetworkInfoPartialExist();

                            // A slot counts as done when its SIM state is anything other than
                            // SIM_STATE_READY, or when it is ready and a non-empty SIM MCC/MNC is
                            // stored. Example: SIM1 ready with an empty value and SIM2 absent
                            // gives false and true, so bReady is false and the receiver stays.
                            boolean bReady = false;
                            if( mGetInfo.isMultiSimEnabled() ) {
                                boolean bSIM1Ready = false, bSIM2Ready = false;
                                if (mTPMgr.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                                    String sSIMMCCMNC = mSharedPreferencesHelper.getSIMMCCMNC(0);
                                    if ( TextUtils.isEmpty(sSIMMCCMNC) ) {
                                        bSIM1Ready = false;
                                    } else {
                                        bSIM1Ready = true;
                                        Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE GET SIM1 ready");
                                    }

                                } else {
                                    // Any non-READY state lands here, not only an absent SIM, so a
                                    // locked SIM also counts as done.
                                    bSIM1Ready = true;
                                    Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE No SIM1 inserted: ");
                                }

                                if (mTPMgr.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                                    String sSIMMCCMNC = mSharedPreferencesHelper.getSIMMCCMNC(1);
                                    if ( TextUtils.isEmpty(sSIMMCCMNC) ) {
                                        bSIM2Ready = false;
                                    } else {
                                        bSIM2Ready = true;
                                        Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE GET SIM2 ready");
                                    }

                                } else {
                                    bSIM2Ready = true;
                                    Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE No SIM2 inserted: ");
                                }
                                bReady = (bSIM1Ready && bSIM2Ready)?true:false;
                            } else {
                                // Single-SIM path applies the same rule to index 10000.
                                if (mTPMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                                    String sSIMMCCMNC = mSharedPreferencesHelper.getSIMMCCMNC(10000);
                                    if (! TextUtils.isEmpty(sSIMMCCMNC) ) {
                                        bReady = true;
                                        Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE GET SIM1 ready");
                                    }
                                } else {
                                    bReady = true;
                                    Log.d(TAG, "HANDLER_PHONE_SATE_CHANGE No SIM inserted: ");
                                }
                            }

                            // Unregistering stops service-state updates until
                            // HANDLER_CHECK_SIM_CHANGE or onStartCommand registers a new receiver.
                            if( bReady ) {
                                Log.i(TAG, "HANDLER_PHONE_SATE_CHANGE Collect SIM info completed, unregisterReceiver");
                                try {
                                    Log.d(TAG,"mPhoneServiceStateReceiver getDebugUnregister: " + mPhoneServiceStateReceiver.getDebugUnregister());
                                    Log.d(TAG,"mPhoneServiceStateReceiver: " + mPhoneServiceStateReceiver);
                                    if (mPhoneServiceStateReceiver != null) {
                                        unregisterReceiver(mPhoneServiceStateReceiver);
                                        // Clearing the field lets setupPhoneServiceStateReceiver
                                        // register again and makes onDestroy skip the unregister.
                                        mPhoneServiceStateReceiver = null;
                                        Log.d(TAG,"mPhoneServiceStateReceiver unregistered: " + mPhoneServiceStateReceiver);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG,"unregisterReceiver error: " + e);
                                }
                            }
                        } else {
                            mSharedPreferencesHelper.setPhoneStatus(phone_id, 3);
                        }
                        break;
                    }
                    case HANDLER_CHECK_SIM_CHANGE:
                        Log.d(TAG, "==========HANDLER_CHECK_SIM_CHANGE===========");
                        // Re-registers the receiver if readiness had removed it, then rereads SIM
                        // data for every ready slot.
                        setupPhoneServiceStateReceiver();
                        checkAllPhoneStateReady();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Must run before any other handler message, since all of them dereference mGetInfo or mTPMgr.
     */
    private void initResources() {
        try {
            if( mGetInfo == null ) {
                mGetInfo = GetInfo.getInstance(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mTPMgr == null) {
            mTPMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        // Both slots 0 and 1 are reset even without multi-SIM; index 10000 is not reset here.
        mSharedPreferencesHelper.setPhoneStatus(0, 3);
        mSharedPreferencesHelper.setPhoneStatus(1, 3);
    }

    /**
     * Gathers network-side data for the slot through GetInfo, then logs the values stored in
     * preferences under the same index.
     */
    private void checkPhoneStateInService( int id ) {
        // code to test network tech & related information
        mGetInfo.getNetworktype( id );
        mGetInfo.getMCCMNC( id );
        mGetInfo.getCellLocation( id );

        Log.printPrivacyLog(TAG, "[checkPhone1StateInService],id:"+ id +",Networktype:"+mSharedPreferencesHelper.getNetworkType(id)+ ", MCCMNC:"+
                mSharedPreferencesHelper.getMCCMNC(id) + ", CellLocation:"+mSharedPreferencesHelper.getCellLocation(id));
    }

    /**
     * Gathers SIM-side data (phone type, SIM MCC/MNC, ICCID, IMSI) through GetInfo; called only
     * for slots whose SIM is ready.
     */
    private void checkPhoneStateReady( int id ) {
        mGetInfo.getPhoneType(id);

        mGetInfo.getSIMMCCMNC(id);
        mGetInfo.getICCID(id);
        mGetInfo.getIMSI(id);

        Log.printPrivacyLog(TAG, "[checkPhoneStateReady], id:"+ id +", IMSI:"+
                mSharedPreferencesHelper.getIMSI(id)+ ", SIMMCCMNC:"+
                mSharedPreferencesHelper.getSIMMCCMNC(id) + ", ICCID:"+
                mSharedPreferencesHelper.getICCID(id));

    }
    /**
     * The monitor is kept in a field so onDestroy can unregister the same callback object.
     */
    private void setupConnectionChangedCallback(){
        connectStateMonitor = new ConnectionStateMonitor();
        connectStateMonitor.enable(PhoneStateService.this);
    }

    /**
     * Sets each slot's status from its SIM state and gathers SIM data for ready slots. One try
     * covers the whole body, so an exception in slot 0 skips slot 1.
     */
    public void checkAllPhoneStateReady() {
        try {

            SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
            if (mGetInfo.isMultiSimEnabled()) {
                if (mTPMgr.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                    Log.i(TAG, " GET SIM1 ready");
                    mSharedPreferencesHelper.setPhoneStatus(0, 0);
                    checkPhoneStateReady(0);
                } else {
                    mSharedPreferencesHelper.setPhoneStatus(0, 3);
                }

                if (mTPMgr.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                    Log.i(TAG, " GET SIM2 ready");
                    mSharedPreferencesHelper.setPhoneStatus(1, 0);
                    checkPhoneStateReady(1);
                } else {
                    mSharedPreferencesHelper.setPhoneStatus(1, 3);
                }
            } else {
                if (mTPMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    Log.i(TAG, " GET SIM1 ready");
                    mSharedPreferencesHelper.setPhoneStatus(10000, 0);
                    checkPhoneStateReady(10000);
                } else {
                    mSharedPreferencesHelper.setPhoneStatus(10000, 3);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Network callback whose only action is to broadcast a package-local connectivity intent.
     */
    public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

        final NetworkRequest mNetworkRequest;
        private ConnectionStateMonitor() {
            // A request with several transport types matches a network that has any one of them,
            // so both cellular and Wi-Fi networks qualify.
            mNetworkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

        }

        private void enable(Context context) {
            try {
                // Errors from registration are only printed, leaving the service running without
                // connectivity broadcasts.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                cm.registerNetworkCallback(mNetworkRequest, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Stop listening for network changes.
        public void disable(Context context) {
            // Must receive the same callback instance that enable registered.
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAvailable( Network network ) {
            // Fires once per matching network that becomes available, so Wi-Fi and cellular coming
            // up give two broadcasts. This runs on ConnectivityManager's callback thread, not the
            // service's handler thread.
            Intent intent = new Intent("com.ralneza.autoregistration.CaivsConnectivityChanged");
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(PhoneStateService.this.mContext.getPackageName());
            PhoneStateService.this.mContext.sendBroadcast(intent);
            Log.d(TAG, "Network Changed sent CaivsConnectivityChanged.");
        }

    }

    public synchronized void setupPhoneServiceStateReceiver(){
        // The null check prevents double registration. Registering the same receiver twice would
        // mean each change is delivered twice. onStartCommand (main thread) and the handler thread
        // both call this, hence synchronized.
        if (mPhoneServiceStateReceiver != null) {
            Log.printPrivacyLog(TAG, "setupPhoneServiceStateReceiver: already registered!");
            return;
        }
        // Without a handler argument, onReceive runs on the main thread, which is why it only
        // posts a message.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SERVICE_STATE);
        mPhoneServiceStateReceiver = new PhoneServiceStateReceiver();
        registerReceiver(mPhoneServiceStateReceiver, filter);
        Log.printPrivacyLog(TAG, "******setupPhoneServiceStateReceiver: ******");
    }

    /**
     * Turns each service-state broadcast into a HANDLER_PHONE_SATE_CHANGE message so telephony
     * reads and preference writes happen on the handler thread.
     */
    public class PhoneServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SERVICE_STATE.equals(intent.getAction())) {
                // A broadcast without a "slot" extra is treated as slot 0.
                int phone_id = intent.getIntExtra("slot", 0);
                ServiceState mServiceState = ServiceState.newFromBundle(intent.getExtras());
                // The field check drops broadcasts that arrive after the handler has already
                // cleared and unregistered this receiver.
                if (mServiceState != null && mPhoneServiceStateReceiver != null) {
                    final int radioState = mServiceState.getState();

                    Message msg = mPhoneStateHandler.obtainMessage();
                    msg.what = HANDLER_PHONE_SATE_CHANGE;
                    msg.arg1 = phone_id;
                    msg.arg2 = radioState;
                    mPhoneStateHandler.sendMessage(msg);
                    Log.d(TAG, "Service state:" + phone_id + ":" + radioState );


                }
            }
        }
    }

}
