/*
 * Builds device registration text and sends it by SMS in two flows, then records the outcome in
 * CAIVSData, FileHelper statics and shared preferences. The China flow (sendToChinaSMS) checks SMS
 * support, SEND_SMS permission and SIM readiness, then either asks the user through
 * showChinaDialog or sends at once through sendMessageForSpecial, and on a send records phase, SMS
 * state 1, start time and the registered flags. The India flow (sendToIndiaSMS) is gated by the
 * FileHelper SMS state, an INDIASMS retry counter and the alive period, and sends through
 * sendMessageForSpecialIndia with a sent PendingIntent. messageSentReceiver receives that result
 * asynchronously and clears GetInfo.isSMSRegistering on the results it handles. On success it sets
 * state 1 and cancels polling, and on the listed failures it raises the retry counter that
 * sendToIndiaSMS checks.
 */
package com.ralneza.autoregistration.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.common.IntentUtil;
import com.ralneza.autoregistration.common.OverlayUtils;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shared helper for sending registration SMS. Every send path registers this instance's
 * messageSentReceiver once and keeps it, so callers go through getInstance() to reach the same
 * receiver field.
 */
public class SMSUtils {
    /**
     * Log tag, prefixed with the shared CAIVS tag so these lines can be filtered together with the
     * rest of the registration logs.
     */
    public static final String TAG = ConfigManager.CAIVS_TAG + SMSUtils.class.getSimpleName();
    /**
     * Lazily created by getInstance; the receiver field and its registered flag live on this one
     * object.
     */
    private static SMSUtils mSmsUtils;
    /**
     * Written by messageSentReceiver with the result code of the latest sent broadcast it handled.
     */
    private int mResultCode;
    /**
     * Makes registerSentReceiver idempotent for this instance, so repeated sends do not register
     * messageSentReceiver a second time.
     */
    private boolean mSentReceiverRegistered;

    /**
     * Registers the sent-result receiver once, on the application context, so it stays in place
     * until the results of the sends arrive.
     */
    private void registerSentReceiver(Context context) {
        if (!mSentReceiverRegistered) {
            // Passing SEND_SMS as the broadcast permission means only senders holding that
            // permission can deliver to this receiver; the action string must match the one
            // sendMessageForSpecialIndia puts in its PendingIntent.
            context.getApplicationContext().registerReceiver(messageSentReceiver,
                    new IntentFilter("com.ralneza.autoregistration.CaivsIndiaSMS"), Manifest.permission.SEND_SMS, null);
            mSentReceiverRegistered = true;
        }
    }

    /**
     * Returns the shared instance, creating it on first call; the China paths call
     * sendMessageForSpecial through it so every send registers on the same receiver field.
     */
    public static SMSUtils getInstance() {
        if (mSmsUtils == null) {
            mSmsUtils = new SMSUtils();
        }
        return mSmsUtils;
    }

    /**
     * Returns false when the message or number list is null or empty, or when divideMessage yields
     * no parts. Otherwise it returns true after attempting every number, even if all three API
     * calls failed. No sent PendingIntents are passed, so messageSentReceiver hears nothing from
     * these sends. With two numbers, the loop makes two separate multipart sends of the same
     * parts.
     */
    public boolean sendMessageForSpecial(Context context, String[] phoneNumbers, String message, int slotId) {
        if (message == null || phoneNumbers == null || phoneNumbers.length == 0) {
            return false;
        }
        int i = 0;
        // The receiver is registered here too, although this path passes no sent intents.
        registerSentReceiver(context);
        Log.d(TAG, "sendMessageForSpecial: ");
        SmsManager SM = SmsManager.getDefault();
        while (i < phoneNumbers.length) {
            ArrayList<String> texts = SM.divideMessage(message); // 依文字長度切割成多段訊息
            // divideMessage gives the same result on every pass, so an empty split returns false
            // on the first pass before anything is sent.
            if (texts.size() == 0) {
                return false;
            }

            try {
                // 依 SIM 卡槽取得對應的 SmsManager
                SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(GetInfo.getScriptionId(slotId));
                // Eight-argument form with priority 0, expectMore false and validity -1; where the
                // runtime lacks it, NoSuchMethodError drops to the five-argument call on the same
                // subscription.
                manager.sendMultipartTextMessage(phoneNumbers[i], null, texts, null, null, 0, false, -1);
                Log.i(TAG, "sendMessageForSpecial: Caivs send China SMS message 8 valuse");
            } catch (NoSuchMethodError e) {
                // 沒有 8 個參數的版本，改用 5 個參數的版本
                try {
                    SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(GetInfo.getScriptionId(slotId));
                    manager.sendMultipartTextMessage(phoneNumbers[i], null, texts, null, null);
                } catch (NoSuchMethodError e2) {
                    Log.e(TAG, "sendMessageForSpecial: e2:" + e2);
                    e2.printStackTrace();
                    try {
                        // Last fallback uses the default SmsManager, so the slotId choice is not
                        // applied to this attempt.
                        SM.sendMultipartTextMessage(phoneNumbers[i], null, texts, null, null);

                    } catch (NoSuchMethodError e3) {
                        // When all three forms are missing, the failure is only logged and the
                        // method still returns true.
                        e3.printStackTrace();
                        Log.e(TAG, "sendMessageForSpecial: e3:" + e3);
                        Log.e(TAG, "sendMessageForSpecial: Caivs send China SMS message No SMS API");
                    }
                }
                // Logged after the fallback chain whatever its outcome, including when the third
                // attempt also failed.
                Log.i(TAG, "sendMessageForSpecial: Caivs send China SMS message 5 valuse");
                e.printStackTrace();
            }
            i++;
        }
        return true;
    }

    /**
     * Sends the India registration text with a sent PendingIntent and returns nothing; success or
     * failure is reported later, only through messageSentReceiver.
     */
    public void sendMessageForSpecialIndia(Context context, String[] phoneNumbers, String content, int slotId) {

        registerSentReceiver(context);
        Log.i(TAG, "Caivs send Message For Special India");
        // The explicit package keeps the result broadcast inside this app, and the action matches
        // the filter in registerSentReceiver.
        Intent intent = new Intent("com.ralneza.autoregistration.CaivsIndiaSMS");
        intent.setPackage(context.getPackageName());
        boolean isSMSRegistering = false;
        // Request code 0 and flags 0 give the same broadcast target on every call, carrying no
        // per-send extras.
        PendingIntent SennFI = PendingIntent.getBroadcast(context, 0, intent, 0);

        //可發送多則
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        // A single sent intent is handed over for all message parts.
        sentIntents.add(SennFI);

        // Null or empty input only logs, although the receiver has already been registered above.
        if (content == null || phoneNumbers == null || phoneNumbers.length == 0) {
            Log.i(TAG, "[CAIVS]unnecessary to do caivs");
        } else {
            SmsManager SM = SmsManager.getDefault();
            for (int i = 0; i < phoneNumbers.length; i++) {
                ArrayList<String> texts = SM.divideMessage(content); // 依文字長度切割成多段訊息
                if (texts.size() == 0) {
                    return;
                } else {
                    try {
                        Log.i(TAG, "sendMessageForSpecialIndia Caivs send India SMS message 8 valuse");
                        // GetInfo.isSMSRegistering is the in-flight guard; it is set before the
                        // send and cleared only by messageSentReceiver in this file.
                        isSMSRegistering = GetInfo.isSMSRegistering;
                        Log.i(TAG, "sendMessageForSpecialIndia isSMSRegistering = " + isSMSRegistering);
                        // Because the flag is set on the first pass, the second pass of the loop
                        // sees it set and returns, so one call reaches only phoneNumbers[0].
                        if (isSMSRegistering) {
                            Log.i(TAG, "sendMessageForSpecialIndia Caivs India SMS Regisiting Return");
                            return;
                        }
                        // Set before the eight-argument call, so it stays set when that call
                        // throws NoSuchMethodError and a fallback sends instead.
                        GetInfo.isSMSRegistering = true;

                        SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(GetInfo.getScriptionId(slotId));
                        // Priority 0, expectMore false, validity -1, with sentIntents so the
                        // result reaches messageSentReceiver.
                        manager.sendMultipartTextMessage(phoneNumbers[i], null, texts, sentIntents, null, 0, false, -1);
                        Log.i(TAG, "sendMessageForSpecialIndia Caivs send India SMS message 8 valuse");
                    } catch (NoSuchMethodError e) {
                        // 沒有 8 個參數的版本，改用 5 個參數的版本
                        Log.e(TAG, "sendMessageForSpecialIndia:e1 :" + e);
                        try {
                            SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(GetInfo.getScriptionId(slotId));
                            manager.sendMultipartTextMessage(phoneNumbers[i], null, texts, sentIntents, null);
                        } catch (NoSuchMethodError e2) {
                            try {
                                // The default manager ignores slotId, but it still carries
                                // sentIntents, so its result also arrives at the receiver.
                                SM.sendMultipartTextMessage(phoneNumbers[i], null, texts, sentIntents, null);
                                Log.e(TAG, "sendMessageForSpecialIndia:e2 :" + e2);
                            } catch (NoSuchMethodError e3) {
                                e3.printStackTrace();
                                Log.e(TAG, "sendMessageForSpecialIndia:e3 :" + e3);

                            }
                            e2.printStackTrace();
                        }
                        Log.i(TAG, "sendMessageForSpecialIndia: Caivs send India SMS message 5 valuse");
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * China registration entry point. The support check and the empty-number case return without
     * touching GetInfo.isRegistering. The permission, SIM-readiness and no-slot cases clear it
     * before returning. When the user must be asked, it returns right after showing the dialog,
     * and the dialog's accept button does the send.
     */
    public void sendToChinaSMS(Context context) {
        if (!OverlayUtils.isSupportSMS(context)) {
            Log.e(TAG, "sendToChinaSMS: is not support SMS register, reject SMS register ");
            return;
        }
        String msg;
        boolean sendsms;
        CAIVSData caivsdata;
        GetInfo getInfo;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without SEND_SMS the send calls below would fail, so registration is abandoned and
        // GetInfo.isRegistering is cleared.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Caivs have no SMS permission");
            GetInfo.isRegistering = false;
            return;
        }
        getInfo = GetInfo.getInstance(context);
        caivsdata = CAIVSData.getInstance();
        FileHelper.getInstance(context);
        // Data is collected with an empty message before the phone numbers and info strings are
        // read; after a send it is collected again with the sent text.
        getInfo.collectData("");
        sendsms = false;

        // Marks SMS as the channel of this registration attempt in GetInfo's static state.
        GetInfo.SendType = "SMS";
        String[] numbers = getInfo.getPhoneNumber();
        Log.i(TAG, "Caivs try SMS send message !");
        // On dual SIM, proceeding needs slot 0 or slot 1 to be ready, not both.
        if (getInfo.isMultiSimEnabled()) {
            if (!(tm.getSimState(0) == TelephonyManager.SIM_STATE_READY ||
                    tm.getSimState(1) == TelephonyManager.SIM_STATE_READY)) {
                Log.i(TAG, "Dual SIM not ready return!");
                GetInfo.isRegistering = false;
                return;
            }
        } else {
            if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                Log.i(TAG, "SIM STATE NOT READY !");
                GetInfo.isRegistering = false;
                return;
            }
        }
        Log.i(TAG, "GetInfo.PROP_NUMBERS=" + GetInfo.PROP_NUMBERS);
        if (numbers == null || numbers.length == 0) {
            Log.i(TAG, "No SMS phone number");
        } else if (ConfigManager.PROP_SMS_QueryUser) {
            showChinaDialog(context);
        } else {
            SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
            // Stored per-slot status: slot 0 is used when its status is 0, slot 1 only when slot 0
            // is nonzero and slot 1 is 0.
            int phonestate1 = sharedPreferencesHelper.getPhoneStatus(0);
            int phonestate2 = sharedPreferencesHelper.getPhoneStatus(1);
            Log.i(TAG, "CHINA SMS PHONESTATE1 = " + phonestate1 + " PHONESTATE2 = " + phonestate2);

            if (getInfo.isMultiSimEnabled()) {
                // The text is the info string plus "FP", the register phase and ";"; for phase 2
                // it ends in FP2;.
                msg = getInfo.DualSIMgetAllInfo() + "FP" + GetInfo.RegisterPhase + ";";
                if (phonestate1 == 0) {
                    sendsms = getInstance().sendMessageForSpecial(context, numbers, msg, 0);
                } else if (phonestate2 == 0) {
                    sendsms = getInstance().sendMessageForSpecial(context, numbers, msg, 1);
                } else {
                    Log.e(TAG, "SIM CARD NOT IN SERVICE");
                    GetInfo.isRegistering = false;
                    return;
                }
                Log.d(TAG, "sendToChinaSMS: Dual SMS :" + msg);
                Log.i(TAG, "sendToChinaSMS:" + getInfo.DualSIMgetAllInfo() + "FP" + GetInfo.RegisterPhase + ";");
            } else {
                msg = getInfo.getAllInfo() + "FP" + GetInfo.RegisterPhase + ";";
                if (phonestate1 == 0) {
                    sendsms = getInstance().sendMessageForSpecial(context, numbers, msg, 0);
                } else {
                    Log.e(TAG, "SIM CARD NOT IN SERVICE");
                    GetInfo.isRegistering = false;
                    return;
                }
                Log.d(TAG, "sendToChinaSMS: Single SMS :" + msg);
            }

            // sendsms only means sendMessageForSpecial got past its input checks; delivery is not
            // confirmed on this path.
            if (sendsms) {
                boolean isExistMccAndLocation = getInfo.getIsExistMccAndLocation();
                // Marks the device registered when stored registered data is non-empty and GetInfo
                // reports both MCC and location present.
                boolean CornerCases = false;
                if (getInfo.isMultiSimEnabled()) {
                    if (!caivsdata.GetRegisteredDualData().isEmpty() && isExistMccAndLocation) {
                        CornerCases = true;
                    }
                } else {
                    if (!caivsdata.GetRegisteredData().isEmpty() && isExistMccAndLocation) {
                        CornerCases = true;
                    }
                }
                if (CornerCases) {
                    caivsdata.SetRegistered(true);
                    caivsdata.SavePropertyToXML();
                }

                FileHelper.setRegisterPhase(GetInfo.RegisterPhase);
                // SMS state 1 is the same value sendToIndiaSMS treats as already registered, so it
                // also stops the India polling.
                FileHelper.setRegisterSMS(1);
                getInfo.collectData(msg);
                long intime = FileHelper.getRegisterTime();
                if (caivsdata == null || getInfo == null) {
                    Log.i(TAG, "Caivs object = null, return!!");
                    return;
                }
                // A register time of 0 means none was stored yet. The CAIVSData start time is
                // used, or the current epoch milliseconds when it is empty. Long.parseLong throws
                // if the stored time is not numeric.
                if (intime == 0) {
                    Log.i(TAG, "Caivs store the starttime");
                    String starttime = caivsdata.GetTime();
                    if (TextUtils.isEmpty(starttime)) {
                        starttime = String.valueOf(new Date().getTime());
                        caivsdata.SetTime(starttime);
                    }
                    FileHelper.setRegisterTime(Long.parseLong(starttime));
                    if (caivsdata == null || getInfo == null) {
                        Log.i(TAG, "Caivs object = null, return!!");
                        return;
                    }
                }
                // Any location string other than the literal "FG;" sets the registered-location
                // flag and saves it.
                if (!getInfo.getLocation().equals("FG;")) {
                    caivsdata.SetRegisteredLocation(true);
                    caivsdata.SavePropertyToXML();
                }
                // When GetInfo reports the registration complete, IntentUtil.PackageDone is called
                // with this context.
                if (GetInfo.isCompleted) {
                    Log.i(TAG, "Caivs registration is complete");
                    IntentUtil.PackageDone(context);
                }
            }
        }
    }

    /**
     * India registration entry point, expected to run repeatedly under the IndiaSMSPolling intent.
     * It sends only when the FileHelper SMS state is 0, 2 or 3, the retry counter is at most 19
     * and the alive period exceeds PhaseINDAISMS. States 1 and 4 cancel the polling instead.
     */
    public void sendToIndiaSMS(Context context) {

        if (!OverlayUtils.isSupportSMS(context)) {
            Log.e(TAG, "sendToIndiaSMS: is not support SMS register, reject SMS register ");
            return;
        }
        TelephonyManager tm;
        CAIVSData caivsdata;
        GetInfo getInfo;
        int phonestate1;
        int phonestate2;
        long registerTimeINSMS = System.currentTimeMillis();
        caivsdata = CAIVSData.getInstance();
        getInfo = GetInfo.getInstance(context);
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
        SharedPreferences sp = sharedPreferencesHelper.getSharePreference();
        SharedPreferences.Editor editor = sp.edit();
        // Airplane mode returns before the attempt time is stored.
        if (NetworkUtil.isAirplaneModeOn(context)) {
            Log.i(TAG, "IndiaSMS is Airplane mode return");
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String caivsStartTime = caivsdata.GetTime();
        // The attempt time is saved as IndiaRegisterTime before any eligibility check, so the
        // receiver logs the latest attempt, whether or not it sent.
        String registerTime = simpleDateFormat.format(new Date(Long.valueOf(registerTimeINSMS).longValue()));
        editor.putString("IndiaRegisterTime", registerTime);
        editor.commit();
        FileHelper.getInstance(context);
        long registerINDIASMS = FileHelper.getRegisterSMS();
        String[] numbers;

        // State 1 is set after a successful send, here and on the China path, and 4 after the
        // retry limit below; either one stops the polling.
        if (registerINDIASMS == 1 || registerINDIASMS == 4) {
            Log.i(TAG, "IndiaSMS is already register or register limited INDIA SMS = " + registerINDIASMS + ", cancel the polling intent");
            IntentUtil.CaivsCancelPolling("com.ralneza.autoregistration.IndiaSMSPolling", context);
        } else {
            // Counter raised by messageSentReceiver on failures; at 20 the limit trips, state 4 is
            // stored and later calls take the cancel branch above.
            int retryinsms = sp.getInt("INDIASMS", 0);
            if (retryinsms > 19) {
                Log.i(TAG, "[CAIVS] IndiaSMS is already over retry limit RETRYINDIASMS = " + retryinsms);
                if (FileHelper.BBSExist) {
                    Log.fih("Caivs::UPD", "48::RISMS = " + retryinsms);
                }
                IntentUtil.CaivsCancelPolling("com.ralneza.autoregistration.IndiaSMSPolling", context);
                FileHelper.setRegisterSMS(4);
                return;
            }

            // An empty start time is replaced by "0" for the log line below.
            if (TextUtils.isEmpty(caivsStartTime)) {
                caivsStartTime = "0";
            }

            Log.d(TAG, "sendToIndiaSMS: CaivsStartTime:" + caivsStartTime);
            Log.d(TAG, "sendToIndiaSMS: CaivsStartTime:" + ConfigManager.PhaseINDAISMS);
            Log.d(TAG, "sendToIndiaSMS: RegisterINDIASMS:" + registerINDIASMS);

            // PhaseINDAISMS is parsed as a long on every call, so a non-numeric config value
            // throws here.
            if (ScheduleManager.getInstance(context).getAlivePeriod() > Long.parseLong(ConfigManager.PhaseINDAISMS)
                    && (registerINDIASMS == 0 || registerINDIASMS == 2 || registerINDIASMS == 3)) {
                String msg = null;
                numbers = getInfo.getPhoneNumberINDIA();
                Log.i(TAG, "Caivs try send India SMS message !");
                Log.i(TAG, "INDIA SMS NUMBERS = " + GetInfo.INDIA_PROP_NUMBERS);
                if (numbers == null || numbers.length == 0) {
                    Log.i(TAG, "No INDIA SMS phone number");
                    if (FileHelper.BBSExist) {
                        Log.fih("Caivs::UPD", "48::NoIPhoneN");
                    }
                } else {
                    // Same slot rule as the China path: slot 0 when its status is 0, else slot 1
                    // when its status is 0.
                    sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
                    phonestate1 = sharedPreferencesHelper.getPhoneStatus(0);
                    phonestate2 = sharedPreferencesHelper.getPhoneStatus(1);
                    if (getInfo.isMultiSimEnabled()) {
                        // A SIM that is not ready returns without touching the retry counter or
                        // GetInfo.isSMSRegistering, so the next poll simply tries again.
                        if (!(tm.getSimState(0) == TelephonyManager.SIM_STATE_READY ||
                                tm.getSimState(1) == TelephonyManager.SIM_STATE_READY)) {
                            Log.e(TAG, "Caivs DUAL SIM STATE NOT READY !");
                            return;
                        }
                        msg = getInfo.INDIA_SMS_INFO_DUAL();
                        if (phonestate1 == 0) {
                            sendMessageForSpecialIndia(context, numbers, msg, 0);
                            Log.i(TAG, "sendToIndiaSMS = Dual SMS" + msg);
                            Log.i(TAG, "India Register Time = " + registerTime);
                        } else if (phonestate2 == 0) {
                            sendMessageForSpecialIndia(context, numbers, msg, 1);
                            Log.i(TAG, "sendToIndiaSMS = Dual SMS" + msg);
                            Log.i(TAG, "India Register Time = " + registerTime);
                        } else {
                            Log.i(TAG, "SIM CARD NOT IN SERVICE");
                        }
                    } else {
                        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                            Log.e(TAG, "Caivs SIM STATE NOT READY !");
                            return;
                        }

                        Log.i(TAG, "PHONESTATE1 = " + phonestate1);
                        // With a single SIM and a nonzero status for slot 0, nothing is sent and
                        // only the status is logged.
                        if (phonestate1 == 0) {
                            msg = getInfo.INDIA_SMS_INFO();
                            sendMessageForSpecialIndia(context, numbers, msg, 0);
                            Log.i(TAG, "sendToIndiaSMS = Single SMS:" + msg);
                            Log.i(TAG, "India Register Time = " + registerTime);
                        }
                    }
                }
            } else {
                Log.i(TAG, "[CAIVS]India SMS is not the register phase or already registered RegisterINDIASMS = " + registerINDIASMS);
            }

        }
    }

    /**
     * Builds the consent dialog for the China flow. The positive button carries the decline text
     * and stores the user's rejection. The negative button carries the accept text and repeats the
     * send-and-record steps of sendToChinaSMS.
     */
    public void showChinaDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getText(R.string.send_sms_title));
        builder.setMessage(context.getText(R.string.send_sms_body));
        builder.setPositiveButton(context.getText(R.string.send_sms_decline), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                com.ralneza.autoregistration.Caivs.CAIVSData caivsdata;

                dialog.dismiss();
                try {
                    // A new CAIVSData object, not the shared getInstance one, records the
                    // rejection and saves it to XML; exceptions are only printed.
                    caivsdata = new com.ralneza.autoregistration.Caivs.CAIVSData();
                    Log.i(TAG, "User Reject Send SMS");
                    caivsdata.SetUserRejected(true);
                    caivsdata.SavePropertyToXML();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton(context.getText(R.string.send_sms_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FileHelper.getInstance(context);
                com.ralneza.autoregistration.Caivs.CAIVSData caivsdata;
                GetInfo getInfo;
                int phonestate1;
                int phonestate2;
                boolean sendsms = false;
                try {
                    // Fresh CAIVSData and GetInfo objects are built, and the numbers and info text
                    // are re-read from the new GetInfo. Unlike sendToChinaSMS, no collectData call
                    // is made after the send.
                    caivsdata = new com.ralneza.autoregistration.Caivs.CAIVSData();
                    getInfo = new GetInfo(context);
                    SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
                    phonestate1 = sharedPreferencesHelper.getPhoneStatus(0);
                    phonestate2 = sharedPreferencesHelper.getPhoneStatus(1);
                    Log.i(TAG, " CHINA SMS PHONESTATE1 = " + phonestate1 + " PHONESTATE2 = " + phonestate2);
                    // Same slot rule as sendToChinaSMS; when no slot has status 0, sendsms stays
                    // false and nothing is recorded.
                    if (getInfo.isMultiSimEnabled()) {
                        if (phonestate1 == 0) {
                            sendsms = getInstance().sendMessageForSpecial(context, getInfo.getPhoneNumber(), getInfo.DualSIMgetAllInfo() + "FP" + GetInfo.RegisterPhase + ";", 0);
                        } else if (phonestate2 == 0) {
                            sendsms = getInstance().sendMessageForSpecial(context, getInfo.getPhoneNumber(), getInfo.DualSIMgetAllInfo() + "FP" + GetInfo.RegisterPhase + ";", 1);
                        } else {
                            Log.i(TAG, "SIM CARD NOT IN SERVICE");
                        }
                        Log.i(TAG, getInfo.DualSIMgetAllInfo() + "FP" + GetInfo.RegisterPhase + ";");

                    } else {
                        if (phonestate1 == 0) {
                            sendsms = getInstance().sendMessageForSpecial(context, getInfo.getPhoneNumber(), getInfo.getAllInfo() + "FP" + GetInfo.RegisterPhase + ";", 0);
                        } else {
                            Log.i(TAG, "SIM CARD NOT IN SERVICE");
                        }
                        Log.i(TAG, getInfo.getAllInfo() + "FP" + GetInfo.RegisterPhase + ";");
                    }

                    if (sendsms) {
                        boolean isExistMccAndLocation = getInfo.getIsExistMccAndLocation();
                        boolean CornerCases = false;
                        if (!getInfo.isMultiSimEnabled()) {
                            if (!caivsdata.GetRegisteredData().isEmpty()&&isExistMccAndLocation) {
                                CornerCases = true;
                            }
                        } else {
                            if (!caivsdata.GetRegisteredDualData().isEmpty()&&isExistMccAndLocation) {
                                CornerCases = true;
                            }
                        }
                        if (CornerCases ) {
                            caivsdata.SetRegistered(true);
                            caivsdata.SavePropertyToXML();

                        }
                        FileHelper.setRegisterPhase(GetInfo.RegisterPhase);
                        FileHelper.setRegisterSMS(1);
                        // The shared CAIVSData is fetched only for the null check; the start time
                        // below is read from and written to the local caivsdata.
                        CAIVSData caivsInstance = CAIVSData.getInstance();
                        long intime = FileHelper.getRegisterTime();
                        if (caivsInstance == null || getInfo == null) {
                            Log.i(TAG, "Caivs object = null, return!!");
                            return;
                        }
                        if (intime == 0) {
                            Log.i(TAG, "Caivs store the starttime");
                            // As in sendToChinaSMS, an empty start time becomes the current time.
                            String starttime = caivsdata.GetTime();
                            if (TextUtils.isEmpty(starttime)) {
                                starttime = String.valueOf(new Date().getTime());
                                caivsdata.SetTime(starttime);
                            }
                            FileHelper.setRegisterTime(Long.parseLong(starttime));
                            if (caivsInstance == null || getInfo == null) {
                                Log.i(TAG, "Caivs object = null, return!!");
                                return;
                            }
                        }
                        if (!getInfo.getLocation().equals("FG;")) {
                            caivsdata.SetRegisteredLocation(true);
                            caivsdata.SavePropertyToXML();
                        }
                        if (GetInfo.isCompleted) {
                            Log.i(TAG, "Caivs registration is complete");
                            IntentUtil.PackageDone(context);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        // A system-alert window type lets the dialog show from a non-activity context such as a
        // service; the platform requires overlay permission for it.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }

    /**
     * Informational notice shown after a successful India send; its single button only dismisses
     * it. The resource strings have every XXXXX replaced by Build.BRAND.
     */
    public void showDialogIndia(Context context) {
        String brand = Build.BRAND;
        final String title = context.getString(R.string.send_sms_title_india);
        final String body = context.getString(R.string.send_sms_body_india);

        Log.i(TAG, "INDIASMSTITLE = " + title);
        Log.i(TAG, "INDIASMSBODY = " + body);
        // 將字串中的 XXXXX 換成手機品牌
        String titleNew = title.replace("XXXXX", brand);
        String bodyNew = body.replace("XXXXX", brand);

        Log.i(TAG, "INDIASMSTITLE = " + titleNew);
        Log.i(TAG, "INDIASMSBODY = " + bodyNew);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleNew);
        builder.setMessage(bodyNew);

        builder.setNegativeButton(context.getText(R.string.send_sms_accept_india), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        // System-alert type is needed because this is called from messageSentReceiver with the
        // receiver's context, not an activity.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }

    /**
     * Receives the India sent-result broadcast, which only sendMessageForSpecialIndia requests.
     * The handled results clear GetInfo.isSMSRegistering and SMSNetwork and commit preferences.
     * Only the four listed failure codes count toward the retry limit.
     */
    private BroadcastReceiver messageSentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 處理簡訊發送結果

            Log.d(TAG, "messageSentReceiver onReceive: ");
            int errorCode = 0;
            // The optional errorCode extra is only logged; it does not change which branch runs.
            if (intent.hasExtra("errorCode")) {
                errorCode = intent.getExtras().getInt("errorCode");
                Log.e(TAG, "messageSentReceiver: errorCode: " + errorCode);
            }
            SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
            SharedPreferences sp = sharedPreferencesHelper.getSharePreference();

            int retryinsms = sp.getInt("INDIASMS", 0);
            // "NULL" appears in the logs when sendToIndiaSMS never stored an attempt time.
            String registerTime = sp.getString("IndiaRegisterTime", "NULL");
            // Read before the flags are reset: when GetInfo.SMSNetwork is true, a failure is not
            // counted as a retry.
            boolean isSMSNetwork = GetInfo.SMSNetwork;
            SharedPreferences.Editor editor = sp.edit();

            mResultCode = getResultCode();

            switch (getResultCode()) {
                // Success cancels polling and stores state 1, so later sendToIndiaSMS calls cancel
                // instead of sending; the commit writes no changed values here.
                case Activity.RESULT_OK:
                    Log.i(TAG, "[CAIVS] INDIA SMS Register RESULT OK, India Register Time" + registerTime + " errorCode = " + errorCode);
                    IntentUtil.CaivsCancelPolling("com.ralneza.autoregistration.IndiaSMSPolling", context);
                    FileHelper.setRegisterSMS(1);
                    showDialogIndia(context);
                    GetInfo.isSMSRegistering = false;
                    GetInfo.SMSNetwork = false;
                    editor.commit();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.i(TAG, "[CAIVS] INDIA SMS Register Generic failure" + "India Register Time" + registerTime + " errorCode = " + errorCode);
                    // Counter goes up by one per counted failure; for example 19 becomes 20, and
                    // the next sendToIndiaSMS run sees more than 19 and stores state 4.
                    if (!isSMSNetwork) {
                        retryinsms = retryinsms + 1;
                        editor.putInt("INDIASMS", retryinsms);
                    }
                    GetInfo.isSMSRegistering = false;
                    GetInfo.SMSNetwork = false;
                    editor.commit();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.i(TAG, "[CAIVS] INDIA SMS Register Radio off" + "India Register Time" + registerTime + " errorCode = " + errorCode);
                    if (!isSMSNetwork) {
                        retryinsms = retryinsms + 1;
                        editor.putInt("INDIASMS", retryinsms);
                    }
                    GetInfo.isSMSRegistering = false;
                    GetInfo.SMSNetwork = false;
                    editor.commit();
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.i(TAG, "[CAIVS] INDIA SMS Register Null PDU" + "India Register Time" + registerTime + " errorCode = " + errorCode);
                    if (!isSMSNetwork) {
                        retryinsms = retryinsms + 1;
                        editor.putInt("INDIASMS", retryinsms);
                    }
                    GetInfo.isSMSRegistering = false;
                    GetInfo.SMSNetwork = false;
                    editor.commit();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.i(TAG, "[CAIVS] INDIA SMS Register No service" + "India Register Time" + registerTime + " errorCode = " + errorCode);
                    if (!isSMSNetwork) {
                        retryinsms = retryinsms + 1;
                        editor.putInt("INDIASMS", retryinsms);
                    }
                    GetInfo.isSMSRegistering = false;
                    GetInfo.SMSNetwork = false;
                    editor.commit();
                    break;
                // Other result codes leave GetInfo.isSMSRegistering as it was; while it stays set,
                // sendMessageForSpecialIndia returns before sending.
                default:
                    break;
            }
        }
    };

}
