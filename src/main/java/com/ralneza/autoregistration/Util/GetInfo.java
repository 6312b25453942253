/*
 * Collects device, SIM, network, build and location details, renders each as a tagged field ending
 * in a semicolon, and joins the fields into a full registration record or a shorter SMS record.
 * getInstance keeps one shared object, and its context and TelephonyManager sit in static fields
 * used throughout. Most per-slot getters first read a SharedPreferencesHelper cache. When
 * isSimReady reports the slot ready they query TelephonyManager live and write any non-empty live
 * value back to that cache. getAllInfo and DualSIMgetAllInfo choose the fields by SendType and SIM
 * mode, and collectData hands the joined result to CAIVSData for saving.
 */
package com.ralneza.autoregistration.Util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.common.Constants;
import com.ralneza.autoregistration.common.OverlayUtils;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;
import com.fihtdc.UploadAgentService.UploadAgent;
import com.fihtdc.telephony.TelephonyManagerFihAdaptorDual;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class GetInfo {
    private static final String TAG = ConfigManager.CAIVS_TAG + GetInfo.class.getSimpleName();
    /**
     * Shared instance that getInstance creates on first use. The static getPhoneNumbers and
     * collectData call instance methods through it, so getInstance must have run before either is
     * used.
     */
    private static GetInfo mGetInfo;
    /**
     * Static and assigned only when still null, so the first context passed to the constructor
     * supplies the TelephonyManager for every later instance and for the static methods.
     */
    private static TelephonyManager mTelephonyManager;
    private SharedPreferencesHelper mSharedPreferencesHelper;
    /**
     * The second-slot IMEI and MEID properties are read in the constructor, while the first-slot
     * pair is read by the field initializers; all four are fixed for the life of the instance.
     */
    private String radio_imei2;
    private String radio_meid2;
    /**
     * An empty value here makes getIMEIORMEID fall back to the phone ID that
     * gatherPhoneBasicInformation cached for the slot.
     */
    private String radio_imei = SystemProperties.get("persist.radio.imei");
    private String radio_meid = SystemProperties.get("persist.radio.meid");
    /**
     * Static map that every XMLHelper.getValues("PROJECTINFO") call overwrites, so it always holds
     * the last project info read by any of the version or SKU getters.
     */
    private static HashMap<String, String> hmvalue;
    public static boolean isRegistering = false;
    public static boolean isCompleted = false;
    public static boolean isBootCompleted = false;
    public static boolean isSMSRegistering = false;
    private static Context mContext;
    /**
     * Exactly "SMS" switches getAllInfo and DualSIMgetAllInfo to the short SMS record; any other
     * value, including the default, yields the full tagged record.
     */
    public static String SendType = "normal";
    public static long RegisterTime = -1;
    public static long RegisterPhase = -1;
    /**
     * Cache and query key for single-SIM mode. getCellLocation also passes this value on as its
     * slot id.
     */
    public static final int SINGLE_DESCRIPTION_ID = 10000;
    /**
     * The two dual-slot keys double as phone slot indexes: getScriptionId turns 0 or 1 into a
     * subscription id for the per-subscription TelephonyManager calls.
     */
    public static final int DUAL_FIRST_DESCRIPTION_ID = 0;
    public static final int DUAL_SECOND_DESCRIPTION_ID = 1;
    public static final long NOT_VALID_VALUE = -1L;

    //add for support Nokia project
    public static String NOKIA_REJ_MCC = "";
    /**
     * When set, getCellLocation and getCellLocationSMSDual ask isInBlockList whether cell location
     * must be left out of the record.
     */
    public static boolean isNokiaProject = false;
    /**
     * Comma-separated list of destination numbers, loaded once by the static block from a system
     * property with an empty default; getPhoneNumber picks one entry at random.
     */
    public static String PROP_NUMBERS;
    public static String INDIA_PROP_NUMBERS = "";

    //add for fw ver
    public static String INIT_BUILD_INFO_SPLIT_STRING = "/";
    public static boolean SMSNetwork = false;
    static {
        PROP_NUMBERS = SystemProperties.get("ro.fihtdc.CavisSmsNumbers", "");
    }

    /**
     * Exceptions from getting the telephony service or the preferences helper are printed and
     * swallowed, which leaves mSharedPreferencesHelper null and makes later cache calls fail.
     */
    public GetInfo(Context context) {
        super();
        radio_imei2 = SystemProperties.get("persist.radio.imei2");
        radio_meid2 = SystemProperties.get("persist.radio.meid2");
        try {
            if (mContext == null) {
                mContext = context;
            }
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the shared instance on first call; later calls ignore their context argument
     * and return the existing object.
     */
    public static GetInfo getInstance(Context context) {
        if (mGetInfo == null) {
            mGetInfo = new GetInfo(context);
        }
        return mGetInfo;
    }

    /**
     * Builds a flag-and-counter string from FileHelper and SharedPreferencesHelper state. Booleans
     * become 1 or 0, and SC reports one more than the stored sent count. Example: BBS present,
     * nothing lost or modified, sent 2, restarts 1, failures 0 gives "FDBBE1BL0ST0CIL0SC3RC1SF0;".
     * FileHelper is instantiated for this context before its static BBSExist flag is read.
     */
    public static String getAdditionalDebugData(Context context) {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context);
        FileHelper.getInstance(context);
        boolean isBbsExist = FileHelper.BBSExist;
        boolean isBbsysLost = helper.getIsBbsysLost();
        boolean isConfigModified = helper.getIsConfigModified();
        boolean isCaivsInfoLost = helper.getIsCaivsInfoLost();
        int sentCount = helper.getSentCount();
        int restartCount = helper.getRestartCount();
        int sendFailCount = helper.getSendFailCount();
        return "FDBBE" + (isBbsExist ? "1" : "0")
                + "BL" + (isBbsysLost ? "1" : "0")
                + "ST" + (isConfigModified ? "1" : "0")
                + "CIL" + (isCaivsInfoLost ? "1" : "0")
                + "SC" + (sentCount + 1)
                + "RC" + restartCount
                + "SF" + sendFailCount + ";";
    }

    /**
     * Returns one entry per active subscription that yields a value, so the list can be shorter
     * than the subscription count and is empty when the subscription list is null. A subscription
     * with no line number falls back to its subscriber ID, looked up per subscription in multi-SIM
     * mode. If that lookup throws, for example by calling toString on a null ID, the empty number
     * is kept and the entry is skipped.
     */
    public static ArrayList<String> getPhoneNumbers(Context context) {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        ArrayList<String> phoneNumbers = new ArrayList<>();
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfos == null) {
            return phoneNumbers;
        }
        for (SubscriptionInfo info : subscriptionInfos) {
            String number = info.getNumber();
            Log.printPrivacyLog(TAG, "getPhoneNumbers: " + number);
            String phoneNumber = number;
            if (TextUtils.isEmpty(number)) {
                // fall back to the subscriber id when the SIM has no number
                try {
                    if (mGetInfo.isMultiSimEnabled()) {
                        phoneNumber = mTelephonyManager.getSubscriberId(info.getSubscriptionId()).toString();
                    } else {
                        phoneNumber = mTelephonyManager.getSubscriberId().toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    phoneNumber = number;
                }
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            }
        }
        return phoneNumbers;
    }

    public boolean isMultiSimEnabled() {
        try {
            return mTelephonyManager.isMultiSimEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dual-SIM counterpart of getAllInfo. The SMS branch reads the MCC/MNC and cell location from
     * the cache through the SMS-specific getters, so only one slot's values are sent. The full
     * branch emits both slots' fields in a fixed order that the receiver depends on.
     */
    public String DualSIMgetAllInfo() {
        if (GetInfo.SendType.equals("SMS")) {
            // This string is built only to measure its UTF-8 length; each returned string below
            // calls the getters again, so live fields are fetched a second time.
            String SMS = getIMEIORMEID(GetInfo.DUAL_FIRST_DESCRIPTION_ID) + getCellLocationSMSDual() + getPackageVersionSMS() + getModel()
                    + getBRAND() + getMCCMNCSMSDual() + getBuildVersionInfoSMS() + getLocation();
            try {
                byte[] bytes;
                bytes = SMS.getBytes("UTF-8");
                Log.i(TAG, "CHINA SMS Length = " + bytes.length);
                // The FG location field is dropped when the full SMS body exceeds 135 bytes.
                // Example: a 150-byte body is rebuilt without getLocation, while a 120-byte body
                // keeps it.
                if (bytes.length > 135) {
                    String china_sms = getIMEIORMEID(GetInfo.DUAL_FIRST_DESCRIPTION_ID) + getCellLocationSMSDual() + getPackageVersionSMS() + getModel()
                            + getBRAND() + getMCCMNCSMSDual() + getBuildVersionInfoSMS();
                    return china_sms;
                } else {
                    String china_sms = getIMEIORMEID(GetInfo.DUAL_FIRST_DESCRIPTION_ID) + getCellLocationSMSDual() + getPackageVersionSMS() + getModel()
                            + getBRAND() + getMCCMNCSMSDual() + getBuildVersionInfoSMS() + getLocation();
                    return china_sms;
                }
            } catch (Exception e) {
                // A failure while measuring, such as an encoding error, falls back to the shorter
                // form without the location field.
                e.printStackTrace();
                String china_sms = getIMEIORMEID(GetInfo.DUAL_FIRST_DESCRIPTION_ID) + getCellLocationSMSDual() + getPackageVersionSMS() + getModel()
                        + getBRAND() + getMCCMNCSMSDual() + getBuildVersionInfoSMS();
                return china_sms;
            }
        } else {
            String header = getHeaderdual();
            String version = getVersion();
            String packagename = getPackageVersion();
            String verimei1 = getIMEIORMEID(0);
            String verimei2 = getIMEIORMEID(1);
            String serviceCenter = getServiceCenter();
            String name = getModel();
            String release = getBRAND();
            String phoneSerialnumber = getPhoneSerialnumber();
            String buildversion = getBuildVersionInfo();
            String SKUID = getSKUID();
            String imsi1 = getIMSI(0);
            String imsi2 = getIMSI(1);
            String mccmnc1 = getMCCMNC(0);
            String mccmnc2 = getMCCMNC(1);
            String simiccid1 = getICCID(0);
            String simiccid2 = getICCID(1);
            String simmccmnc1 = getSIMMCCMNC(0);
            String simmccmnc2 = getSIMMCCMNC(1);
            String networktype1 = getNetworktype(0);
            String networktype2 = getNetworktype(1);
            String lac_gsm1 = getCellLocation(0);
            String lac_gsm2 = getCellLocation(1);
            String locale = getLocation();
            String token = getToken();
            String init_buildversion = parseInitBuildVersionInfo();

            // Field order matters: both IMEI fields come after the package version here, while
            // getAllInfo places its IMEI right after the version.
            String alldata = header + version + packagename + verimei1 + verimei2
                    + serviceCenter + name + release + phoneSerialnumber
                    + buildversion + SKUID + imsi1 + imsi2 + mccmnc1 + mccmnc2
                    + simiccid1 + simiccid2 + simmccmnc1 + simmccmnc2 + networktype1
                    + networktype2 + lac_gsm1 + lac_gsm2 + locale + token + init_buildversion;

            return alldata;
        }
    }

    /**
     * Short SMS form of the app version. If getPackageInfo throws, version is still null and the
     * result is "FCnull;".
     */
    public String getPackageVersionSMS() {
        String version = null;

        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return "FC" + version + ";";
        } catch (Exception e) {
            e.printStackTrace();
            return "FC" + version + ";";
        }
    }

    /**
     * The model is placed twice, first uppercased and then as read. Example: model "abc" gives
     * "ABC abc IMEI " followed by the ID from FIHInterface.
     */
    public String INDIA_SMS_INFO() {
        String name = "";
        name = getSystemModel();
        name = name.toUpperCase();
        String imeiormeid = FIHInterface.getIMEIORMEID(mContext);
        String INDIA_SMS = name + " " + getSystemModel() + " IMEI " + imeiormeid;
        return INDIA_SMS;
    }

    /**
     * Unlike INDIA_SMS_INFO, this starts with the uppercased Build.BRAND and appends both slot IDs
     * separated by a space.
     */
    public String INDIA_SMS_INFO_DUAL() {
        String name = "";
        name = Build.BRAND.toUpperCase();
        String imeiormeid1 = FIHInterface.getIMEIORMEID1(mContext);
        String imeiormeid2 = FIHInterface.getIMEIORMEID2(mContext);
        String INDIA_SMS = name + " " + getSystemModel() + " IMEI " + imeiormeid1 + " " + imeiormeid2;
        return INDIA_SMS;
    }


    /**
     * SMS form of the build version, which tries /proc/fver first, then /system/build_proj, then
     * the ro.build.odm.fver property, and last XMLHelper. A parse exception in one source, such as
     * too few fields, is caught and the next source is tried.
     */
    public String getBuildVersionInfoSMS() {
        File file = new File("/proc/fver");
        if (file.exists()) {
            try (FileReader pReader = new FileReader("/proc/fver");
                 BufferedReader reader = new BufferedReader(pReader)) {
                // Takes the second comma field of the first line, splits it on hyphens, and keeps
                // parts 0, 1 and 3 plus part 4 cut at its first dot. Example: "x,A-B-C-D-E.9"
                // yields M=A, V=B, I=D, S=E.
                String line = reader.readLine();
                String[] str = line.split(",");
                String[] verInfo = str[1].split("-");
                String tempversionS = verInfo[4];
                String[] tempversionSArry = tempversionS.split("\\.");
                String BuildVersionInfo_M = verInfo[0];
                String BuildVersionInfo_V = verInfo[1];
                String BuildVersionInfo_I = verInfo[3];
                String BuildVersionInfo_S = tempversionSArry[0];

                return "FVR" + BuildVersionInfo_M + "," + BuildVersionInfo_V + "," + BuildVersionInfo_I + "," + BuildVersionInfo_S + "," + getSKUIDSMS() + "," + Build.VERSION.RELEASE + ";";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Caivs read /proc/fver file fail");
        }

        try {
            String BuildVersionInfoReplace = getBuildVersionInfoReplace();
            if (BuildVersionInfoReplace != null) {
                // getBuildVersionInfoReplace joins two lines with "_". Example: "M_I" and
                // "V1_V2_S" become "M_I_V1_V2_S", giving M=M, I=I, V=V1V2 and S=S.
                String[] versionInfoReplace = BuildVersionInfoReplace.split("_");
                String BuildVersionInfo_M = versionInfoReplace[0];
                String BuildVersionInfo_V = versionInfoReplace[2] + versionInfoReplace[3];
                String BuildVersionInfo_I = versionInfoReplace[1];
                String BuildVersionInfo_S = versionInfoReplace[4];

                return "FVR" + BuildVersionInfo_M + "," + BuildVersionInfo_V + "," + BuildVersionInfo_I + "," + BuildVersionInfo_S + "," + getSKUIDSMS() + "," + Build.VERSION.RELEASE + ";";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String fver = SystemProperties.get("ro.build.odm.fver");
            if (!fver.equals("")) {
                // The property is split on hyphens at the same positions as /proc/fver, but part 4
                // is used whole with no dot cut.
                String[] versionInfo = fver.split("-");
                Log.i(TAG, "getBuildVersionInfoSMS" + versionInfo[0] + "," + versionInfo[1] + "," + versionInfo[3] + "," + versionInfo[4] + "," + getSKUIDSMS() + "," + Build.VERSION.RELEASE);
                String BuildVersionInfo_M = versionInfo[0];
                String BuildVersionInfo_V = versionInfo[1];
                String BuildVersionInfo_I = versionInfo[3];
                String BuildVersionInfo_S = versionInfo[4];
                return "FVR" + BuildVersionInfo_M + "," + BuildVersionInfo_V + "," + BuildVersionInfo_I + "," + BuildVersionInfo_S + "," + getSKUIDSMS() + "," + Build.VERSION.RELEASE + ";";
            } else {
                Log.i(TAG, "System fver = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hmvalue = XMLHelper.getValues("PROJECTINFO");
            if (hmvalue == null) {
                return "FVR" + ";";
            }
            // A key missing from the map is concatenated as the text "null"; a null map gives the
            // bare "FVR;".
            return "FVR" +
                    hmvalue.get("FVERM") + "," +
                    hmvalue.get("FVERV") + "," +
                    hmvalue.get("FVERI") + "," +
                    hmvalue.get("FVERS") + "," + getSKUIDSMS() + "," + Build.VERSION.RELEASE + ";";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "FVR" + ";";
    }

    /**
     * Prefers the ro.cda.skuid.id property and otherwise uses the FSKUID value from the project
     * XML. It returns "" when the map is null or the lookup throws, and null when the key is
     * absent.
     */
    public String getSKUIDSMS() {
        String system_skuid = SystemProperties.get("ro.cda.skuid.id");
        if (!system_skuid.equals("")) {
            return system_skuid;
        } else {
            try {
                hmvalue = XMLHelper.getValues("PROJECTINFO");
                if (hmvalue == null) {
                    return "";
                } else {
                    return hmvalue.get("FSKUID");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getBRAND() {
        String Brand = Build.BRAND.toUpperCase();
        return "C" + Brand + ";";
    }

    /**
     * Reads only the cache, with no live query. Slot 0 wins, and slot 1's value is used under the
     * same "M" tag only when slot 0 is empty. Example: slot 0 empty and slot 1 "46001" gives
     * "M46001;".
     */
    public String getMCCMNCSMSDual() {
        String mccmnc1 = mSharedPreferencesHelper.getMCCMNC(0);
        String mccmnc2 = mSharedPreferencesHelper.getMCCMNC(1);
        if (TextUtils.isEmpty(mccmnc1)) {
            if (TextUtils.isEmpty(mccmnc2)) {
                return "M" + ";";
            } else {
                return "M" +
                        mccmnc2 + ";";
            }
        }
        return "M" +
                mccmnc1 + ";";
    }

    /**
     * Single-SIM payload builder. Unlike the dual SMS form, its SMS branch queries MCC/MNC and
     * cell location live through getMCCMNC and getCellLocation, so each of the three string builds
     * can trigger fresh telephony calls and cache writes.
     */
    public String getAllInfo() {
        if (GetInfo.SendType.equals("SMS")) {
            String SMS = getIMEIORMEID(GetInfo.SINGLE_DESCRIPTION_ID) + getCellLocation(GetInfo.SINGLE_DESCRIPTION_ID) + getPackageVersionSMS() + getModel()
                    + getBRAND() + getMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID) + getBuildVersionInfoSMS() + getLocation();
            try {
                byte[] bytes;
                bytes = SMS.getBytes("UTF-8");
                Log.i(TAG, "CHINA SMS Length = " + bytes.length);
                if (bytes.length > 135) {
                    String china_sms = getIMEIORMEID(GetInfo.SINGLE_DESCRIPTION_ID) + getCellLocation(GetInfo.SINGLE_DESCRIPTION_ID) + getPackageVersionSMS() + getModel()
                            + getBRAND() + getMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID) + getBuildVersionInfoSMS();
                    return china_sms;
                } else {
                    String china_sms = getIMEIORMEID(GetInfo.SINGLE_DESCRIPTION_ID) + getCellLocation(GetInfo.SINGLE_DESCRIPTION_ID) + getPackageVersionSMS() + getModel()
                            + getBRAND() + getMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID) + getBuildVersionInfoSMS() + getLocation();
                    return china_sms;
                }
            } catch (Exception e) {
                e.printStackTrace();
                String china_sms = getIMEIORMEID(GetInfo.SINGLE_DESCRIPTION_ID) + getCellLocation(GetInfo.SINGLE_DESCRIPTION_ID) + getPackageVersionSMS() + getModel()
                        + getBRAND() + getMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID) + getBuildVersionInfoSMS();
                return china_sms;
            }
        } else {
            String header = getHeader();
            String version = getVersion();
            String verimei = getIMEIORMEID(GetInfo.SINGLE_DESCRIPTION_ID);
            String serviceCenter = getServiceCenter();
            String lac_gsm = getCellLocation(GetInfo.SINGLE_DESCRIPTION_ID);
            String packagename = getPackageVersion();
            String name = getModel();
            String release = getBRAND();
            String phoneSerialnumber = getPhoneSerialnumber();
            String mccmnc = getMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID);
            String networktype = getNetworktype(GetInfo.SINGLE_DESCRIPTION_ID);
            String imsi = getIMSI(GetInfo.SINGLE_DESCRIPTION_ID);
            String simiccid = getICCID(GetInfo.SINGLE_DESCRIPTION_ID);
            String simmccmnc = getSIMMCCMNC(GetInfo.SINGLE_DESCRIPTION_ID);
            String buildversion = getBuildVersionInfo();
            String SKUID = getSKUID();
            String locale = getLocation();
            String token = getToken();
            String init_buildversion = parseInitBuildVersionInfo();
            String alldata = header + version + verimei + serviceCenter + lac_gsm
                    + packagename + name + release + phoneSerialnumber + mccmnc
                    + networktype + imsi + simiccid + simmccmnc
                    + buildversion + SKUID + locale + token + init_buildversion;

            return alldata;
        }
    }

    /**
     * Stores the per-slot IMEI or MEID in the cache under the same keys that getIMEIORMEID reads.
     * getIMEIORMEID uses these values whenever the radio IMEI properties are empty, so this should
     * run before a record is built.
     */
    public void gatherPhoneBasicInformation() {
        try {
            if (isMultiSimEnabled() == true) {
                String phoneID1 = FIHInterface.getIMEIORMEID1(mContext);
                SharedPreferencesHelper.getInstance(mContext).setPhoneID(DUAL_FIRST_DESCRIPTION_ID, phoneID1);
                String phoneID2 = FIHInterface.getIMEIORMEID2(mContext);
                SharedPreferencesHelper.getInstance(mContext).setPhoneID(DUAL_SECOND_DESCRIPTION_ID, phoneID2);
            } else {
                String phoneID = FIHInterface.getIMEIORMEID(mContext);
                SharedPreferencesHelper.getInstance(mContext).setPhoneID(SINGLE_DESCRIPTION_ID, phoneID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getHeader() {
        String Header = FIHInterface.getHeader(mContext);
        return Header;
    }

    /**
     * An empty serial, for example when permission is missing, still yields the tag as "FPSN;".
     */
    public String getPhoneSerialnumber() {
        String PSN = getPSN();
        if (TextUtils.isEmpty(PSN)) {
            Log.e(TAG, "getPhoneSerialnumber: PSN is null!!");
        }
        return "FPSN" + PSN + ";";
    }

    public String getHeaderdual() {
        String Header = FIHInterface.getHeaderdual(mContext);
        return Header;

    }

    /**
     * Returns a persistent random token. It is synchronized on the class so concurrent callers
     * cannot each create and write a different token.
     */
    public static String getToken() {
        synchronized (GetInfo.class) {
            String ret;
            String PATH = FileHelper.getInstance(mContext).getFilePath("CaivsInfo.txt");
            File propTxtFile = new File(PATH);
            // initCaivsFile is asked to create the file, and the existence check is then repeated;
            // only a still-missing file goes to the new-token branch below.
            if (!propTxtFile.exists()) {
                FileHelper.getInstance(mContext).initCaivsFile("CaivsInfo.txt");
            }
            String token = null;
            if (propTxtFile.exists()) {
                try {
                    token = FileHelper.read(PATH);
                    Log.d(TAG, "get token:" + token);

                    // An empty file is refilled first from the SharedPreferences copy and
                    // otherwise from a new UUID, and the value is written back so later calls read
                    // the same token.
                    if (TextUtils.isEmpty(token)) {
                        token = SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent("CaivsInfo.txt");
                        if (TextUtils.isEmpty(token)) {
                            token = getUUID();
                        }
                        Log.e(TAG, "token is null create new one:" + token);
                        FileHelper.write(PATH, token);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "1.Fail to read " + PATH);
                    token = SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent("CaivsInfo.txt");
                    if (TextUtils.isEmpty(token)) {
                        token = getUUID();
                    }
                    try {
                        FileHelper.write(PATH, token);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // If the file could not be created, every call generates a new UUID, and the token
                // stays stable only if this write succeeds.
                try {
                    token = getUUID();
                    Log.d(TAG, "token is not exist create new one:" + token);
                    FileHelper.write(PATH, token);
                } catch (Exception e) {
                    Log.e(TAG, "2.Fail to create " + PATH);
                    token = getUUID();
                    try {
                        FileHelper.write(PATH, token);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            ret = "FTKN" + token + ";";
            return ret;
        }
    }

    /**
     * A random UUID with hyphens removed and uppercased, which is 32 hex characters.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Full-record form of the app version under the FCVSV tag; a failed lookup gives "FCVSVnull;".
     */
    public String getPackageVersion() {
        String version = null;

        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return "FCVSV" + version + ";";
        } catch (Exception e) {
            e.printStackTrace();
            return "FCVSV" + version + ";";
        }
    }

    /**
     * Full-record build version as four tagged fields. It tries the ro.build.odm.fver property
     * first, then /proc/fver, then /system/build_proj, then the project XML. Example: property
     * "A-B-C-D-E" gives "FVERMA;FVERVB;FVERID;FVERSE;", skipping part 2.
     */
    public static String getBuildVersionInfo() {
        File file;
        try {
            String fver = SystemProperties.get("ro.build.odm.fver");
            if (!fver.equals("")) {
                // A property with fewer than five hyphen parts throws
                // ArrayIndexOutOfBoundsException, which is caught below so the /proc/fver path is
                // tried next.
                String[] versionInfo = fver.split("-");
                Log.i(TAG, "get ro.build.odm.fver values BuildVersionInfo_M = " + versionInfo[0] + " BuildVersionInfo_V =" + versionInfo[1] + " BuildVersionInfo_I = " + versionInfo[3] + " BuildVersionInfo_S = " + versionInfo[4]);
                return "FVERM" + versionInfo[0] + ";" +
                        "FVERV" + versionInfo[1] + ";" +
                        "FVERI" + versionInfo[3] + ";" +
                        "FVERS" + versionInfo[4] + ";";
            } else {
                Log.e(TAG, " System fver = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        file = new File("/proc/fver");
        if (file.exists()) {
            try (FileReader pReader = new FileReader("/proc/fver");
                 BufferedReader reader = new BufferedReader(pReader)) {
                String line = reader.readLine();
                String[] str = line.split(",");
                String[] verInfo = str[1].split("-");
                String tempversionS = verInfo[4];
                String[] tempversionSArry = tempversionS.split("\\.");
                String BuildVersionInfo_M = verInfo[0];
                String BuildVersionInfo_V = verInfo[1];
                String BuildVersionInfo_I = verInfo[3];
                String BuildVersionInfo_S = tempversionSArry[0];

                return "FVERM" + BuildVersionInfo_M + ";" +
                        "FVERV" + BuildVersionInfo_V + ";" +
                        "FVERI" + BuildVersionInfo_I + ";" +
                        "FVERS" + BuildVersionInfo_S + ";";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Caivs read /proc/fver file fail");
        }

        try {
            String BuildVersionInfoReplace = getBuildVersionInfoReplace();
            if (BuildVersionInfoReplace != null) {
                String[] versionInfoReplace = BuildVersionInfoReplace.split("_");
                String BuildVersionInfo_M = versionInfoReplace[0];
                String BuildVersionInfo_V = versionInfoReplace[2] + versionInfoReplace[3];
                String BuildVersionInfo_I = versionInfoReplace[1];
                String BuildVersionInfo_S = versionInfoReplace[4];

                Log.i(TAG, "get BuildVersionInfoReplace BuildVersionInfo_M = " + BuildVersionInfo_M + " BuildVersionInfo_V =" + BuildVersionInfo_V + " BuildVersionInfo_I = " + BuildVersionInfo_I + "BuildVersionInfo_S = " + BuildVersionInfo_S);
                return "FVERM" + BuildVersionInfo_M + ";" +
                        "FVERV" + BuildVersionInfo_V + ";" +
                        "FVERI" + BuildVersionInfo_I + ";" +
                        "FVERS" + BuildVersionInfo_S + ";";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            hmvalue = XMLHelper.getValues("PROJECTINFO");
            if (hmvalue == null) {
                return "FVERM;FVERV;FVERI;FVERS;";
            }
            return "FVERM" +
                    hmvalue.get("FVERM") + ";" +
                    "FVERV" +
                    hmvalue.get("FVERV") + ";" +
                    "FVERI" +
                    hmvalue.get("FVERI") + ";" +
                    "FVERS" +
                    hmvalue.get("FVERS") + ";";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the XML step throws; all four tags are sent with empty values.
        return "FVERM;" +
                "FVERV;" +
                "FVERI;" +
                "FVERS;";
    }

    /**
     * Joins the first two lines of /system/build_proj with "_". A file with only one line gives
     * "line1_null", because readLine returns null at end of file. Returns null when the file is
     * absent or reading fails, and callers treat null as no data.
     */
    public static String getBuildVersionInfoReplace() {
        String BuildVersionInfoReplace = "";
        File file = new File("/system/build_proj");
        if (file.exists()) {
            try (FileReader pReader = new FileReader("/system/build_proj");
                 BufferedReader reader = new BufferedReader(pReader)) {
                String line1 = reader.readLine();
                BuildVersionInfoReplace = line1 + "_" + reader.readLine();

                return BuildVersionInfoReplace;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "Caivs read file /system/build_proj fail");
                return null;
            }
        }

        Log.i(TAG, "Caivs read file /system/build_proj null");
        return null;
    }

    public int getDefaultScriptionId() {
        int id = -1;
        id = SubscriptionManager.getDefaultSubscriptionId();
        return id;
    }

    /**
     * Maps a slot index to the first subscription id whose phone id is not -1. It returns -1 when
     * the slot has none, and that -1 is then passed straight into the per-subscription
     * TelephonyManager calls.
     */
    public static int getScriptionId(int phoneId) {
        int scriptionId = -1;
        int[] subIds = SubscriptionManager.getSubId(phoneId);
        if (subIds != null && subIds.length != 0) {
            for (int sub : subIds) {
                if (SubscriptionManager.getPhoneId(sub) != -1) {
                    scriptionId = sub;
                    break;
                }
            }
        }
        return scriptionId;
    }

    /**
     * Builds the initial-build string that parseInitBuildVersionInfo later splits on
     * INIT_BUILD_INFO_SPLIT_STRING. It uses the same source order and field positions as
     * getBuildVersionInfo, followed by getInitSKUID. Example: property "A-B-C-D-E" with SKU "S1"
     * gives "A/B/D/E/S1".
     */
    public static String getInitBuildVersionInfo() {
        File file;
        String initBuild; //final  init build info
        try {
            String fver = SystemProperties.get("ro.build.odm.fver");
            if (!fver.equals("")) {
                String[] versionInfo = fver.split("-");
                Log.i(TAG, "get ro.build.odm.fver values BuildVersionInfo_M = " + versionInfo[0] + " BuildVersionInfo_V =" + versionInfo[1] + " BuildVersionInfo_I = " + versionInfo[3] + " BuildVersionInfo_S = " + versionInfo[4]);

                initBuild = versionInfo[0] + INIT_BUILD_INFO_SPLIT_STRING + versionInfo[1] + INIT_BUILD_INFO_SPLIT_STRING + versionInfo[3] + INIT_BUILD_INFO_SPLIT_STRING + versionInfo[4] + INIT_BUILD_INFO_SPLIT_STRING + getInitSKUID();
                return initBuild;
            } else {
                Log.e(TAG, " System fver = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        file = new File("/proc/fver");
        if (file.exists()) {
            try (FileReader pReader = new FileReader("/proc/fver");
                 BufferedReader reader = new BufferedReader(pReader)) {
                String line = reader.readLine();
                String[] str = line.split(",");
                String[] verInfo = str[1].split("-");
                String tempversionS = verInfo[4];
                String[] tempversionSArry = tempversionS.split("\\.");
                String BuildVersionInfo_M = verInfo[0];
                String BuildVersionInfo_V = verInfo[1];
                String BuildVersionInfo_I = verInfo[3];
                String BuildVersionInfo_S = tempversionSArry[0];

                initBuild = BuildVersionInfo_M + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_V + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_I + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_S + INIT_BUILD_INFO_SPLIT_STRING + getInitSKUID();
                return initBuild;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "Caivs read /proc/fver file fail");
        }
        try {
            String BuildVersionInfoReplace = getBuildVersionInfoReplace();
            if (BuildVersionInfoReplace != null) {
                String[] versionInfoReplace = BuildVersionInfoReplace.split("_");
                String BuildVersionInfo_M = versionInfoReplace[0];
                String BuildVersionInfo_V = versionInfoReplace[2] + versionInfoReplace[3];
                String BuildVersionInfo_I = versionInfoReplace[1];
                String BuildVersionInfo_S = versionInfoReplace[4];

                Log.i(TAG, "get BuildVersionInfoReplace BuildVersionInfo_M = " + BuildVersionInfo_M + " BuildVersionInfo_V =" + BuildVersionInfo_V + " BuildVersionInfo_I = " + BuildVersionInfo_I + "BuildVersionInfo_S = " + BuildVersionInfo_S);
                initBuild = BuildVersionInfo_M + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_V + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_I + INIT_BUILD_INFO_SPLIT_STRING + BuildVersionInfo_S + INIT_BUILD_INFO_SPLIT_STRING + getInitSKUID();
                return initBuild;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            hmvalue = XMLHelper.getValues("PROJECTINFO");
            if (hmvalue == null) {
                return "";
            }
            // This last fallback joins the XML values and SKU with "_" and writes missing keys as
            // "null"; a null map or an exception gives "".
            initBuild = hmvalue.get("FVERM") + "_" +
                    hmvalue.get("FVERV") + "_" +
                    hmvalue.get("FVERI") + "_" +
                    hmvalue.get("FVERS") + "_" +
                    getInitSKUID();

            return initBuild;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getInitSKUID() {
        String system_skuid = SystemProperties.get("ro.cda.skuid.id");
        if (!system_skuid.equals("")) {
            return system_skuid;
        } else {
            try {
                hmvalue = XMLHelper.getValues("PROJECTINFO");
                if (hmvalue == null) {
                    return "";
                } else {
                    return hmvalue.get("FSKUID");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Calls the static SystemProperties.get(String) through reflection, so the class object passed
     * to invoke is ignored as the receiver. Any reflection failure yields the empty "FMN;".
     */
    public String getNickName() {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", new Class[]{String.class});
            String nickname = (String) get.invoke(SystemProperties, new Object[]{"ro.product.nickname"});
            return "FMN" + nickname + ";";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "FMN" + ";";
    }

    /**
     * Pattern shared by getIMSI, getMCCMNC and getSIMMCCMNC. Slot 1 gets the second-SIM tag, and
     * every other type, including unknown ones, the first. When the slot is ready, the live value
     * replaces and refreshes the cache, and an empty live value leaves the cached one in use. When
     * the slot is not ready, the cache is ignored and only the tag is returned.
     */
    public String getICCID(int type) {
        String realIccid = null;
        SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        String ICCID = mSharedPreferencesHelper.getICCID(type);
        String description = "FSIM1C";
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                description = "FSIM1C";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                description = "FSIM2C";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                description = "FSIM1C";
                break;
        }
        if (isSimReady(type)) {
            try {
                // Dual slots query by subscription id, while SINGLE_DESCRIPTION_ID uses the
                // default-subscription call; a thrown exception returns only the tag.
                if (type == DUAL_FIRST_DESCRIPTION_ID || type == DUAL_SECOND_DESCRIPTION_ID) {
                    int id = getScriptionId(type);
                    realIccid = mTelephonyManager.getSimSerialNumber(id);
                    Log.printPrivacyLog(TAG, "getICCID: realIccid:" + realIccid + ",subId:" + id);
                } else {
                    realIccid = mTelephonyManager.getSimSerialNumber();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return description + ";";
            }
        } else {
            ICCID = "";
            Log.e(TAG, "getICCID SIM is not in service : " + type);
        }

        if (!TextUtils.isEmpty(realIccid)) {
            ICCID = realIccid;
            mSharedPreferencesHelper.setICCID(type, ICCID);
        }
        return description + ICCID + ";";
    }

    public String getIMSI(int type) {
        String realImsi = "";
        String IMSI = SharedPreferencesHelper.getInstance(mContext).getIMSI(type);
        String description = "FSIM1S";
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                description = "FSIM1S";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                description = "FSIM2S";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                description = "FSIM1S";
                break;
        }
        if (isSimReady(type)) {
            try {
                if (type == DUAL_FIRST_DESCRIPTION_ID || type == DUAL_SECOND_DESCRIPTION_ID) {
                    int id = getScriptionId(type);
                    realImsi = mTelephonyManager.getSubscriberId(id);
                    Log.printPrivacyLog(TAG, "getIMSI: realImsi:" + realImsi + ",subId:" + id);
                } else {
                    realImsi = mTelephonyManager.getSubscriberId();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return description + ";";
            }
        } else {
            IMSI = "";
            Log.e(TAG, "getIMSI SIM is not in service : " + type);
        }

        if (!TextUtils.isEmpty(realImsi)) {
            // A live IMSI containing ten consecutive zeros is rejected without touching the cache,
            // and the tag is returned empty instead of falling back to the cached IMSI.
            if (realImsi.contains("0000000000")) {
                Log.e(TAG, "getIMSI: wrong IMSI :" + realImsi);
                return description + ";";
            }
            IMSI = realImsi;
            mSharedPreferencesHelper.setIMSI(type, IMSI);
        }
        return description + IMSI + ";";
    }

    /**
     * Slot 1 uses the second radio properties with FSIM2I/FSIM2E tags, and every other type uses
     * the first pair with I/E. Only the IMEI falls back to the cached phone ID; the MEID has none.
     * Each part is appended only when non-empty. Example: no radio IMEI, cached ID "123" and no
     * MEID gives "I123;", and with nothing at all the result is "".
     */
    public String getIMEIORMEID(int type) {
        String phoneID = SharedPreferencesHelper.getInstance(mContext).getPhoneID(type);
        // The stored phone type is read only for the privacy log below and does not affect the
        // output.
        int phoneType = SharedPreferencesHelper.getInstance(mContext).getPhoneType(type);
        String radio_me = radio_imei;
        String radio_md = radio_meid;
        String mMEIORMEID = "";
        String mMEIORMDKey;
        String mMEIORMASKKey;
        String KEYparameter;
        String KEYparameter2;

        switch (type) {
            case DUAL_SECOND_DESCRIPTION_ID: //for second SIM
                KEYparameter = "FSIM2I";
                KEYparameter2 = "FSIM2E";
                if (TextUtils.isEmpty(radio_imei2)) {
                    mMEIORMASKKey = phoneID;
                } else {
                    mMEIORMASKKey = radio_imei2;
                }
                mMEIORMDKey = radio_meid2;
                break;
            case SINGLE_DESCRIPTION_ID: //for single SIM
            case DUAL_FIRST_DESCRIPTION_ID: //for first SIM
            default:
                KEYparameter = "I";
                KEYparameter2 = "E";
                if (TextUtils.isEmpty(radio_me)) {
                    mMEIORMASKKey = phoneID;
                } else {
                    mMEIORMASKKey = radio_me;
                }
                mMEIORMDKey = radio_md;
                break;
        }

        if (!TextUtils.isEmpty(mMEIORMASKKey)) {
            mMEIORMEID = mMEIORMEID + KEYparameter + mMEIORMASKKey + ";";
        }
        if (!TextUtils.isEmpty(mMEIORMDKey)) {
            mMEIORMEID = mMEIORMEID + KEYparameter2 + mMEIORMDKey + ";";
        }

        if (TextUtils.isEmpty(mMEIORMASKKey)) {
            Log.e(TAG, "IMEI is null !");
        }
        Log.printPrivacyLog(TAG, "getME: phoneType:" + phoneType + ",radiome:" + mMEIORMASKKey + ",radioMd:" + mMEIORMDKey + ",type:" + type + ",IMEIORMEID:" + phoneID);
        Log.printPrivacyLog(TAG, "getME: radio_me2:" + radio_imei2 + ",radio_md2:" + radio_meid2);
        Log.printPrivacyLog(TAG, "getME: " + mMEIORMEID);
        return mMEIORMEID;
    }

    /**
     * Reads only the cache. The result is true when at least one slot has both an MCC/MNC and a
     * cell location; in single mode only the SINGLE_DESCRIPTION_ID entries count.
     */
    public boolean getIsExistMccAndLocation() {
        SharedPreferencesHelper sharedPreferencesHelper = mSharedPreferencesHelper;
        String cellLocation1 = sharedPreferencesHelper.getCellLocation(DUAL_FIRST_DESCRIPTION_ID);
        String cellLocation2 = sharedPreferencesHelper.getCellLocation(DUAL_SECOND_DESCRIPTION_ID);
        String cellLocationSingle = sharedPreferencesHelper.getCellLocation(SINGLE_DESCRIPTION_ID);
        boolean isExistMccAndLocation = false;
        if (isMultiSimEnabled()) {
            String mccMnc1 = sharedPreferencesHelper.getMCCMNC(DUAL_FIRST_DESCRIPTION_ID);
            String mccMnc2 = sharedPreferencesHelper.getMCCMNC(DUAL_SECOND_DESCRIPTION_ID);
            if ((!TextUtils.isEmpty(mccMnc1) && !TextUtils.isEmpty(cellLocation1)) ||
                    (!TextUtils.isEmpty(mccMnc2) && !TextUtils.isEmpty(cellLocation2))) {
                isExistMccAndLocation = true;
            }
        } else {
            String mccMnc1 = sharedPreferencesHelper.getMCCMNC(SINGLE_DESCRIPTION_ID);
            if (!TextUtils.isEmpty(mccMnc1) && !TextUtils.isEmpty(cellLocationSingle)) {
                isExistMccAndLocation = true;
            }
        }
        Log.d(TAG, "getIsExistMccAndLocation: " + isExistMccAndLocation);
        return isExistMccAndLocation;
    }

    public String getMCCMNC(int type) {
        String realMccMnc = null;
        String mccmnc = SharedPreferencesHelper.getInstance(mContext).getMCCMNC(type);
        String description = "M";
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                description = "M";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                description = "FSIM2M";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                description = "M";
                break;
        }
        if (isSimReady(type)) {
            try {
                if (type == DUAL_FIRST_DESCRIPTION_ID || type == DUAL_SECOND_DESCRIPTION_ID) {
                    int id = getScriptionId(type);
                    realMccMnc = mTelephonyManager.getNetworkOperator(id);
                    Log.printPrivacyLog(TAG, "getMCCMNC: realMccMnc:" + realMccMnc + ",subId:" + id);
                } else {
                    realMccMnc = mTelephonyManager.getNetworkOperator();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return description + ";";
            }
        } else {
            mccmnc = "";
            Log.e(TAG, "getMCCMNC SIM is not in service : " + type);
        }
        if (!TextUtils.isEmpty(realMccMnc)) {
            // "00000" is treated as an invalid operator and sent as an empty tag, without caching
            // and without falling back to the cached value.
            if (realMccMnc.equals("00000")) {
                Log.e(TAG, "getMCCMNC: wrong :" + realMccMnc + ", type:" + type);
                return description + ";";
            }
            mccmnc = realMccMnc;
            mSharedPreferencesHelper.setMCCMNC(type, mccmnc);
        }

        return description + mccmnc + ";";
    }

    /**
     * Same flow as getMCCMNC, but reads the SIM card's operator instead of the registered
     * network's, under the FSIM1O/FSIM2O tags.
     */
    public String getSIMMCCMNC(int type) {
        String realMccMnc = null;
        String simmccmnc = SharedPreferencesHelper.getInstance(mContext).getSIMMCCMNC(type);
        String description = "FSIM1O";
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                description = "FSIM1O";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                description = "FSIM2O";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                description = "FSIM1O";
                break;
        }
        if (isSimReady(type)) {
            try {
                if (type == DUAL_FIRST_DESCRIPTION_ID || type == DUAL_SECOND_DESCRIPTION_ID) {
                    int id = getScriptionId(type);
                    realMccMnc = mTelephonyManager.getSimOperator(id);
                    Log.printPrivacyLog(TAG, "getSIMMCCMNC: realMccMnc:" + realMccMnc + ",subId:" + id);
                } else {
                    realMccMnc = mTelephonyManager.getSimOperator();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return description + ";";
            }
        } else {
            simmccmnc = "";
            Log.e(TAG, "getSIMMCCMNC SIM is not in service : " + type);
        }

        if (!TextUtils.isEmpty(realMccMnc)) {
            if (realMccMnc.equals("00000")) {
                Log.e(TAG, "getSIMMCCMNC: wrong :" + realMccMnc + ", type:" + type);
                return description + ";";
            }
            simmccmnc = realMccMnc;
            mSharedPreferencesHelper.setSIMMCCMNC(type, simmccmnc);
        }

        return description + simmccmnc + ";";
    }

    public String getSKUID() {
        String system_skuid = SystemProperties.get("ro.cda.skuid.id");
        if (!system_skuid.equals("")) {
            return "FSKUID" + system_skuid + ";";
        } else {
            try {
                hmvalue = XMLHelper.getValues("PROJECTINFO");
                if (hmvalue == null) {
                    return "FSKUID" + ";";
                } else {
                    return "FSKUID" + hmvalue.get("FSKUID") + ";";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "FSKUID" + ";";
    }

    /**
     * Prefers the display model property and falls back to ro.product.model; both default to "",
     * so the result is never null.
     */
    public String getSystemModel() {
        String mSystemModel = SystemProperties.get("ro.product.model.display", "");
        if (TextUtils.isEmpty(mSystemModel)) {
            mSystemModel = SystemProperties.get("ro.product.model", "");
            Log.d(TAG, "getModel: display is null, to get ro.product.model:" + mSystemModel);
        }
        return mSystemModel;
    }

    /**
     * Produces two fields in one string: the P model field followed directly by the FMN field from
     * getNickName.
     */
    public String getModel() {
        return "P" + getSystemModel() + ";" + getNickName();
    }

    public String getSoftwareModel() {
        return SystemProperties.get("ro.product.model.num", "NONE");
    }

    /**
     * Readiness is checked on SINGLE_DESCRIPTION_ID even in dual-SIM mode, and a null from
     * FIHInterface becomes an empty "S;" field.
     */
    public String getServiceCenter() {
        String realServiceCenter = "";
        if (isSimReady(SINGLE_DESCRIPTION_ID)) {
            realServiceCenter = FIHInterface.getServiceCenter(mContext);
            if (realServiceCenter == null) {
                realServiceCenter = "";
            }
        } else {
            Log.e(TAG, "getServiceCenter SIM is not in service : ");
        }
        return "S" + realServiceCenter + ";";
    }

    /**
     * On API 26 and later, Build.getSerial needs READ_PHONE_STATE, so without it this returns ""
     * early; older releases read the Build.SERIAL field.
     */
    public String getPSN() {
        String psn = "";
        if (Build.VERSION.SDK_INT >= 26) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "getPSN: no permission");
                return psn;
            }
            psn = Build.getSerial();
            Log.printPrivacyLog(TAG, "[CAIVS] getSerial_O:" + psn);
        } else {
            psn = Build.SERIAL;
            Log.printPrivacyLog(TAG, "[CAIVS] getSerial_N:" + psn);
        }
        if (TextUtils.isEmpty(psn)) {
            Log.e(TAG, "getPSN: is empty!");
        }
        return psn;
    }

    /**
     * Returns null when the property list is empty, so callers must check for null. Otherwise it
     * picks one comma entry at random and returns it as a one-element array, because a chosen
     * entry contains no comma. Example: "a,b,c" gives ["a"], ["b"] or ["c"].
     */
    public String[] getPhoneNumber() {
        if (PROP_NUMBERS.isEmpty()) {
            Log.e(TAG, "getPhoneNumber : PROP_NUMBERS is Null");
            return null;
        }
        String[] numbers = PROP_NUMBERS.split(",");
        return numbers[new Random().nextInt(numbers.length)].split(",");
    }

    /**
     * Same selection as getPhoneNumber but over INDIA_PROP_NUMBERS, which starts empty, so this
     * returns null until that field is assigned.
     */
    public String[] getPhoneNumberINDIA() {
        if (TextUtils.isEmpty(INDIA_PROP_NUMBERS)) {
            Log.e(TAG, "INDIA_PROP_NUMBERS is Null");
            return null;
        }
        String[] numbers = INDIA_PROP_NUMBERS.split(",");
        return numbers[new Random().nextInt(numbers.length)].split(",");
    }

    /**
     * Caches the queried phone type, and caches -1 for an unrecognized type as well.
     */
    public int getPhoneType(int type) {
        int phoneType;
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                phoneType = mTelephonyManager.getCurrentPhoneType();
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                phoneType = mTelephonyManager.getCurrentPhoneType(getScriptionId(DUAL_FIRST_DESCRIPTION_ID));
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                phoneType = mTelephonyManager.getCurrentPhoneType(getScriptionId(DUAL_SECOND_DESCRIPTION_ID));
                break;
            default:
                phoneType = -1;
                break;
        }
        SharedPreferencesHelper.getInstance(mContext).setPhoneType(type, phoneType);
        return phoneType;
    }

    /**
     * Synchronized on the instance so the create-then-read of the version file is not interleaved.
     * A missing file, a null read or an exception yields FileHelper.INIT_CAIVS_INIT_VERSION_INFO,
     * while an empty file content is returned as it is.
     */
    public String getVersion() {
        synchronized (this) {
            String retVersion = FileHelper.INIT_CAIVS_INIT_VERSION_INFO;
            String PATH = FileHelper.getInstance(mContext).getFilePath("CaivsAutoDevceInformation.txt");
            try {
                File propTxtFile = new File(PATH);
                if (!propTxtFile.exists()) {
                    FileHelper.getInstance(mContext).initCaivsFile("CaivsAutoDevceInformation.txt");
                }
                retVersion = FileHelper.INIT_CAIVS_INIT_VERSION_INFO;
                if (!propTxtFile.exists()) {
                    Log.e(TAG, "getVersion: file not exist");
                    return retVersion;
                }
                retVersion = FileHelper.read(PATH);
                Log.d(TAG, "getVersion: " + retVersion);
                if (retVersion != null) {
                    return retVersion;
                }
                retVersion = FileHelper.INIT_CAIVS_INIT_VERSION_INFO;
                Log.e(TAG, "getVersion: is null");
                return retVersion;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return FileHelper.INIT_CAIVS_INIT_VERSION_INFO;
        }
    }

    /**
     * Reads only the cache. The result is true when some slot has both an IMSI and an MCC/MNC. In
     * multi-SIM mode, slot 0 having only an IMSI and slot 1 having only an MCC/MNC still gives
     * false.
     */
    public boolean isNetworkInfoPartialExist() {
        if (isMultiSimEnabled()) {
            String imsi0 = mSharedPreferencesHelper.getIMSI(DUAL_FIRST_DESCRIPTION_ID);
            String mccMnc0 = mSharedPreferencesHelper.getMCCMNC(DUAL_FIRST_DESCRIPTION_ID);
            String imsi1 = mSharedPreferencesHelper.getIMSI(DUAL_SECOND_DESCRIPTION_ID);
            String mccMnc1 = mSharedPreferencesHelper.getMCCMNC(DUAL_SECOND_DESCRIPTION_ID);
            boolean isIMSI0Exist = false;
            boolean isMccMnc0Exist = false;
            boolean isIMSI1Exist = false;
            boolean isMccMnc1Exist = false;
            if (!TextUtils.isEmpty(imsi0)) {
                isIMSI0Exist = true;
            }
            if (!TextUtils.isEmpty(mccMnc0)) {
                isMccMnc0Exist = true;
            }
            if (!TextUtils.isEmpty(imsi1)) {
                isIMSI1Exist = true;
            }
            if (!TextUtils.isEmpty(mccMnc1)) {
                isMccMnc1Exist = true;
            }

            if ((isIMSI0Exist && isMccMnc0Exist) ||
                    (isIMSI1Exist && isMccMnc1Exist)) {
                Log.d(TAG, "MultiSIM: isNetworkInfoPartialExist done");
                return true;
            }
        } else {
            String imsi0 = mSharedPreferencesHelper.getIMSI(SINGLE_DESCRIPTION_ID);
            String mccMnc0 = mSharedPreferencesHelper.getMCCMNC(SINGLE_DESCRIPTION_ID);
            boolean isIMSI0Exist = false;
            boolean isMccMnc0Exist = false;
            if (!TextUtils.isEmpty(imsi0)) {
                isIMSI0Exist = true;
            }
            if (!TextUtils.isEmpty(mccMnc0)) {
                isMccMnc0Exist = true;
            }

            if (isIMSI0Exist && isMccMnc0Exist) {
                Log.d(TAG, "SingleSIM: isNetworkInfoPartialExist done");
                return true;
            }
            Log.d(TAG, "SingleSIM: isNetworkInfoPartialExist false");
            return false;
        }
        Log.d(TAG, "MultiSIM: isNetworkInfoPartialExist false");
        return false;
    }

    public String getLocation() {

        String countryIso = "";

        // For projects flagged by OverlayUtils, a user who has not agreed to uploads gets "", so
        // no FG field appears at all rather than an empty one.
        if (OverlayUtils.isNokiaProject(AndroidContext.instance().get()) && !isAgreeUserExprience()){
            return countryIso;
        }

        String GPSTYPE = "";
        String LAT = mSharedPreferencesHelper.getLat();
        String LON = mSharedPreferencesHelper.getLon();
        String gpstype = mSharedPreferencesHelper.getGpsTYpe();

        // "NA" marks a coordinate that was never stored; either one being "NA" gives the empty
        // "FG;".
        if (!LAT.equals("NA") && !LON.equals("NA")) {
            try {
                // Coordinates must parse and pass LocationFinder.isRightLocation; a
                // NumberFormatException is caught and logged, and the empty field is sent.
                if (LocationFinder.isRightLocation(Double.valueOf(LAT), Double.valueOf(LON))) {
                    double lat = Double.parseDouble(LAT);
                    double lon = Double.parseDouble(LON);

                    // truncate to six decimal places
                    double NewLAT = Math.floor(lat * 1000000) / 1000000;
                    // Flooring truncates positives, as 22.12345678 becomes 22.123456, but moves
                    // negatives away from zero, as -1.0000005 becomes -1.000001. The result is
                    // printed with String.valueOf, so trailing zeros are dropped.
                    double NewLON = Math.floor(lon * 1000000) / 1000000;

                    GPSTYPE = gpstype;

                    countryIso = "FG" + String.valueOf(NewLAT) + "," + String.valueOf(NewLON) + "," + GPSTYPE + ";";
                    return countryIso;
                }
            } catch (Exception e) {
                Log.e(TAG, "getLocation: error :" + e);
            }
        }

        countryIso = "FG" + ";";
        return countryIso;

    }

    /**
     * slotId stays 0 for the first dual slot, is 1 for the second and is 10000 for single mode,
     * and it is used only for the adaptor query and logs. Slot 1 and unknown types are tagged
     * FSIM2L, while the rest use L.
     */
    public String getCellLocation(int type) {
        String currentCellLocation = SharedPreferencesHelper.getInstance(mContext).getCellLocation(type);
        String gsmCellLocationToString = "";
        String lac1;
        int slotId = 0;
        String description;
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                slotId = SINGLE_DESCRIPTION_ID;
                description = "L";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                description = "L";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                slotId = DUAL_SECOND_DESCRIPTION_ID;
                description = "FSIM2L";
                break;
            default:
                description = "FSIM2L";
                break;
        }

        if (isSimReady(type)) {
            GsmCellLocation gsmCellLocation = null;
            CdmaCellLocation cdmaCellLocation = null;
            // Single mode uses the default TelephonyManager location. A null location casts
            // without error and leaves both references null, which the check below reports as an
            // empty field.
            if (type != DUAL_FIRST_DESCRIPTION_ID && type != DUAL_SECOND_DESCRIPTION_ID) {
                // a failed cast means the cell location is not of the tried type
                try {
                    gsmCellLocation = (GsmCellLocation) mTelephonyManager.getCellLocation();
                } catch (Exception e) {
                    try {
                        cdmaCellLocation = (CdmaCellLocation) mTelephonyManager.getCellLocation();
                        Log.e(TAG, "single getCellLocation is CdmaCellLocation ,id:" + slotId);
                    } catch (Exception ex) {
                        Log.e(TAG, "single 2 getCellLocation is CdmaCellLocation ,id:" + slotId);
                        return description + ";";
                    }
                }
            } else {
                // Dual mode prefers the per-slot adaptor. If its class is missing at runtime, the
                // default location is cast by the current phone type instead, which is not
                // specific to the slot.
                TelephonyManagerFihAdaptorDual mTelephonyManagerFihAdaptor = null;
                try {
                    mTelephonyManagerFihAdaptor = TelephonyManagerFihAdaptorDual.getDefault();
                } catch (NoClassDefFoundError e) {
                    Log.e(TAG, "Invoke TelephonyManagerFihAdaptorDual error");
                    try {
                        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                            cdmaCellLocation = (CdmaCellLocation) mTelephonyManager.getCellLocation();
                        } else {
                            gsmCellLocation = (GsmCellLocation) mTelephonyManager.getCellLocation();
                        }
                    } catch (Exception fallbackException) {
                        Log.e(TAG, "Invoke 2 TelephonyManagerFihAdaptorDual error");
                    }
                }

                // The adaptor is consulted only when the fallback above produced nothing; with
                // neither a location nor an adaptor, only the tag is returned.
                if (cdmaCellLocation == null && gsmCellLocation == null) {
                    if (mTelephonyManagerFihAdaptor != null) {
                        try {
                            gsmCellLocation = (GsmCellLocation) mTelephonyManagerFihAdaptor.getCellLocation(slotId);
                        } catch (Exception e) {
                            try {
                                cdmaCellLocation = (CdmaCellLocation) mTelephonyManagerFihAdaptor.getCellLocation(slotId);
                                Log.e(TAG, "dual getCellLocation is CdmaCellLocation ,id:" + slotId);
                            } catch (Exception ex) {
                                Log.e(TAG, "dual getCellLocation 2 is CdmaCellLocation ,id:" + slotId);
                                return description + ";";
                            }
                        }
                    } else {
                        Log.e(TAG, "Invoke TelephonyManagerFihAdaptorDual error, TelephonyManagerFihAdaptorDual is null");
                        return description + ";";
                    }
                }
            }

            try {
                if (gsmCellLocation != null) {
                    gsmCellLocationToString = getGsmCellLocation(gsmCellLocation);
                    Log.printPrivacyLog(TAG, "getCellLocation: getGsmCellLocation:" + gsmCellLocationToString + ",type:" + type);
                } else if (cdmaCellLocation != null) {
                    gsmCellLocationToString = getCdmaCellLocation(cdmaCellLocation);
                    Log.printPrivacyLog(TAG, "getCellLocation: getCdmaCellLocation:" + gsmCellLocationToString + ",type:" + type);
                } else {
                    Log.e(TAG, "getCellLocation: all cell location is null!,type:" + type);
                    return description + ";";
                }
            } catch (Exception e) {
                Log.e(TAG, "getCellLocation: error :" + e);
                return description + ";";
            }

            // "0000000000" arises when both formatted parts are zero and is rejected without
            // caching. A formatter result of "NA" is non-empty, so it is cached and sent as it is.
            // An empty string keeps the cached location.
            if (!TextUtils.isEmpty(gsmCellLocationToString)) {
                if (gsmCellLocationToString.equals("0000000000")) {
                    Log.e(TAG, "getCellLocation: wrong cell location:" + gsmCellLocationToString);
                    return description + ";";
                }
                lac1 = gsmCellLocationToString;
                SharedPreferencesHelper.getInstance(mContext).setCellLocation(type, lac1);
            } else {
                lac1 = currentCellLocation;
            }
        } else {
            lac1 = "";
            Log.e(TAG, "getCellLocation SIM is not in service : " + type);
        }

        // A block-list match blanks the location after any caching above, so the cache still holds
        // the live value.
        if (isNokiaProject && isInBlockList()) {
            Log.d(TAG, "getCellLocation: in black list");
            lac1 = "";
        }

        return description + lac1 + ";";
    }

    /**
     * Reads only the cache and is checked against the block list first. Slot 0 is sent under L,
     * and slot 1 under FSIM2L only when slot 0 is empty.
     */
    public String getCellLocationSMSDual() {
        if (isNokiaProject && isInBlockList()) {
            return "L" + ";";
        }
        String currentCellLocation = SharedPreferencesHelper.getInstance(mContext).getCellLocation(0);
        String secondCellLocation = SharedPreferencesHelper.getInstance(mContext).getCellLocation(1);
        if (TextUtils.isEmpty(currentCellLocation)) {
            if (TextUtils.isEmpty(secondCellLocation)) {
                return "L" + ";";
            } else {
                return "FSIM2L" + secondCellLocation + ";";
            }
        }
        return "L" + currentCellLocation + ";";
    }

    /**
     * Right-aligns the network id and the system id into zero-padded five-character fields, and
     * digits beyond five are dropped from the left. Example: 12 and 345 give "0001200345", and
     * 123456 becomes "23456". Because the decimal text is searched for "-1", values such as -1 or
     * -15 give "NA".
     */
    public String getCdmaCellLocation(CdmaCellLocation cdmaCellLocation) {
        if (cdmaCellLocation == null) {
            return "NA";
        }
        char[] networkId = new char[5];
        networkId[0] = '0';
        networkId[1] = '0';
        networkId[2] = '0';
        networkId[3] = '0';
        networkId[4] = '0';
        char[] branch_id = new char[5];
        branch_id[0] = '0';
        branch_id[1] = '0';
        branch_id[2] = '0';
        branch_id[3] = '0';
        branch_id[4] = '0';
        String networkId_1 = cdmaCellLocation.getNetworkId() + "";
        String branch_id_1 = cdmaCellLocation.getSystemId() + "";
        if (networkId_1.contains("-1") || branch_id_1.contains("-1")) {
            return "NA";
        } else {
            for (int i = networkId_1.length() - 1, j = networkId.length - 1; i >= 0 && j >= 0; i--, j--) {
                networkId[j] = networkId_1.charAt(i);
            }
            for (int i = branch_id_1.length() - 1, j = branch_id.length - 1; i >= 0 && j >= 0; i--, j--) {
                branch_id[j] = branch_id_1.charAt(i);
            }
            networkId_1 = new String(networkId);
            branch_id_1 = new String(branch_id);
            return networkId_1 + branch_id_1;
        }
    }

    /**
     * Same right-aligned five-digit packing for LAC then CID. Example: LAC 4660 and CID 1234567
     * give "04660" + "34567". A LAC and CID of 0 give "0000000000", which getCellLocation rejects.
     */
    public String getGsmCellLocation(GsmCellLocation gsmCellLocation) {
        if (gsmCellLocation == null) {
            return "NA";
        }
        char[] lac = new char[5];
        lac[0] = '0';
        lac[1] = '0';
        lac[2] = '0';
        lac[3] = '0';
        lac[4] = '0';
        char[] cid = new char[5];
        cid[0] = '0';
        cid[1] = '0';
        cid[2] = '0';
        cid[3] = '0';
        cid[4] = '0';
        String lac1 = gsmCellLocation.getLac() + "";
        String cid1 = gsmCellLocation.getCid() + "";
        if (lac1.contains("-1") || cid1.contains("-1")) {
            Log.i(TAG, "LAC OR CID include -1 ------> return");
            return "NA";
        } else {
            for (int i = lac1.length() - 1, j = lac.length - 1; i >= 0 && j >= 0; i--, j--) {
                lac[j] = lac1.charAt(i);
            }
            for (int i = cid1.length() - 1, j = cid.length - 1; i >= 0 && j >= 0; i--, j--) {
                cid[j] = cid1.charAt(i);
            }
            lac1 = new String(lac);
            cid1 = new String(cid);
            return lac1 + cid1;
        }
    }

    /**
     * Maps the raw network type into GSM, WCDMA or LTE for GSM phones and CDMA, EVDO or LTE for
     * CDMA phones. Any other combination, or a slot that is not ready, leaves the value empty.
     * Only a non-empty result is cached, together with its phone type, and there is no cached
     * fallback for output.
     */
    public String getNetworktype(int type) {
        String networktype = "";
        String name = "FSIM1N";
        int phoneType = 0;
        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                name = "FSIM1N";
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                name = "FSIM2N";
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                name = "FSIM1N";
                break;
        }

        if (isSimReady(type)) {
            int networktype1 = 0;
            if (type != SINGLE_DESCRIPTION_ID) {
                switch (type) {
                    case DUAL_SECOND_DESCRIPTION_ID:
                        int id = getScriptionId(type);
                        networktype1 = mTelephonyManager.getNetworkType(id);
                        phoneType = mTelephonyManager.getCurrentPhoneType(id);
                        break;
                    case DUAL_FIRST_DESCRIPTION_ID:
                        id = getScriptionId(type);
                        networktype1 = mTelephonyManager.getNetworkType(id);
                        phoneType = mTelephonyManager.getCurrentPhoneType(id);
                        break;
                    default:
                        networktype1 = mTelephonyManager.getNetworkType();
                        phoneType = mTelephonyManager.getCurrentPhoneType();
                }
            } else {
                networktype1 = mTelephonyManager.getNetworkType();
                phoneType = mTelephonyManager.getCurrentPhoneType();
            }

            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                switch (networktype1) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        networktype = "GSM";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networktype = "WCDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networktype = "LTE";
                        break;
                }
            }
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                switch (networktype1) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networktype = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        networktype = "EVDO";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networktype = "LTE";
                        break;
                    default:
                        networktype = "";
                        break;
                }
            }
        } else {
            Log.e(TAG, "getNetworktype SIM is not in service : " + type);
        }

        if (!TextUtils.isEmpty(networktype)) {
            mSharedPreferencesHelper.setNetworkType(type, networktype);
            mSharedPreferencesHelper.setPhoneType(type, phoneType);
        }
        Log.d(TAG, "getNetworktypeNetwork: " + networktype + ", phoneType:" + phoneType);
        return name + networktype + ";";
    }

    /**
     * Reports whether the dual telephony adaptor class can be loaded, which tells whether
     * getCellLocation's per-slot path can work.
     */
    public boolean isFihAdaptorDual() {
        String className = "com.fihtdc.telephony.TelephonyManagerFihAdaptorDual";
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "TelephonyManagerFihAdaptorDual not Exist");
            return false;
        }
        return true;
    }

    /**
     * Debug summary of the four radio ID properties plus the serial; getPSN runs here and can log
     * its permission error.
     */
    public String getRadio_imei() {
        String radio_me = "radio_imei:" + radio_imei + ",radio_meid:" + radio_meid +
                ",radio_imei2:" + radio_imei2 + ",radio_meid2:" + radio_meid2 + ",getPSN:" + getPSN();

        return radio_me;
    }

    /**
     * Goes through the shared mGetInfo, so getInstance must have run first. An empty argument
     * builds a fresh record for the current SIM mode. Dual and single records go to separate
     * CAIVSData setters, and SavePropertyToXML persists either one.
     */
    public void collectData(String registredata) {
        CAIVSData system = CAIVSData.getInstance();

        if (mGetInfo.isMultiSimEnabled()) {

            if (TextUtils.isEmpty(registredata)) {
                registredata = mGetInfo.DualSIMgetAllInfo();
            }
            system.SetRegisteredDualData(registredata);
            system.SavePropertyToXML();

        } else {

            if (TextUtils.isEmpty(registredata)) {

                registredata = mGetInfo.getAllInfo();
            }
            system.SetRegisteredData(registredata);
            system.SavePropertyToXML();
        }
    }

    /**
     * Returns true when cell location must be withheld. When the project flag is set, an empty
     * reject list counts as blocked. Missing SIM operator data on ready slots also blocks, as does
     * any exception during the comparison.
     */
    private boolean isInBlockList() {
        if (!isNokiaProject) {
            Log.i(TAG, " isInBlockList Not Nk project send the cellocation data");
            return false;
        }
        if (NOKIA_REJ_MCC.isEmpty()) {
            Log.i(TAG, " isInBlockList Nk project but not find the reject list");
            return true;
        }
        String result = "0";
        String SIMMCCMNC1 = "";
        String SIMMCCMNC2 = "";
        String MCCMNC1 = "";
        String MCCMNC2 = "";
        String SIMMCCMNC = "";
        String MCCMNC = "";
        TelephonyManager mMtk = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (mMtk.isMultiSimEnabled()) {

            // Calling getSIMMCCMNC refreshes the cache for each ready slot before the cached value
            // is read back.
            if (mMtk.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                getSIMMCCMNC(0);
                SIMMCCMNC1 = mSharedPreferencesHelper.getSIMMCCMNC(DUAL_FIRST_DESCRIPTION_ID);
                Log.d(TAG, " isInBlockList dual 1 GET PHONE INFORMATION:" + SIMMCCMNC1);
                result = result + "," + 0x03 + ":" + SIMMCCMNC1;
            }

            if (mMtk.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                getSIMMCCMNC(1);
                SIMMCCMNC2 = mSharedPreferencesHelper.getSIMMCCMNC(DUAL_SECOND_DESCRIPTION_ID);
                result = result + "," + 0x04 + ":" + SIMMCCMNC2;
                Log.d(TAG, " isInBlockList dual 2 GET PHONE INFORMATION:" + SIMMCCMNC2);
            }

            if (TextUtils.isEmpty(SIMMCCMNC1) && TextUtils.isEmpty(SIMMCCMNC2)) {
                Log.d(TAG, " isInBlockList dual all mcc information is empty, request denied");
                return true;
            }

        } else {
            if (mMtk.getSimState() == TelephonyManager.SIM_STATE_READY) {
                getSIMMCCMNC(SINGLE_DESCRIPTION_ID);
                SIMMCCMNC = mSharedPreferencesHelper.getSIMMCCMNC(SINGLE_DESCRIPTION_ID);
                Log.d(TAG, " isInBlockList single GET PHONE INFORMATION:" + SIMMCCMNC);
                result = result + "," + 0x06 + ":" + SIMMCCMNC;
                if (TextUtils.isEmpty(SIMMCCMNC)) {
                    Log.d(TAG, " isInBlockList single all mcc information is empty, request denied");
                    return true;
                }
            }
        }

        // The MCCMNC locals are still empty here on every pass, so this reload from the cache
        // always runs and replaces the values just read with the cached ones for all slots.
        if (TextUtils.isEmpty(SIMMCCMNC1) || TextUtils.isEmpty(SIMMCCMNC2)
                || TextUtils.isEmpty(SIMMCCMNC) || TextUtils.isEmpty(MCCMNC1)
                || TextUtils.isEmpty(MCCMNC2) || TextUtils.isEmpty(MCCMNC)) {
            SIMMCCMNC1 = mSharedPreferencesHelper.getSIMMCCMNC(DUAL_FIRST_DESCRIPTION_ID);
            SIMMCCMNC2 = mSharedPreferencesHelper.getSIMMCCMNC(DUAL_SECOND_DESCRIPTION_ID);
            MCCMNC1 = mSharedPreferencesHelper.getMCCMNC(DUAL_FIRST_DESCRIPTION_ID);
            MCCMNC2 = mSharedPreferencesHelper.getMCCMNC(DUAL_SECOND_DESCRIPTION_ID);
            SIMMCCMNC = mSharedPreferencesHelper.getSIMMCCMNC(SINGLE_DESCRIPTION_ID);
            MCCMNC = mSharedPreferencesHelper.getMCCMNC(SINGLE_DESCRIPTION_ID);
        }

        // The reject list is split on commas and compared with the first three characters of each
        // operator code. Example: list "460,461" and SIM operator "46001" give "460", a match, so
        // the method returns true.
        String[] mReject = NOKIA_REJ_MCC.split(",");

        if (mMtk.isMultiSimEnabled()) {
            try {
                // compare only the MCC part
                if (SIMMCCMNC1.length() >= 3) SIMMCCMNC1 = SIMMCCMNC1.substring(0, 3);
                if (SIMMCCMNC2.length() >= 3) SIMMCCMNC2 = SIMMCCMNC2.substring(0, 3);
                if (MCCMNC1.length() >= 3) MCCMNC1 = MCCMNC1.substring(0, 3);
                if (MCCMNC2.length() >= 3) MCCMNC2 = MCCMNC2.substring(0, 3);

                result = result + ",SIMMCCMNC1 = " + SIMMCCMNC1 +
                        " SIMMCCMNC2 = " + SIMMCCMNC2 +
                        " MCCMNC1 = " + MCCMNC1 +
                        " MCCMNC2 = " + MCCMNC2;
                result.toString();
                for (int i = 0; i < mReject.length; i++) {
                    if (MCCMNC1.equals(mReject[i]) || SIMMCCMNC1.equals(mReject[i])
                            || MCCMNC2.equals(mReject[i])
                            || SIMMCCMNC2.equals(mReject[i])) {
                        Log.d(TAG, "isInBlockList It's limmit location not send cellocation");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "isInBlockList: " + e);
                return true;
            }

        } else {
            try {
                if (SIMMCCMNC.length() >= 3) SIMMCCMNC = SIMMCCMNC.substring(0, 3);
                if (MCCMNC.length() >= 3) MCCMNC = MCCMNC.substring(0, 3);

                result = result + ",SIMMCCMNC = " + SIMMCCMNC +
                        " MCCMNC = " + MCCMNC;
                result.toString();
                for (int i = 0; i < mReject.length; i++) {
                    if (MCCMNC.equals(mReject[i]) || SIMMCCMNC.equals(mReject[i])) {
                        Log.d(TAG, "isInBlockList It's limmit location not send cellocation");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        Log.d(TAG, "isInBlockList false");
        return false;
    }

    /**
     * Uses the phone status stored in SharedPreferencesHelper rather than a live SIM state. It is
     * static and reads its context from AndroidContext, so it works before getInstance; the switch
     * only chooses the log line.
     */
    public static boolean isSimReady(int type) {
        int phoneStatus = SharedPreferencesHelper.getInstance(AndroidContext.instance().get()).getPhoneStatus(type);
        Log.d(TAG, "isSimReady phoneStatue : " + phoneStatus);
        boolean isReady = false;
        // a stored phone status of 0 means the SIM is ready
        if (phoneStatus == 0) {
            isReady = true;
        }

        switch (type) {
            case SINGLE_DESCRIPTION_ID:
                Log.d(TAG, "isSimReady SINGLE_DESCRIPTION_ID : " + isReady);
                break;
            case DUAL_FIRST_DESCRIPTION_ID:
                Log.d(TAG, "isSimReady DUAL_FIRST_DESCRIPTION_ID : " + isReady);
                break;
            case DUAL_SECOND_DESCRIPTION_ID:
                Log.d(TAG, "isSimReady DUAL_SECOND_DESCRIPTION_ID : " + isReady);
                break;
            default:
                Log.d(TAG, "isSimReady UNKNOWN : " + isReady);
                break;
        }
        return isReady;
    }

    /**
     * An exception while asking the upload agent counts as no consent, which makes getLocation
     * leave out location for flagged projects.
     */
    public boolean isAgreeUserExprience(){
        try {
            return UploadAgent.getUploadAgent(AndroidContext.instance().get()).isUserAgreeUpload();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Turns the stored initial-build text into tagged fields by pairing each part with the prefix
     * at the same index in Constants.INIT_BuildVersionInfo_PREFIXS. A part count that differs from
     * the prefix count gives "". Because String.split drops trailing empty parts, "A/B/D/E/" has
     * one part fewer than "A/B/D/E/S1" and so fails this length check.
     */
    public String parseInitBuildVersionInfo(){
        String initPackageVersion = "";
        String content = "";
        String PATH = FileHelper.getInstance(mContext).getFilePath("CaivsSubDevceInformation.txt");
        try {
            File propTxtFile = new File(PATH);
            if (!propTxtFile.exists()) {
                FileHelper.getInstance(mContext).initCaivsFile("CaivsSubDevceInformation.txt");
            }
            if (!propTxtFile.exists()) {
                Log.e(TAG, "parseInitBuildVersionInfo: file not exist");
                return initPackageVersion;
            }
            content = FileHelper.read(PATH);
            Log.d(TAG, "parseInitBuildVersionInfo: " + content);
            String[] mVerArray = content.split(INIT_BUILD_INFO_SPLIT_STRING);
            if(mVerArray.length == Constants.INIT_BuildVersionInfo_PREFIXS.length){
                for(int i = 0; i < mVerArray.length ; i++){
                    String prefix = Constants.INIT_BuildVersionInfo_PREFIXS[i];
                    content = mVerArray[i];
                    initPackageVersion += prefix + content + ";";
                    Log.d(TAG, "parseInitBuildVersionInfo prefix:" + prefix + ",content:" + content);
                }
            }
            Log.d(TAG, "parseInitBuildVersionInfo value:" + initPackageVersion);
            if (!TextUtils.isEmpty(initPackageVersion)) {
                return initPackageVersion;
            }
            Log.e(TAG, "parseInitBuildVersionInfo: is null");
        } catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "parseInitBuildVersionInfo error : " + e);
        }
        return "";
    }
}
