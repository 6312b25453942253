/*
 * Utility checks that decide when the registration client starts one of its register flows, plus
 * helpers for dates, parsing and delays. Each check* method reads persisted flags from
 * SharedPreferencesHelper and state from FileHelper, ConfigManager or GetInfo. When its conditions
 * hold, it calls CommandHandler.startRegister with a type string and returns true, so callers
 * learn whether a send was started. isNeedResendMandatory uses parser to look for fields in the
 * semicolon-separated record that CAIVSData keeps. The remaining helpers are stateless.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.CommandHandler.CommandHandler;
import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
    static String TAG = ConfigManager.CAIVS_TAG + Utils.class.getSimpleName();
    public static final int DEFAULT_FACTORY_DATE_BUFFER = 2;
    /**
     * Fallback used only when the build-date property is empty.
     */
    public static final String DEFAULT_FACTORY_DATE = "2017-01-02 00:00:00";
    /**
     * Derives a floor date from the build time: January 2 (DEFAULT_FACTORY_DATE_BUFFER is used as
     * the day of month), 12:00:00.000 of the build's year. For example, a build in the middle of
     * some year Y yields Y-01-02 12:00:00, formatted by DateHelper.
     */
    public static String getFactoryDate() {
        String factoryDate = DEFAULT_FACTORY_DATE;
        // The property holds seconds since the epoch, hence the multiplication by 1000 below; a
        // non-numeric value makes Long.valueOf throw NumberFormatException out of this method.
        String sysTime = SystemProperties.get("ro.build.date.utc");

        if(!TextUtils.isEmpty(sysTime)){
            long timestampMs = Long.valueOf(sysTime);
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(timestampMs * 1000);
            // Only the year is kept; month, day and time are overwritten in the default time zone.
            date.set(Calendar.MONTH, 0);
            date.set(Calendar.DAY_OF_MONTH, DEFAULT_FACTORY_DATE_BUFFER);
            date.set(Calendar.HOUR_OF_DAY, 12);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            factoryDate = DateHelper.getStringFromCalendar(date);
        } else {
            Log.d(TAG, "Only default factoryTime: " + factoryDate);
        }
        return factoryDate;
    }

    /**
     * True only when the clock is strictly later than the factory date, so a clock reset to before
     * the build year reads as invalid.
     */
    public static boolean isValidDate() {
        long currentTime = System.currentTimeMillis();
        String factoryTime = getFactoryDate();

        if (currentTime > DateHelper.covertStringToMs(factoryTime)) {
            return true;
        }
        return false;
    }

    /**
     * Wipes all three stores of registration state: preferences, the CAIVSData record and
     * FileHelper's files.
     */
    public static void clearAllRecord(Context context) {
        SharedPreferencesHelper.getInstance(context).clearSharedPreference();
        CAIVSData.getInstance().resetFile();
        FileHelper.getInstance(context).removeAllFile();
    }

    /**
     * Starts the mandatory resend only when it has not been flagged as done and the registered
     * record lacks a field that now has a value; isNeedResendMandatory is evaluated even when the
     * flag is already set.
     */
    public static boolean checkResendMandatory(Context context) {
        boolean isResendMandatory = SharedPreferencesHelper.getInstance(context).getIsResendMandatory();
        boolean needToResend = isNeedResendMandatory(context);

        Log.d(TAG, "checkResendMandatory: isResendMandatory from shared pref:" + isResendMandatory);
        if (!isResendMandatory && needToResend){
            Log.d(TAG,"====Send ResendPSN event.");
            CommandHandler.getInstance(context).startRegister("TYPE_RESEND_MANDATORY_PHASE", "");
            return true;
        } else {
            Log.e(TAG, "====checkResendMandatory: no need to resend");
            return false;
        }
    }

    /**
     * Same pattern as checkResendModelName's counterpart above, gated on the build matching the
     * configured resend project and version.
     */
    public static boolean checkResendModelName(Context context) {
        boolean isResendModel = SharedPreferencesHelper.getInstance(context).getIsResendModel();
        boolean inResendModelProject = isInResendModelProject(context);

        Log.d(TAG, "checkResendModelName: isResendModel:" + isResendModel);
        if(!isResendModel && inResendModelProject){
            Log.d(TAG,"====Send ResendModelName event.");
            CommandHandler.getInstance(context).startRegister("TYPE_RESEND_MODEL_PHASE", "");
            return true;
        } else {
            Log.e(TAG, "====checkResendModelName: no need to resend");
            return false;
        }
    }

    /**
     * Starts one SIM-changed register per number for which isSimExist returns true, passing that
     * number, so several numbers can start several flows; it returns false without looking at
     * numbers when the additional phase is unsupported.
     */
    public static boolean checkSimChange(Context context) {
        ArrayList<String> mPhoneNumber = GetInfo.getPhoneNumbers(context);
        Log.printPrivacyLog(TAG," checkSimChange mPhoneNumber:" + mPhoneNumber);
        boolean isMessageToBeSended = false ;
        if(!ConfigManager.isSupportAdditionalPhase(context))
            return false ;
        for (String phoneNumber : mPhoneNumber ) {
            if(SharedPreferencesHelper.getInstance(context).isSimExist(phoneNumber)){
                Log.d(TAG," PhoneNumber is not exist, send message to server.:" + phoneNumber);
                isMessageToBeSended = true ;
                CommandHandler.getInstance(context).startRegister("TYPE_SEND_IMMEDIATELY_SIM_CHANGED", phoneNumber);
            }

        }

        return isMessageToBeSended ;
    }

    public static boolean checkSendImmediately(Context context) {
        boolean isSendImmediately = SharedPreferencesHelper.getInstance(context).getIsSendImmediately();
        boolean isSupportAdditionalPhase = ConfigManager.isSupportAdditionalPhase(context);
        long registerPhase = FileHelper.getRegisterPhase();
        int totalPhases = ConfigManager.totalPhases.length;

        Log.d(TAG, "checkSendImmediately: isSendImmediately:" + isSendImmediately);
        // Checked first, so once every phase is done no immediate send starts, whatever the flags
        // say.
        if (registerPhase >= totalPhases)
            return false ;
        if(isSupportAdditionalPhase && !isSendImmediately){
            CommandHandler.getInstance(context).startRegister("TYPE_SEND_IMMEDIATELY", "");
            return true;
        }
        return false;
    }

    /**
     * Fires a single extra send once the Phase4 interval has passed since registration, for
     * example Phase4 "86400000" and registerTime T gives expired once now exceeds T + 86400000,
     * provided registration happened (registerTime not 0).
     */
    public static boolean checkSendMoreThanOnce(Context context) {
        // Called for its side effect only; the returned instance is not used.
        FileHelper.getInstance(context);
        long registerTime = FileHelper.getRegisterTime();
        long registerPhase = FileHelper.getRegisterPhase();
        boolean isSendMoreThanOnce = SharedPreferencesHelper.getInstance(context).getIsSendMoreThanOnce();
        boolean isExpired = false;

        long currentTime = System.currentTimeMillis();
        // Long.parseLong throws NumberFormatException if Phase4 is not a plain number.
        if(Long.parseLong(ConfigManager.getInstance(context).Phase4) + registerTime < currentTime
           && registerPhase <= ConfigManager.getInstance(context).totalPhases.length && registerTime != 0){
            isExpired = true;
        }

        Log.d(TAG, "checkMoreThanOnce isSendMoreThanOnce:" + isSendMoreThanOnce + ", isExpired:" + isExpired);
        Log.d(TAG, "checkMoreThanOnce registerPhase:" + registerPhase + ", registerTime:" + registerTime);

        if(!isSendMoreThanOnce && isExpired){
            Log.d(TAG, "====Send once event.");
            CommandHandler.getInstance(context).startRegister("TYPE_SEND_ONCE", "");
            return true;
        }
        return false;
    }

    public static boolean isFinishSetupWizard(Context context) {
        // DEVICE_PROVISIONED defaults to 0 when unset, so an absent setting reads as not finished.
        int isSetupFinished = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        Log.d(TAG, "isFinishSetupWizard: " + isSetupFinished);
        return isSetupFinished == 1 ? true : false ;
    }

    /**
     * Both tests are substring matches: the build info must contain the project string, and the
     * version must contain at least one array entry; an empty array gives false.
     */
    public static boolean isInResendModelProject(Context context) {
        GetInfo.getInstance(context);
        String buildVersionInfo = GetInfo.getBuildVersionInfo();
        String version = GetInfo.getInstance(context).getVersion();
        String resendModelProject = context.getString(R.string.RESEND_MODEL_PROJECT);
        String[] resendModelVersion = context.getResources().getStringArray(R.array.RESEND_MODEL_VERSION);

        Log.d(TAG, "isInResendModelProject: buildVersionInfo:" + buildVersionInfo);
        Log.d(TAG, "isInResendModelProject: version:" + version);
        Log.d(TAG, "isInResendModelProject: resendProject:" + resendModelProject);

        if(!buildVersionInfo.contains(resendModelProject)){
            Log.e(TAG, "isInResendProject: not " + resendModelProject);
            return false;
        }
        Log.d(TAG, "======== ");
        boolean found = false;
        for(String ver: resendModelVersion) {
           Log.d(TAG, "isInResendProject: ver" + ver);
            if (version.contains(ver)) {
                found = true;
                break;
            }
        }
        Log.d(TAG, "======== ");
        return found;
    }

    /**
     * Returns true when a field the device can now supply is missing or empty in the registered
     * record, meaning that record was sent without it.
     */
    public static boolean isNeedResendMandatory(Context context) {
        String[] key = {"FPSN","I"};
        String[] realValue = null;
        GetInfo instance = GetInfo.getInstance(context);
        String collectRawData = "" ;
        // Multi-SIM devices read the dual record and phone ID slot 0; others read the single
        // record and slot 10000.
        if(instance.isMultiSimEnabled()){
            collectRawData = CAIVSData.getInstance().GetRegisteredDualData();
            realValue = new String[]{instance.getPSN(),
                    SharedPreferencesHelper.getInstance(context).getPhoneID(0)};
        } else {
            collectRawData = CAIVSData.getInstance().GetRegisteredData();
            realValue = new String[]{instance.getPSN(),
                    SharedPreferencesHelper.getInstance(context).getPhoneID(10000)};
        }

        Log.d(TAG,"isNeedResendMandatory: collectRawData:" + collectRawData);
        if (TextUtils.isEmpty(collectRawData)) {
            Log.e(TAG, "isNeedResendMandatory: collectRawData is null");
            return false;
        }

        int counter = 0 ;
        for (String k : key) {
            String realValues = realValue[counter++];
            Log.d(TAG,"isNeedResendMandatory: key:" + k);
            Log.d(TAG,"isNeedResendMandatory: real value:" + realValues);
            // Keys with no current value are skipped, since resending could not fill them.
            if(!TextUtils.isEmpty(realValues)){
                String rawData = parser(collectRawData,k);
                Log.d(TAG,"isNeedResendMandatory: rawdata:" + rawData);
                // parser returns "" both when the key is absent and when its field is empty.
                if(rawData.equals("")) {
                    Log.d(TAG,"isNeedResendMandatory: rawdata is null, return true. ");
                    return true ;
                }
            }
        }
        return false;
    }

    /**
     * delayTime is in seconds; new Handler() binds to the calling thread's Looper, so this must
     * run on a thread that has one, and the callback runs on that same thread.
     */
    public static void delay(int delayTime, final DelayCallback delayCallback){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                delayCallback.afterDelay();
            }
        }, delayTime * 1000);
    }

    /**
     * Returns the text after ";"+key up to the next ';', or "" when the key is absent. For
     * example, "A;FPSN123;I9" with key FPSN gives "123", while "A;FPSN;I9" gives "", because the
     * remainder ";I9" splits to an empty first field. Only the first occurrence counts, and the
     * key matches as a prefix, so ";I" also matches ";ID".
     */
    public static String parser (String content, String key){
        String value ="";

        if(content.contains(";"+key)) {
            // -1 keeps a trailing empty field, as in "A;FPSN;" or "A;FPSN"
            value = content.split(";"+key, -1)[1];
            Log.d(TAG,"sub: "+ value);

            // An empty remainder, as in "A;FPSN", is already the answer.
            if(!TextUtils.isEmpty(value))
                value = value.split(";", -1)[0];
        }
        return (value);
    }

    public static void printLog(String classname, String log){
    }

    /**
     * Formats a millisecond timestamp in the default time zone; 0 gives 1970/01/01 00:00:00 when
     * that zone is UTC.
     */
    public static String getDate(long timestamp) {
        Calendar mCalendar = Calendar.getInstance(Locale.ENGLISH);
        mCalendar.setTimeInMillis(timestamp);
        String time = DateFormat.format("yyyy/MM/dd HH:mm:ss", mCalendar).toString();

        return time;
    }
    /**
     * Implemented by callers of delay; afterDelay runs once, on the Handler's thread.
     */
    public interface DelayCallback {
        void afterDelay();
    }
}
