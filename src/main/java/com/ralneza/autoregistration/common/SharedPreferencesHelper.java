/*
 * Persists this app's state in six private Android SharedPreferences files: one main file for most
 * settings, and five split files that each hold a single key (the two send-immediately flags, the
 * sent history, the SIM info list and the elapsed time). getInstance creates one shared instance
 * under a class lock. Its constructor opens all six files and moves those five keys out of the
 * main file when only the main file has them. It then asks the backup/restore helper to sync each
 * split key, and last registers one change listener on the split files so that every later write
 * to them is forwarded to the helper. checkObjectTypeValid tells the helper which value type each
 * synced key must hold. The remaining getters and setters read or write one file directly, and
 * per-SIM keys are chosen from a SIM index of 0, 1 or anything else.
 */
package com.ralneza.autoregistration.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.DateHelper;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.IncrementalDataBackupRestoreChecker;
import com.ralneza.autoregistration.Util.IncrementalDataBackupRestoreHelper;
import com.ralneza.autoregistration.Util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

public class SharedPreferencesHelper implements IncrementalDataBackupRestoreChecker
{
    private final String TAG = ConfigManager.CAIVS_TAG + SharedPreferencesHelper.class.getSimpleName();

    /**
     * Assigned by getInstance right after the constructor returns, not inside the constructor;
     * isReachMaxSimInfos and getSharedPreferenceContent read it, so they need an instance obtained
     * through getInstance.
     */
    private Context mContext;

    /**
     * The single shared instance; it is created once and then returned for every later getInstance
     * call.
     */
    private static SharedPreferencesHelper helper;
    /**
     * Main preference file holding every key except the five that moveKeysFromMainToSplits
     * relocates into their own files.
     */
    private SharedPreferences mSharePreferenceMain;

    /**
     * Receives the split-file syncs at start-up and every later split-file change through
     * mContextChangeListener.
     */
    private IncrementalDataBackupRestoreHelper mBackupRestoreHelper;

    // Share reference key value
    private static final String KEY_CONNECTIVITY_TYPE = "CONNECTIVITY_TYPE";
    private static final String KEY_IMSI_ID = "IMSI";
    private static final String KEY_IMSI1_ID = "IMSI1";
    private static final String KEY_IMSI2_ID = "IMSI2";
    private static final String KEY_IS_SEND_IMMEDIATELY = "IS_SEND_IMMEDIATELY";
    private static final String KEY_IS_SEND_IMMEDIATELY_24 = "IS_SEND_IMMEDIATELY_24";
    private static final String KEY_IS_CAIVS_INFO_LOST = "IS_CAIVS_INFO_LOST";
    private static final String KEY_IS_BBSYS_LOST = "IS_BBSYS_Lost";
    private static final String KEY_ICCID_ID = "ICCID";
    private static final String KEY_ICCID1_ID = "ICCID1";
    private static final String KEY_ICCID2_ID = "ICCID2";
    private static final String KEY_MCCMNC_ID = "MCCMNC";
    private static final String KEY_MCCMNC1_ID = "MCCMNC1";
    private static final String KEY_MCCMNC2_ID = "MCCMNC2";
    private static final String KEY_SIMMCCMNC_ID = "SIMMCCMNC";
    private static final String KEY_SIMMCCMNC1_ID = "SIMMCCMNC1";
    private static final String KEY_SIMMCCMNC2_ID = "SIMMCCMNC2";
    private static final String KEY_NETWORK_TYPE = "Networktype";
    private static final String KEY_NETWORK1_TYPE = "Networktype1";
    private static final String KEY_NETWORK2_TYPE = "Networktype2";
    private static final String KEY_SINGLE_CELL_LOCATION = "CellLocation";
    private static final String KEY_DUAL_FIRST_CELL_LOCATION = "CellLocation1";
    private static final String KEY_DUAL_SECOND_CELL_LOCATION = "CellLocation2";
    private static final String KEY_LAST_UPDATE_TIME = "LastUpdateTime";
    private static final String KEY_IS_SEND_ONCE = "IS_SEND_ONCE";
    private static final String KEY_IS_RESEND_MANDATORY = "IS_RESEND_MANDATORY";
    private static final String KEY_IS_RESEND_MODEL = "IS_RESEND_MODEL";
    private static final String KEY_RESTART_COUNT = "Restart_Count";
    private static final String KEY_SEND_FAIL_COUNT = "Send_Fail_Count";
    private static final String KEY_SENT_COUNT = "Sent_Count";    
    private static final String KEY_ELAPSED_TIME = "ElapsedTime";
    private static final String KEY_ELAPSED_TIME_COMPUTED = "ElapsedTimeCompute";
    private static final String KEY_IS_MULTI_SIM = "isMultiSim";
    private static final String KEY_CONNECTIVITY_CHANGED_TIME = "ConnectivityChangedTime";

    private static final String KEY_PHONE_TYPE = "PHONE_TYPE";
    private static final String KEY_PHONE_ID = "PHONE_ID";
    private static final String KEY_ALLOW_LOG_LEVEL = "ALLOW_LOG_LEVEL";
    private static final String KEY_PHONE_STATE1 = "PHONESTATE1";
    private static final String KEY_PHONE_STATE2 = "PHONESTATE2";

    private static final String KEY_PHONE1_TYPE = "PHONE1_TYPE";
    private static final String KEY_PHONE1_ID = "PHONE1_ID";
    private static final String KEY_PHONE2_TYPE = "PHONE2_TYPE";
    private static final String KEY_PHONE2_ID = "PHONE2_ID";    
    private static final String KEY_CONFIG_MODIFIED = "Config_Modified";
    /**
     * Stored in the split file shareKeySentHistory, not in the main file, after the start-up
     * migration.
     */
    private static final String KEY_SENT_HISTORY = "Sent_History";
    /**
     * Unlike the sent history, this key stays in the main file and is not synced with the
     * backup/restore helper.
     */
    private static final String KEY_SCHEDULE_HISTORY = "Schedule_History";


    private static final String KEY_MAC_ADDRESS = "Mac_Address";
    private static final String KEY_SSID = "SSID";

    /**
     * Kept in the split file shareKeySimInfo as one comma-separated string of SIM entries.
     */
    private static final String KEY_SIM_INFOS = "SIM_INFOS";

    /**
     * Each of these names becomes an XML file at dataDir/shared_prefs/<name>.xml, the path
     * getSharedPreferenceContent reads.
     */
    private static final String shareKeyMain = "cavisPref";
    private static final String shareKeyImmediate = "cavisPrefImmediate";
    private static final String shareKeyImmediate24 = "cavisPrefImmediate24";
    private static final String shareKeySimInfo = "cavisPrefSimInfo";
    private static final String shareKeySentHistory = "cavisPrefSentHistory";
    private static final String shareKeyElapsedTime = "cavisPrefElapsedTime";

    /**
     * Same six files as SHARED_PREFERENCE_FILES and in the same order, filled at indexes 0 to 5 by
     * the constructor; clearSharedPreference walks it.
     */
    private SharedPreferences[] mSharedPreferences;
    private SharedPreferences mSharePreferenceImmediate;
    private SharedPreferences mSharePreferenceImmediate24;
    private SharedPreferences mSharePreferenceSimInfo;
    private SharedPreferences mSharePreferenceSentHistory;
    private SharedPreferences mSharePreferenceElapsedTime;

    /**
     * The order here must match the indexes used to fill mSharedPreferences, because
     * getSharedPreferenceContent dumps files by these names in this order.
     */
    private static final String[] SHARED_PREFERENCE_FILES = {shareKeyMain,shareKeyImmediate,shareKeyImmediate24,shareKeySimInfo,shareKeySentHistory,shareKeyElapsedTime};

    /**
     * Public keys stored in the main file; the GPS type, latitude and longitude getters fall back
     * to "NA" when they are absent.
     */
    public static final String KEY_GPS_TYPE = "GPSTYPE";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";

    /**
     * Tells the backup/restore helper whether a value has the type its key needs: Boolean for the
     * two send-immediately flags, String for the sent history and SIM infos, Long for the elapsed
     * time. Any other key returns false. A null object or an empty key returns false; a null key
     * is not checked and would throw NullPointerException at isEmpty. Example: ("ElapsedTime", 5L)
     * maps to keyId 4, is a Long and returns true; ("ElapsedTime", Integer 5) reaches the same
     * case and returns false.
     */
    @Override
    public boolean checkObjectTypeValid(Object object, String key) {
        if(object == null)
            return false;

        if(key.isEmpty())
            return false;

        int keyId = -1;
        // The first switch turns the key string into a small id so that keys sharing a type can
        // share a case in the second switch.
        switch (key) {
            case KEY_IS_SEND_IMMEDIATELY:
                keyId = 0;
                break;
            case KEY_IS_SEND_IMMEDIATELY_24:
                keyId = 1;
                break;
            case KEY_SENT_HISTORY:
                keyId = 2;
                break;
            case KEY_SIM_INFOS:
                keyId = 3;
                break;
            case KEY_ELAPSED_TIME:
                keyId = 4;
                break;
            default:
                keyId = -1;
                break;
        }

        // Cases 0 and 1, and cases 2 and 3, fall through to a shared type test; a failed test
        // breaks out to the final return false.
        switch (keyId) {
            case 0:
            case 1:
                if(object instanceof Boolean) {
                    return true;
                }
                break;
            case 2:
            case 3:
                if(object instanceof String) {
                    return true;
                }
                break;
            case 4:
                if(object instanceof Long) {
                    return true;
                }
                break;
            default:
                return false;
        }

        return false;
    }

    /**
     * The string literals here must stay equal to the KEY_ constants: checkObjectTypeValid and
     * moveToSeparateSP use the constants, so a mismatch would make the types of a synced key fail
     * to validate. Each split file is passed with its one key, and this object goes along as the
     * type checker.
     */
    private void syncKeyValueWithWhichInBBSYS()
    {
        mBackupRestoreHelper.syncKeyValueWithWhichInBBSYS(mSharePreferenceImmediate, "IS_SEND_IMMEDIATELY", this);
        mBackupRestoreHelper.syncKeyValueWithWhichInBBSYS(mSharePreferenceImmediate24,"IS_SEND_IMMEDIATELY_24", this);
        mBackupRestoreHelper.syncKeyValueWithWhichInBBSYS(mSharePreferenceSentHistory,"Sent_History", this);
        mBackupRestoreHelper.syncKeyValueWithWhichInBBSYS(mSharePreferenceSimInfo,"SIM_INFOS", this);
        mBackupRestoreHelper.syncKeyValueWithWhichInBBSYS(mSharePreferenceElapsedTime,"ElapsedTime", this);
    }

    /**
     * Held in a field because Android keeps preference change listeners only through weak
     * references; a listener held nowhere else could be collected and stop firing. It is
     * registered only on the five split files, so changes to the main file are never forwarded.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mContextChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Passes the changed file and key on, so the helper stores each split-file write as it
            // happens.
            mBackupRestoreHelper.storeSharedPreferenceToBBS(sharedPreferences, key);
        }
    };

    /**
     * Steps run in a fixed order: open all files, migrate keys out of the main file, sync the
     * split keys with the helper, then register the listener. Because registration comes last, the
     * writes made by the migration and the sync are not forwarded through mContextChangeListener.
     */
    private SharedPreferencesHelper(Context context){

        mSharePreferenceMain = context.getSharedPreferences(shareKeyMain,Context.MODE_PRIVATE);
        mSharePreferenceImmediate = context.getSharedPreferences(shareKeyImmediate,Context.MODE_PRIVATE);
        mSharePreferenceImmediate24 = context.getSharedPreferences(shareKeyImmediate24,Context.MODE_PRIVATE);
        mSharePreferenceSimInfo = context.getSharedPreferences(shareKeySimInfo,Context.MODE_PRIVATE);
        mSharePreferenceSentHistory = context.getSharedPreferences(shareKeySentHistory,Context.MODE_PRIVATE);
        mSharePreferenceElapsedTime = context.getSharedPreferences(shareKeyElapsedTime,Context.MODE_PRIVATE);


        mSharedPreferences = new SharedPreferences[SHARED_PREFERENCE_FILES.length];
        mSharedPreferences[0] = mSharePreferenceMain;
        mSharedPreferences[1] = mSharePreferenceImmediate;
        mSharedPreferences[2] = mSharePreferenceImmediate24;
        mSharedPreferences[3] = mSharePreferenceSimInfo;
        mSharedPreferences[4] = mSharePreferenceSentHistory;
        mSharedPreferences[5] = mSharePreferenceElapsedTime;

        // The helper must exist before syncKeyValueWithWhichInBBSYS runs, because the sync below
        // calls it.
        mBackupRestoreHelper = IncrementalDataBackupRestoreHelper.getInstance(context);

        // The migration runs before the sync, so the sync sees values that were just moved out of
        // the main file rather than empty split files.
        moveKeysFromMainToSplits();

        syncKeyValueWithWhichInBBSYS();

        mSharePreferenceImmediate.registerOnSharedPreferenceChangeListener(mContextChangeListener);
        mSharePreferenceImmediate24.registerOnSharedPreferenceChangeListener(mContextChangeListener);
        mSharePreferenceSimInfo.registerOnSharedPreferenceChangeListener(mContextChangeListener);
        mSharePreferenceSentHistory.registerOnSharedPreferenceChangeListener(mContextChangeListener);
        mSharePreferenceElapsedTime.registerOnSharedPreferenceChangeListener(mContextChangeListener);

    }

    /**
     * The lock makes sure two threads cannot both build an instance. Only the first caller's
     * context is used; contexts passed to later calls are ignored.
     */
    public static SharedPreferencesHelper getInstance(Context context)
    {
        synchronized (SharedPreferencesHelper.class){
            if (helper == null) {
                helper = new SharedPreferencesHelper(context);
                // Set inside the lock, before the instance is returned, so no caller gets an
                // instance whose mContext is still null.
                helper.mContext = context;
            }
            return helper;
        }
    }

    /**
     * Gives callers the main file only; the five split keys are not reachable through it.
     */
    public SharedPreferences getSharePreference(){
        return mSharePreferenceMain;
    }

    /**
     * All removals from the main file are queued on one editor and applied once, and only if at
     * least one key moved. Example: if only SIM_INFOS moves, the results are false, false, false,
     * true, false, so isNeedApply ends true and a single apply removes SIM_INFOS from the main
     * file.
     */
    private void moveKeysFromMainToSplits() {
        boolean isNeedApply = false;
        SharedPreferences.Editor edit = mSharePreferenceMain.edit();

        isNeedApply = moveToSeparateSP(mSharePreferenceMain, mSharePreferenceImmediate, edit, KEY_IS_SEND_IMMEDIATELY);
        // The ternary keeps isNeedApply true once any earlier move has succeeded; a later false
        // result does not reset it.
        isNeedApply = moveToSeparateSP(mSharePreferenceMain, mSharePreferenceImmediate24, edit, KEY_IS_SEND_IMMEDIATELY_24) ? true : isNeedApply;
        isNeedApply = moveToSeparateSP(mSharePreferenceMain, mSharePreferenceSentHistory, edit, KEY_SENT_HISTORY) ? true : isNeedApply;
        isNeedApply = moveToSeparateSP(mSharePreferenceMain, mSharePreferenceSimInfo, edit, KEY_SIM_INFOS) ? true : isNeedApply;
        isNeedApply = moveToSeparateSP(mSharePreferenceMain, mSharePreferenceElapsedTime, edit, KEY_ELAPSED_TIME) ? true : isNeedApply;

        if(isNeedApply) {
            edit.apply();
        }
    }

    /**
     * Copies one key from source to dest and queues its removal on edit (the source's editor) only
     * when the copy happened; it returns whether that happened. Only Boolean, String and Long
     * values are copied; a key already present in dest, or a value of another type, stays in
     * source. The write to dest is committed at once, and the source removal takes effect only
     * when the caller applies edit.
     */
    private boolean moveToSeparateSP(SharedPreferences source, SharedPreferences dest, SharedPreferences.Editor edit, String key) {
        boolean isApply = false;
        Object value = null;

        // A key that is absent from the main file, as it is after an earlier migration, ends here
        // without any write.
        if (!source.contains(key)) {
            android.util.Log.e(TAG, "copyToSeparateSP fail -> source no key: " + key);
            return isApply;
        }

        // getAll is used so the value can be read without knowing its type in advance; its type
        // then picks the matching put call.
        value = source.getAll().get(key);
        // An existing value in dest wins: it is never overwritten by the main file's copy.
        if(!dest.contains(key)) {
            try {
                SharedPreferences.Editor destEdit = dest.edit();
                if(value instanceof Boolean) {
                    destEdit.putBoolean(key, (Boolean) value).commit();
                    isApply = true;
                } else if(value instanceof String) {
                    destEdit.putString(key, (String) value).commit();
                    isApply = true;
                } else if(value instanceof Long) {
                    destEdit.putLong(key, (Long) value).commit();
                    isApply = true;
                } else {
                    // An Integer, Float or String set value is not moved, so the key stays in the
                    // main file.
                    isApply = false;
                }
            } catch (Exception e) {
                // A failed copy leaves isApply false, so the source key is not removed and no data
                // is lost.
                e.printStackTrace();
            }
        } else {
            android.util.Log.e(TAG, "copyToSeparateSP fail -> dest already has key: " + key);
        }

        // Removal only happens after a committed copy, so a key lives in at least one of the two
        // files at every moment.
        if (isApply) {
            edit.remove(key);
            android.util.Log.e(TAG, "copyToSeparateSP ok -> key: " + key);
        }
        return isApply;
    }

    /**
     * Empties every one of the six files, each with its own synchronous commit.
     */
    public void clearSharedPreference(){
        for (SharedPreferences sharedPreference : mSharedPreferences) {
            sharedPreference.edit().clear().commit();
        }
    }

    /**
     * Like most setters here, it uses commit, which writes to disk before returning.
     */
    public void setIsConfigModified(boolean modified){
        mSharePreferenceMain.edit().putBoolean(KEY_CONFIG_MODIFIED,modified).commit();

        Log.d(TAG, "IsConfigModified:"+modified);
    }

    public boolean getIsConfigModified(){
        return mSharePreferenceMain.getBoolean(KEY_CONFIG_MODIFIED,false);
    }

    /**
     * This value lives in its own split file, so the change listener forwards it to the
     * backup/restore helper.
     */
    public void setIsSendImmediately(boolean isSendImmediately){
        mSharePreferenceImmediate.edit().putBoolean(KEY_IS_SEND_IMMEDIATELY, isSendImmediately).commit();

        Log.d(TAG, "setIsSendImmediately:"+isSendImmediately);
    }

    /**
     * Returns false when the key has never been written.
     */
    public boolean getIsSendImmediately(){
        return mSharePreferenceImmediate.getBoolean(KEY_IS_SEND_IMMEDIATELY, false);
    }

    /**
     * Writes to its own split file, which is also forwarded to the backup/restore helper.
     */
    public void setIsSendImmediately24(boolean isSendImmediately){
        mSharePreferenceImmediate24.edit().putBoolean(KEY_IS_SEND_IMMEDIATELY_24, isSendImmediately).commit();

        Log.d(TAG, "setIsSendImmediately:"+isSendImmediately);
    }

    public boolean getIsSendImmediately24(){
        return mSharePreferenceImmediate24.getBoolean(KEY_IS_SEND_IMMEDIATELY_24, false);
    }

    public void setIsCaivsInfoLost(boolean isLostInfo){
        mSharePreferenceMain.edit().putBoolean(KEY_IS_CAIVS_INFO_LOST, isLostInfo).commit();
    }

    public boolean getIsCaivsInfoLost(){
        return mSharePreferenceMain.getBoolean(KEY_IS_CAIVS_INFO_LOST, false);
    }

    public void setIsBbsysLost(boolean isLostInfo){
        mSharePreferenceMain.edit().putBoolean(KEY_IS_BBSYS_LOST, isLostInfo).commit();
    }

    public boolean getIsBbsysLost(){
        return mSharePreferenceMain.getBoolean(KEY_IS_BBSYS_LOST, false);
    }

    public void setIsResendMandatory(boolean isResendMandatory){
        mSharePreferenceMain.edit().putBoolean(KEY_IS_RESEND_MANDATORY, isResendMandatory).commit();
    }

    public boolean getIsResendMandatory(){
        return mSharePreferenceMain.getBoolean(KEY_IS_RESEND_MANDATORY, false);
    }

    public void setIsResendModel(boolean IsResendModel){
        mSharePreferenceMain.edit().putBoolean(KEY_IS_RESEND_MODEL, IsResendModel).commit();
    }

    public boolean getIsResendModel(){
        return mSharePreferenceMain.getBoolean(KEY_IS_RESEND_MODEL, false);
    }
    /**
     * Also logs the time as text through DateHelper.
     */
    public void setLastUpdateTime(long time){
        mSharePreferenceMain.edit().putLong(KEY_LAST_UPDATE_TIME, time).commit();
        Log.d(TAG, "setLastUpdateTime:"+time+", "+ DateHelper.covertMsToString(time));
    }

    /**
     * With no stored value, the time of this call is returned instead of 0.
     */
    public long getLastUpdateTime(){
        return mSharePreferenceMain.getLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    /**
     * Stored in the main file, unlike the elapsed time itself, so it is not synced with the
     * backup/restore helper; it defaults to 0.
     */
    public void setElapsedTimeComputed(long elapsedTimeComputed){
        mSharePreferenceMain.edit().putLong(KEY_ELAPSED_TIME_COMPUTED, elapsedTimeComputed).commit();
        Log.d(TAG, "setElapsedTimeComputed:"+elapsedTimeComputed);
    }

    public long getElapsedTimeComputed(){
        return mSharePreferenceMain.getLong(KEY_ELAPSED_TIME_COMPUTED, 0);
    }
    
    /**
     * Stored in the split elapsed-time file and forwarded to the backup/restore helper as a Long,
     * the type checkObjectTypeValid requires for this key.
     */
    public void setElapsedTime(long elapsedTimePrv){
        mSharePreferenceElapsedTime.edit().putLong(KEY_ELAPSED_TIME, elapsedTimePrv).commit();
        Log.d(TAG, "setElapsedTime:"+elapsedTimePrv);
    }

    public long getElapsedTime(){
        return mSharePreferenceElapsedTime.getLong(KEY_ELAPSED_TIME, 0);
    }

    /**
     * Resets the computed elapsed time to 0 and stamps the last update time with the current time,
     * in that order.
     */
    public void setShutDownAction(){
        setElapsedTimeComputed(0);
        setLastUpdateTime(System.currentTimeMillis());
    }

    /**
     * Resets three static flags in GetInfo before doing the same two writes as setShutDownAction.
     */
    public void setStartAction(){
        GetInfo.isSMSRegistering = false;
        GetInfo.SMSNetwork = false;
        GetInfo.isBootCompleted = true;

        setElapsedTimeComputed(0);
        setLastUpdateTime(System.currentTimeMillis());
    }

    /**
     * Reads the count, adds one and writes it back; an absent key reads as 0, so the first call
     * stores 1.
     */
    public void addRestartCount(){
        int restartCount = getRestartCount();

        restartCount++;
        mSharePreferenceMain.edit().putInt(KEY_RESTART_COUNT,restartCount).commit();
        Log.d(TAG, "addRestartCount: "+restartCount);
    }

    public int getRestartCount(){
        return mSharePreferenceMain.getInt(KEY_RESTART_COUNT,0);
    }

    /**
     * Counts the same way as addRestartCount, starting from 0 when absent.
     */
    public void addSendFailCount(){
        int sendFailCount = getSendFailCount();

        sendFailCount++;
        mSharePreferenceMain.edit().putInt(KEY_SEND_FAIL_COUNT,sendFailCount).commit();
        Log.d(TAG, "addSendFailCount: "+sendFailCount);
    }

    public int getSendFailCount(){
        return mSharePreferenceMain.getInt(KEY_SEND_FAIL_COUNT,0);
    }

    /**
     * Unlike the two counters above, this replaces the stored value with the given number.
     */
    public void setSentCount(int sentCount){
        mSharePreferenceMain.edit().putInt(KEY_SENT_COUNT, sentCount).commit();
        Log.d(TAG, "setSentCount:"+sentCount);
    }

    public int getSentCount(){
        return mSharePreferenceMain.getInt(KEY_SENT_COUNT, 0);
    }

    /**
     * Appends the item followed by a comma and stores the whole string again, with no size limit.
     * Example: "" becomes "A," and then "A,B,", so the stored string always ends in a comma once
     * anything has been added.
     */
    public void setSentHistory(String item){
        String sentHistory = getSentHistory();
        sentHistory += item;
        sentHistory += ",";

        mSharePreferenceSentHistory.edit().putString(KEY_SENT_HISTORY, sentHistory).commit();
        
        Log.d(TAG, "setSentHistory:"+sentHistory);
    }

    public String getSentHistory(){
        return mSharePreferenceSentHistory.getString(KEY_SENT_HISTORY, "");
    }

    /**
     * Removes the key instead of storing "", and getSentHistory then returns "".
     */
    public void clearSentHistory(){
        mSharePreferenceSentHistory.edit().remove(KEY_SENT_HISTORY).commit();
        Log.w(TAG, "clearSentHistory:");
    }

    public void setConnectivityType(String connectivityType){
        mSharePreferenceMain.edit().putString(KEY_CONNECTIVITY_TYPE,connectivityType).commit();
    }

    public String getConnectivityType(){
        return mSharePreferenceMain.getString(KEY_CONNECTIVITY_TYPE,"");
    }

    public void setConnectivityChangedTime(long connectivityChangedTime){
        mSharePreferenceMain.edit().putLong(KEY_CONNECTIVITY_CHANGED_TIME,connectivityChangedTime).commit();
    }

    public long getConnectivityChangedTime(){
        return mSharePreferenceMain.getLong(KEY_CONNECTIVITY_CHANGED_TIME,0);
    }

    /**
     * Stored as an int; getMultiSimInfo returns -1 when nothing has been written.
     */
    public void setMultiSimInfo(int isMultiSim){
        mSharePreferenceMain.edit().putInt(KEY_IS_MULTI_SIM,isMultiSim).commit();
    }

    public int getMultiSimInfo(){
        return mSharePreferenceMain.getInt(KEY_IS_MULTI_SIM,-1);
    }

    public void setSSID(String ssid){
        mSharePreferenceMain.edit().putString(KEY_SSID,ssid).commit();
    }

    public String getSSID(){
        return mSharePreferenceMain.getString(KEY_SSID,"");
    }

    public void setMacAddress(String macAddress){
        mSharePreferenceMain.edit().putString(KEY_MAC_ADDRESS,macAddress).commit();
    }

    public String getMacAddress(){
        return mSharePreferenceMain.getString(KEY_MAC_ADDRESS,"");
    }

    public void setAllowLogLevel(int allowLevel){
        mSharePreferenceMain.edit().putInt(KEY_ALLOW_LOG_LEVEL,allowLevel).commit();
        Log.d(TAG, "AllowLogLevel:"+allowLevel);
    }

    public int getAllowLogLevel(){
        // Returns 3 when no level has been stored.
        return mSharePreferenceMain.getInt(KEY_ALLOW_LOG_LEVEL,3);
    }

    /**
     * Only index 1 uses PHONESTATE2; index 0 and every other index share PHONESTATE1, so an
     * unknown index overwrites the first SIM's state.
     */
    public void setPhoneStatus(int SIM_ID, int state){
        String key = KEY_PHONE_STATE1;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE_STATE1;
                break;
            case 1:
                key = KEY_PHONE_STATE2;
                break;
            default:
                key = KEY_PHONE_STATE1;
                break;
        }
        mSharePreferenceMain.edit().putInt(key,state).commit();
    }

    public int getPhoneStatus(int SIM_ID){
        String key = KEY_PHONE_STATE1;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE_STATE1;
                break;
            case 1:
                key = KEY_PHONE_STATE2;
                break;
            default:
                key = KEY_PHONE_STATE1;
                break;
        }
        // Returns 3 when the chosen key has never been written.
        return mSharePreferenceMain.getInt(key,3);
    }

    /**
     * Index 0 maps to PHONE1_TYPE and index 1 to PHONE2_TYPE; any other index, such as -1, uses
     * the separate PHONE_TYPE key. The ID, ICCID, IMSI, network type, MCCMNC and cell location
     * accessors below use the same three-way mapping.
     */
    public void setPhoneType(int SIM_ID,int phoneType){
        String key = KEY_PHONE_TYPE;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE1_TYPE;
                break;
            case 1:
                key = KEY_PHONE2_TYPE;
                break;
            default:
                key = KEY_PHONE_TYPE;
                break;
        }
        mSharePreferenceMain.edit().putInt(key,phoneType).commit();
    }

    public int getPhoneType(int SIM_ID){
        String key = KEY_PHONE_TYPE;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE1_TYPE;
                break;
            case 1:
                key = KEY_PHONE2_TYPE;
                break;
            default:
                key = KEY_PHONE_TYPE;
                break;
        }
        // Returns -1 when the chosen key is absent.
        return mSharePreferenceMain.getInt(key,-1);
    }

    /**
     * An unknown index writes PHONE_ID, so it never touches the two per-SIM IDs.
     */
    public void setPhoneID(int SIM_ID, String phoneID){
        String key = KEY_PHONE_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE1_ID;
                break;
            case 1:
                key = KEY_PHONE2_ID;
                break;
            default:
                key = KEY_PHONE_ID;
                break;
        }
        mSharePreferenceMain.edit().putString(key,phoneID).commit();
    }

    public String getPhoneID(int SIM_ID){
        String key = KEY_PHONE_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_PHONE1_ID;
                break;
            case 1:
                key = KEY_PHONE2_ID;
                break;
            default:
                key = KEY_PHONE_ID;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * Same mapping as setPhoneType: ICCID1, ICCID2, or ICCID for any other index.
     */
    public void setICCID(int SIM_ID, String iccID){
        String key = KEY_ICCID_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_ICCID1_ID;
                break;
            case 1:
                key = KEY_ICCID2_ID;
                break;
            default:
                key = KEY_ICCID_ID;
                break;
        }
        mSharePreferenceMain.edit().putString(key,iccID).commit();
    }

    public String getICCID(int SIM_ID){
        String key = KEY_ICCID_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_ICCID1_ID;
                break;
            case 1:
                key = KEY_ICCID2_ID;
                break;
            default:
                key = KEY_ICCID_ID;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * The iccID parameter is stored under the IMSI keys: IMSI1 for index 0, IMSI2 for index 1,
     * IMSI otherwise.
     */
    public void setIMSI(int SIM_ID, String iccID){
        String key = KEY_IMSI_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_IMSI1_ID;
                break;
            case 1:
                key = KEY_IMSI2_ID;
                break;
            default:
                key = KEY_IMSI_ID;
                break;
        }
        mSharePreferenceMain.edit().putString(key,iccID).commit();
    }

    public String getIMSI(int SIM_ID){
        String key = KEY_IMSI_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_IMSI1_ID;
                break;
            case 1:
                key = KEY_IMSI2_ID;
                break;
            default:
                key = KEY_IMSI_ID;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * The getter uses the same mapping, so a value written under an unknown index can only be read
     * back with an unknown index.
     */
    public void setNetworkType(int SIM_ID, String networkType){
        String key = KEY_NETWORK_TYPE;
        switch (SIM_ID) {
            case 0:
                key = KEY_NETWORK1_TYPE;
                break;
            case 1:
                key = KEY_NETWORK2_TYPE;
                break;
            default:
                key = KEY_NETWORK_TYPE;
                break;
        }
        mSharePreferenceMain.edit().putString(key,networkType).commit();
    }

    public String getNetworkType(int SIM_ID){
        String key = KEY_NETWORK_TYPE;
        switch (SIM_ID) {
            case 0:
                key = KEY_NETWORK1_TYPE;
                break;
            case 1:
                key = KEY_NETWORK2_TYPE;
                break;
            default:
                key = KEY_NETWORK_TYPE;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * Kept under keys separate from the MCCMNC keys used by setMCCMNC, so the two values never
     * overwrite each other.
     */
    public void setSIMMCCMNC(int SIM_ID, String mccmncString){
        String key = KEY_SIMMCCMNC_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_SIMMCCMNC1_ID;
                break;
            case 1:
                key = KEY_SIMMCCMNC2_ID;
                break;
            default:
                key = KEY_SIMMCCMNC_ID;
                break;
        }
        mSharePreferenceMain.edit().putString(key, mccmncString).commit();
    }

    public String getSIMMCCMNC(int SIM_ID){
        String key = KEY_SIMMCCMNC_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_SIMMCCMNC1_ID;
                break;
            case 1:
                key = KEY_SIMMCCMNC2_ID;
                break;
            default:
                key = KEY_SIMMCCMNC_ID;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    public void setMCCMNC(int SIM_ID, String mccmnc){
        String key = KEY_MCCMNC_ID;
        switch (SIM_ID) {
            case 0:
                key = KEY_MCCMNC1_ID;
                break;
            case 1:
                key = KEY_MCCMNC2_ID;
                break;
            default:
                key = KEY_MCCMNC_ID;
                break;
        }
        mSharePreferenceMain.edit().putString(key,mccmnc).commit();
    }

    /**
     * key needs no initial value because every branch of the switch assigns one.
     */
    public String getMCCMNC(int simId){

        String key;
        switch (simId) {
            case 0:
                key = KEY_MCCMNC1_ID;
                break;
            case 1:
                key = KEY_MCCMNC2_ID;
                break;
            default:
                key = KEY_MCCMNC_ID;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * Replaces the whole comma-separated list, and the listener forwards the change to the
     * backup/restore helper.
     */
    public void setSimInfos(String infos){
        mSharePreferenceSimInfo.edit().putString(KEY_SIM_INFOS, infos).commit();
    }

    /**
     * Compares the number of comma-separated entries with the MAX_SIM_INFO_NUMBER integer resource
     * and needs mContext. An empty list still counts as 1 here, because "".split(",") yields one
     * empty element; getSimInfosCount checks for that case with isEmpty instead.
     */
    public boolean isReachMaxSimInfos(){
        String infos = getSimInfos();

        int maxCount = mContext.getResources().getInteger(R.integer.MAX_SIM_INFO_NUMBER);

        // The limit counts as reached at equality. Example: with a maximum of 3, "a,b,c" splits
        // into 3 entries and returns true.
        if (infos.split(",").length >= maxCount){
            final String TAG = "reach max sim info number";
            Log.d(this.TAG, TAG);
            return true;
        }
        return false;
    }

    public String getSimInfos(){
        final String infos = mSharePreferenceSimInfo.getString(KEY_SIM_INFOS,"");
        return infos;
    }

    /**
     * Returns 0 for an empty list and otherwise the number of comma-separated entries; the "00"
     * format only pads the count in the log, so 7 is logged as "07".
     */
    public int getSimInfosCount(){
        final String infos = getSimInfos();
        int infoCount = 0;
        NumberFormat formatter = new DecimalFormat("00");

        if (!TextUtils.isEmpty(infos)) {
            infoCount = infos.split(",").length;
        }
        final String TAG = "getSimInfosCount:"+formatter.format(infoCount);
        Log.d(this.TAG, TAG);
        return infoCount;
    }

    /**
     * Returns true only when sim is non-empty, the list is below the limit and sim is not already
     * listed; otherwise false. It writes nothing: the extended list it builds stays in a local
     * variable, and addSimInfo is what stores entries.
     */
    public boolean isSimExist(String sim){
        if (TextUtils.isEmpty(sim)) {
            return false;
        }
        
        String simInfos = getSimInfos();

        if (isReachMaxSimInfos()) return false;

        // The match is on whole entries, not substrings. Example: with "123,456", the sim "45" is
        // not found, but "456" is.
        if(Arrays.asList(simInfos.split(",")).contains(sim)){
            final String TAG = "addSimInfosIfNotExists exist!, sim:"+sim;
            Log.printPrivacyLog(this.TAG, TAG);
            final String outMsg = "total size:"+simInfos.split(",").length+", sim infos:"+simInfos;
            Log.printPrivacyLog(this.TAG, outMsg);

            return false;
        }

        if(TextUtils.isEmpty(simInfos)){
            Log.d(this.TAG, "first add to sim info");
            simInfos = sim;
        }else{
            simInfos = simInfos + "," + sim;
        }

        final String TAG = "addSimInfosIfNotExists not exist!, "+sim;
        Log.printPrivacyLog(this.TAG, TAG);
        return true;
    }

    /**
     * Adds sim to the stored list unless it is empty or already listed. This method does not check
     * the maximum itself. Example: "" becomes "A" and then "A,B"; unlike the sent history, the
     * list has no trailing comma.
     */
    public void addSimInfo(String sim){
        if (TextUtils.isEmpty(sim)) {
            return;
        }

        String simInfos = getSimInfos();
        if(Arrays.asList(simInfos.split(",")).contains(sim)){
            final String TAG = "addSimInfo exist!, sim:"+sim;
            Log.printPrivacyLog(this.TAG, TAG);

            return;
        }

        if(TextUtils.isEmpty(simInfos)){
            Log.d(this.TAG, "first add to sim info");
            simInfos = sim;
        }else{
            simInfos = simInfos + "," + sim;
        }

        // The store happens only after the duplicate check, so each entry appears at most once.
        setSimInfos(simInfos);

        final String TAG = "total size:"+simInfos.split(",").length+", sim infos:"+simInfos;
        Log.printPrivacyLog(this.TAG, TAG);
    }

    /**
     * Index 0 and 1 use the two dual-SIM keys; any other index uses the single-SIM key.
     */
    public void setCellLocation(int SIM_ID, String cellLocation)
    {
        String key = KEY_SINGLE_CELL_LOCATION;
        switch (SIM_ID) {
            case 0:
                key = KEY_DUAL_FIRST_CELL_LOCATION;
                break;
            case 1:
                key = KEY_DUAL_SECOND_CELL_LOCATION;
                break;
            default:
                key = KEY_SINGLE_CELL_LOCATION;
                break;
        }
        mSharePreferenceMain.edit().putString(key,cellLocation).commit();
    }

    public String getCellLocation(int SIM_ID)
    {
        String key = KEY_SINGLE_CELL_LOCATION;
        switch (SIM_ID) {
            case 0:
                key = KEY_DUAL_FIRST_CELL_LOCATION;
                break;
            case 1:
                key = KEY_DUAL_SECOND_CELL_LOCATION;
                break;
            default:
                key = KEY_SINGLE_CELL_LOCATION;
                break;
        }
        return mSharePreferenceMain.getString(key,"");
    }

    /**
     * Stored under the IS_SEND_ONCE key and false when absent.
     */
    public void setIsSendMoreThanOnce(boolean isSendMoreThanOnce){
        mSharePreferenceMain.edit().putBoolean(KEY_IS_SEND_ONCE, isSendMoreThanOnce).commit();

        Log.d(TAG, "setIsSendMoreThanOnce:"+isSendMoreThanOnce);
    }

    public boolean getIsSendMoreThanOnce(){
        return mSharePreferenceMain.getBoolean(KEY_IS_SEND_ONCE, false);
    }

    public void setGpsTYpe(String gpsType){
        mSharePreferenceMain.edit().putString(KEY_GPS_TYPE,gpsType).commit();
    }

    /**
     * Once the stored string is longer than 1500 characters it is emptied before the new item is
     * appended. The check runs before the append, so the stored value can exceed 1500 by one item.
     * Example: at 1501 characters the new value is just the item followed by a comma. This setter
     * uses apply, so the write to disk happens in the background.
     */
    public void setScheduleHistory(String item){
        String scheduleHistory = getScheduleHistory();

        if(scheduleHistory.length() > 1500){
            scheduleHistory = "";
            Log.w(TAG, "setScheduleHistory : reached max size clear");
        }

        scheduleHistory = scheduleHistory + item + ",";
        mSharePreferenceMain.edit().putString(KEY_SCHEDULE_HISTORY, scheduleHistory).apply();

        Log.d(TAG, "setSentHistory:"+scheduleHistory);
    }

    public String getScheduleHistory(){
        return mSharePreferenceMain.getString(KEY_SCHEDULE_HISTORY, "");
    }

    /**
     * Returns "NA" when no GPS type has been stored.
     */
    public String getGpsTYpe(){
        return mSharePreferenceMain.getString(KEY_GPS_TYPE,"NA");
    }

    /**
     * Latitude and longitude are kept as strings and read back as "NA" when absent.
     */
    public void setLat(String lat){
        mSharePreferenceMain.edit().putString(KEY_LAT,lat).commit();
    }

    public String getLat(){
        return mSharePreferenceMain.getString(KEY_LAT,"NA");
    }

    public void setLon(String lon){
        mSharePreferenceMain.edit().putString(KEY_LON,lon).commit();
    }

    public String getLon(){

        return mSharePreferenceMain.getString(KEY_LON,"NA");
    }
    //Dump caivs shared preference
    public String getSharedPreferenceContent()
    {
        // For each of the six file names in SHARED_PREFERENCE_FILES, builds
        // dataDir/shared_prefs/<name>.xml, reads the raw file through FileHelper and joins the
        // contents with newlines. It reads the files on disk, so a change made with apply that has
        // not been written yet may not appear.
        String spFileContent = "";
        String spFilePath = "";
        for (String sharedPreferenceName :SHARED_PREFERENCE_FILES) {
            spFilePath = mContext.getApplicationInfo().dataDir + "/shared_prefs/" + sharedPreferenceName + ".xml";
            spFileContent += FileHelper.getStringFromFile(spFilePath) + "\n";
        }
        return spFileContent;
    }

    /**
     * The file name is used directly as a key in the main file, so file contents share the main
     * file's key space with every other setting there.
     */
    public String getCaivsFileContent(String fileName){
        String content = mSharePreferenceMain.getString(fileName, "");
        return content;
    }

    /**
     * Commits the content under the given name and logs the full content.
     */
    public void setCaivsFileContent(String fileName, String fileContent){
        mSharePreferenceMain.edit().putString(fileName, fileContent).commit();
        final String TAG = "setCaivsFileContent: "+fileName + " : " + fileContent;
        Log.d(this.TAG, TAG);
    }
}
