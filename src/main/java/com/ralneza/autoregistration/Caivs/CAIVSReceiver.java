package com.ralneza.autoregistration.Caivs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralneza.autoregistration.CommandHandler.CommandHandler;
import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.DateHelper;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.LocationFinder;
import com.ralneza.autoregistration.Util.Log;
import com.ralneza.autoregistration.Util.NetworkUtil;
import com.ralneza.autoregistration.Util.SMSUtils;
import com.ralneza.autoregistration.Util.ScheduleManager;
import com.ralneza.autoregistration.Util.Utils;
import com.ralneza.autoregistration.common.Constants;
import com.ralneza.autoregistration.common.IntentUtil;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CAIVSReceiver {
    private static String TAG = ConfigManager.CAIVS_TAG + CAIVSReceiver.class.getSimpleName();
    private static Context mContext;
    boolean mIsInit = false;
    private GetInfo mGetInfo;
    private FileHelper mFileHelper;
    private CAIVSData mCaivsData;
    private ConfigManager mConfigManager;
    private ScheduleManager mScheduleManager;
    private SharedPreferencesHelper mSharedPreferencesHelper;

    private void initParameter(Context context){
        try {
            if (mCaivsData == null){
                mCaivsData = CAIVSData.getInstance();
            }else{
                mCaivsData.loadPropertyData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            mGetInfo = GetInfo.getInstance(context);
            Log.printPrivacyLog(TAG, "Radio:" + mGetInfo.getRadio_imei());

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        CommandHandler.getInstance(mContext);
        mFileHelper = FileHelper.getInstance(context);
        mConfigManager = ConfigManager.getInstance(context);

        mScheduleManager = ScheduleManager.getInstance(mContext);
        mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = "";
        String type = "";
        String simNumber = "";

        if (intent.getAction() != null) {
            action = intent.getAction();
            Log.i(TAG, " action = " + action);
        }

        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
            Log.i(TAG, " type = " + type);
        }

        if (intent.getStringExtra("number") != null) {
            simNumber = intent.getStringExtra("number");
            Log.i(TAG, " simNumber = " + simNumber);
        }

        if (!mIsInit) {
            initParameter(context);
            mIsInit = true;
        }

        if ((Intent.ACTION_TIME_TICK.equals(action) || "android.intent.action.ACTION_TIME_CHANGED".equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || "android.intent.action.TIME_SET".equals(action))) {
            mSharedPreferencesHelper.setLastUpdateTime(System.currentTimeMillis());
            Log.d(TAG,"=***** Time change update current time: " + DateHelper.covertMsToString(System.currentTimeMillis()) + " *****=");
        }

        if ("FAKE_ELAPSE_HOURS".equals(action)) {
            int hours = intent.getIntExtra("hours", 0);

            mSharedPreferencesHelper.setIsConfigModified(true);
            mSharedPreferencesHelper.setElapsedTime(hours * 3600L * 1000L);

            Log.d(TAG, "=***** FAKE_ELAPSE_HOURS:" + hours + " *****=");
            CommandHandler.getInstance(mContext).startRegister(type, simNumber);
            return;

        } else if ("FAKE_ELAPSE_DAYS".equals(action)) {
            int days = intent.getIntExtra("days", 0);

            mSharedPreferencesHelper.setIsConfigModified(true);
            mSharedPreferencesHelper.setElapsedTime(days * 3600L * 24L * 1000L);

            Log.d(TAG, "=***** FAKE_ELAPSE_DAYS:" + days + " *****=");
            CommandHandler.getInstance(mContext).startRegister(type, simNumber);
            return;

        } else if ("FAKE_ELAPSE_PHASE".equals(action)) {
            int phase = intent.getIntExtra("phase", 0);

            mSharedPreferencesHelper.setIsConfigModified(true);

            Long[] phaseArray = {0L, Long.valueOf(ConfigManager.Phase1), Long.valueOf(ConfigManager.Phase2),
                    Long.valueOf(ConfigManager.Phase3), Long.valueOf(ConfigManager.Phase4)};
            if (phase < phaseArray.length) {
                long currentPhasePeriod = phaseArray[phase];
                mSharedPreferencesHelper.setElapsedTime(currentPhasePeriod);
                Log.d(TAG, "=***** FAKE_ELAPSE_PHASE:" + phase + ", elapseTime:" + currentPhasePeriod + " *****=");
                CommandHandler.getInstance(mContext).startRegister(type, simNumber);
            }
            return;

        } else if ("CAIVS_TEST_ALLOW_LOG_LEVEL".equals(action)) {
            int level = intent.getIntExtra("level", 0);
            mSharedPreferencesHelper.setAllowLogLevel(level);
            mSharedPreferencesHelper.setIsConfigModified(true);
            Log.d(TAG, "=***** CAIVS_TEST_ALLOW_LOG_LEVEL:" + level + " *****=");

            Log.v(TAG, "CAIVS_TEST_ALLOW_LOG_LEVEL v: ");
            Log.d(TAG, "CAIVS_TEST_ALLOW_LOG_LEVEL d: ");
            Log.i(TAG, "CAIVS_TEST_ALLOW_LOG_LEVEL i: ");
            Log.e(TAG, "CAIVS_TEST_ALLOW_LOG_LEVEL e: ");
            return;

        } else if ("com.ralneza.autoregistration.SIM_IN_SERVICE".equals(action)) {
            // SIM in service needs no handling here

        } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            Log.d(TAG, "=***** SIM_STATE_CHANGED *****=");
            IntentUtil.startService(context, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
            return;

        } else if ("CAIVS_TEST_SMS".equals(action)) {
            String phase = intent.getStringExtra("phase");
            mSharedPreferencesHelper.setIsConfigModified(true);

            Log.d(TAG, "=***** CAIVS_TEST_SMS: *****=");
            SMSUtils.getInstance().sendToChinaSMS(context);

            GetInfo.SendType = "SMS";
            String smsContent = GetInfo.getInstance(context).DualSIMgetAllInfo();
            Log.d(TAG, "CAIVS_TEST_SMS: " + smsContent);
            return;

        } else if ("CAIVS_TEST_INDIA_SMS".equals(action)) {
            Log.d(TAG, "=***** CAIVS_TEST_INDIA_SMS: *****=");
            SMSUtils.getInstance().sendToIndiaSMS(context);

            mSharedPreferencesHelper.setIsConfigModified(true);
            return;

        } else if ("CAIVS_TEST_RESENT".equals(action)) {
            Log.d(TAG, "=***** CAIVS_TEST_RESENT: *****=");
            Utils.checkResendMandatory(context);
            mSharedPreferencesHelper.setIsConfigModified(true);
            return;

        } else if ("CAIVS_FORCE_SEND".equals(action)) {
            Log.d(TAG, "=***** CAIVS_FORCE_SEND: *****=");
            CommandHandler.getInstance(mContext).sendToServer("TYPE_SEND_IMMEDIATELY", "");
            mSharedPreferencesHelper.setIsConfigModified(true);
            return;

        } else if ("CAIVS_CLEAR_INFO".equals(action)) {
            Log.e(TAG, "=***** CAIVS_CLEAR_INFO *****=");
            Utils.clearAllRecord(mContext);
            return;

        } else if ("CAIVS_PRINT_INFO".equals(action)) {
            Log.d(TAG, "=***** CAIVS_PRINT_INFO *****=");
            printInfo(mContext);
            return;

        } else if ("CAIVS_FORCE_DONE".equals(action)) {
            Log.d(TAG, "=***** CAIVS_FORCE_DONE *****=");
            mSharedPreferencesHelper.setIsConfigModified(true);
            IntentUtil.forcePackageDone(mContext);

            return;
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            Log.e(TAG, "=***** BATTERY_LOW *****=");
            IntentUtil.startService(context, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
            mScheduleManager.updateAlivePeriod();
            return;

        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            Log.e(TAG, "=***** ACTION_SHUTDOWN *****=");
            GetInfo.isRegistering = false;
            mScheduleManager.updateAlivePeriod();
            mSharedPreferencesHelper.setShutDownAction();
            return;

        } else if (action.equals("com.ralneza.autoregistration.startregistercaivs")) {
            Log.i(TAG, "=***** START CAIVS *****=");
            if (mGetInfo.isMultiSimEnabled()) {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int simReadyFirst = telMgr.getSimState(0);
                int simReadySecond = telMgr.getSimState(1);
                if (simReadyFirst == TelephonyManager.SIM_STATE_READY
                        || simReadySecond == TelephonyManager.SIM_STATE_READY) {
                    IntentUtil.startService(context, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
                } else {
                    Log.i(TAG, "Caivs boot but sim not ready wait 3 min start service");
                    IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.CaivsStartService", 3, context);
                }
            } else {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int simReady = telMgr.getSimState();
                if (simReady == TelephonyManager.SIM_STATE_READY) {
                    IntentUtil.startService(context, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
                } else {
                    Log.i(TAG, "Caivs boot but sim not ready wait 3 min start service");
                    IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.CaivsStartService", 3, context);
                }
            }
            IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.CaivsStartPolling", 10.0F, context);
        }

        if (action.equals("com.ralneza.autoregistration.CaivsStartService")) {
            Log.i(TAG, "Caivs wait 3 min completed start service");
            IntentUtil.startService(context, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
        }

        if (action.equals("com.ralneza.autoregistration.CaivsStartPolling")
                || action.equals("com.ralneza.autoregistration.CaivsRegisterPolling")
                || action.equals("com.ralneza.autoregistration.IndiaSMSPolling")
                || action.equals("com.ralneza.autoregistration.CaivsConnectivityChanged")
                || action.equals("com.ralneza.autoregistration.CaivsRegisterPollingNetWork")
                || action.equals("com.ralneza.autoregistration.IndiaSMSPollingNetWork")) {
            SharedPreferences sharePreference = mSharedPreferencesHelper.getSharePreference();
            long connectivityChangedTime = mSharedPreferencesHelper.getConnectivityChangedTime();
            if (!GetInfo.isBootCompleted) {
                Log.e(TAG, " CAIVS NOT BOOT COMPLETE");
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - connectivityChangedTime < 0) {
                Log.e(TAG, " TIME NOT RIGHT SET connectivityChangedTime = 0");
                connectivityChangedTime = 0;
            }

            Log.i(TAG, " currentTime = " + currentTime + ","
                    + "connectivityChangedTime = " + connectivityChangedTime);

            if (action.equals("com.ralneza.autoregistration.CaivsConnectivityChanged")) {
                Log.i(TAG, "=***** CaivsConnectivityChanged *****=");
                // Ignore connectivity changes arriving within the throttle interval
                long lastRequestPeriod = currentTime - connectivityChangedTime;
                if (lastRequestPeriod <= Constants.CONNECTIVITY_CHANGED_INTERVAL) {
                    Log.d(TAG, "CaivsConnectivityChanged: CONNECTIVITY_CHANGED_INTERVAL:" + Constants.CONNECTIVITY_CHANGED_INTERVAL / 60000L + " min");
                    Log.e(TAG, "CAIVS CONNECTIVITY IS TOO FAST RETURN:" + lastRequestPeriod);
                    return;
                } else {
                    Log.i(TAG, "CAIVS CONNECTIVITY TRY TO REGISTER");
                    mSharedPreferencesHelper.setConnectivityChangedTime(currentTime);
                    Utils.delay(20, new Utils.DelayCallback() {
                        @Override
                        public void afterDelay() {
                            Utils.checkResendMandatory(context);
                            Utils.checkSendImmediately(context);
                            Utils.checkSimChange(context);
                            Utils.checkResendModelName(context);
                        }
                    });
                }
            }

            if (action.equals("com.ralneza.autoregistration.CaivsStartPolling") || action.equals("com.ralneza.autoregistration.CaivsConnectivityChanged")) {
                if (TextUtils.isEmpty(mCaivsData.GetTime())) {
                   
                    long aliveHours = mScheduleManager.updateAlivePeriod();
                    if (aliveHours <= Long.parseLong(ConfigManager.StartCaivsTime)) {
                        IntentUtil.CaivsPollingFunction(
                                "com.ralneza.autoregistration.CaivsStartPolling",
                                context.getResources().getInteger(R.integer.POLLING_INTERVAL),
                                context);
                        Log.d(TAG, "Not reach 6 hours polling next hour");
                        Log.i(TAG, " Invalid time, return!!!");
                        return;
                    }

                    Long currentTimeMillis = System.currentTimeMillis();
                    mCaivsData.SetTime(String.valueOf(currentTimeMillis));
                   
                    mCaivsData.SavePropertyToXML();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTimeStr = simpleDateFormat.format(new Date(currentTimeMillis));
                    IntentUtil.CaivsCancelPolling("com.ralneza.autoregistration.CaivsStartPolling", context);
                    IntentUtil.CaivsStartIntent(context);
                    Log.i(TAG, "Time is valid, StartTime = " + currentTimeStr);
                } else {
                    if (action.equals("com.ralneza.autoregistration.CaivsStartPolling")) {
                        Log.i(TAG, " Already got read time and not CONNECTIVITY_CHANGE , Start polling");
                        IntentUtil.CaivsCancelPolling("com.ralneza.autoregistration.CaivsStartPolling", context);
                        IntentUtil.CaivsStartIntent(context);
                    }
                }
            }

            if (action.equals("com.ralneza.autoregistration.CaivsConnectivityChanged")) {
                IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.CaivsRegisterPollingNetWork", 10.0F, context);
                if (ConfigManager.LocaleCaivs.equals("CAIVS-INDIA")) {
                    IntentUtil.sendBroadcast(context, "com.ralneza.autoregistration.IndiaSMSPollingNetWork");
                }
            }

            if (action.equals("com.ralneza.autoregistration.CaivsRegisterPolling") || action.equals("com.ralneza.autoregistration.CaivsRegisterPollingNetWork")) {
                mScheduleManager.updateAlivePeriod();

                if (action.equals("com.ralneza.autoregistration.CaivsRegisterPolling")) {
                 
                    Random r = new Random();
                    int interval_index = r.nextInt(ConfigManager.CheckIntervals.length);
                    int interval = ConfigManager.CheckIntervals[interval_index];
                    IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.CaivsRegisterPolling", interval, context);
                    Log.i(TAG, " Register Polling in next " + interval + " minutes");
                }
                CommandHandler.getInstance(mContext).startRegister(type, simNumber);
            }

            if (action.equals("com.ralneza.autoregistration.IndiaSMSPolling") || action.equals("com.ralneza.autoregistration.IndiaSMSPollingNetWork")) {
                Log.i(TAG, "Caivs In INDIA SMS Polling Time");

             
                int interval = sharePreference.getInt("INDIASMS", 1);
                boolean doRegister = GetInfo.isSMSRegistering;

                if (action.equals("com.ralneza.autoregistration.IndiaSMSPollingNetWork")) {
                    if (doRegister) {
                        Log.e(TAG, " INDIA SMSPolling Registring do nothing");
                    } else {
                        Log.i(TAG, "INDIA SMS NETWORK CHANGE SET SMSNetwork = true");
                        GetInfo.SMSNetwork = true;
                    }
                }

                if (action.equals("com.ralneza.autoregistration.IndiaSMSPolling")) {
                    if (doRegister){
                        Log.i(TAG, " INDIA SMSPolling Registring do nothing");
                    } else {
                        Log.i(TAG, "INDIA SMS Polling SET SMSNetwork = false");
                        GetInfo.SMSNetwork = false;
                    }

                    IntentUtil.CaivsPollingFunction("com.ralneza.autoregistration.IndiaSMSPolling", (interval * 60), context);
                    Log.i(TAG, "Caivs India SMS Polling register = " + (interval * 60));
                }

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, " Caivs have INDIA send SMS permission");
                    SMSUtils.getInstance().sendToIndiaSMS(context);
                } else {
                    Log.i(TAG, "Caivs have no INDIA send SMS permission");
                }
            }
        }

        if (action.equals("com.ralneza.autoregistration.AUTO_REGISTERATION")) {
            Log.i(TAG, "Caivs in AUTO_REGISTERATION");
            CommandHandler.getInstance(mContext).startRegister(type, simNumber);
        }

        if (action.equals("com.ralneza.autoregistration.action_location_update")) {
            Log.i(TAG, "ACTION_LOCATION_UPDATE Location");
            Bundle locationBundle = intent.getBundleExtra("location");
            Double lat = locationBundle.getDouble("lat");
            Double lon = locationBundle.getDouble("lon");
            if (LocationFinder.isRightLocation(lat, lon)) {
                SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
                sharedPreferencesHelper.setLon(lon.toString());
                sharedPreferencesHelper.setLat(lat.toString());
            }
        }
    }

    public void printInfo(Context context) {
        mSharedPreferencesHelper.setIsConfigModified(true);
        mScheduleManager.updateOffPeriod();
        mScheduleManager.updateAlivePeriod();
        int sentCount = mSharedPreferencesHelper.getSentCount();
        String sentHistory = mSharedPreferencesHelper.getSentHistory();
        String token = GetInfo.getToken();
        int netInfoComplete = mFileHelper.readNetInfoComplete();
        String iswitchInfo = GetInfo.getAdditionalDebugData(context);
        String collectRawData;
        if (mGetInfo.isMultiSimEnabled()) {
            collectRawData = CAIVSData.getInstance().GetRegisteredDualData();
        }else{
            collectRawData = CAIVSData.getInstance().GetRegisteredData();
        }

        FileHelper.getRegisterPhase();
        String sharedPreferenceContent = mSharedPreferencesHelper.getSharedPreferenceContent();
        int maxAllowSendCount = mConfigManager.getMaxAllowSendCount();
        int restartCount = mSharedPreferencesHelper.getRestartCount();
        String scheduleHistory = mSharedPreferencesHelper.getScheduleHistory();
        String ssid = NetworkUtil.getSSID(mContext);
        String wifiMacAddress = NetworkUtil.getWifiMac(mContext);
        String netWorkType = NetworkUtil.getNetworkType(mContext);
        try {
            Log.d(TAG, "version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String sendMessage;
        if (mGetInfo.isMultiSimEnabled()) {
            sendMessage = mGetInfo.DualSIMgetAllInfo();
        }else{
            sendMessage = mGetInfo.getAllInfo();
        }
        Log.d(TAG, "sendMessage : " + sendMessage);
        Log.d(TAG, "ssid : " + ssid);
        Log.d(TAG, "wifiMac : " + wifiMacAddress);
        Log.d(TAG, "networktype : " + netWorkType);
        Log.d(TAG, "AdditionalDebugData : " + iswitchInfo);
        Log.d(TAG, "getPackageVersion: " + mGetInfo.getPackageVersion());
        Log.d(TAG, "sentCount: " + sentCount);
        Log.d(TAG, "sentHistory: " + sentHistory);
        Log.d(TAG, "scheduleHistory: " + scheduleHistory);
        Log.d(TAG, "collectRawData: " + collectRawData);
        Log.d(TAG, "token: " + token);
        Log.d(TAG, "maxAllowSendCount: " + maxAllowSendCount);
        Log.d(TAG, "restartCount: " + restartCount);
        Log.d(TAG, "netInfoComplete: " + netInfoComplete);
        Log.d(TAG, "RemoteServerURL: " + RemoteFileControl.RemoteServerURL);
        Log.d(TAG, "Is Sim Ready (" + "DUAL_FIRST_DESCRIPTION_ID" + ") : " + GetInfo.isSimReady(0));
        Log.d(TAG, "Is Sim Ready (" + "DUAL_SECOND_DESCRIPTION_ID" + ") : " + GetInfo.isSimReady(1));
        Log.d(TAG, "Is Sim Ready (" + "SINGLE_DESCRIPTION_ID" + ") : " + GetInfo.isSimReady(10000));
        Log.d(TAG, "sharedPreferenceContent: " + sharedPreferenceContent);
    }
}
