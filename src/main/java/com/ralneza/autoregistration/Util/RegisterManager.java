/*
 * Decides whether a registration is due and sends it. startRegister gates each request on a valid
 * clock and the sent-count cap, advances the alive time through ScheduleManager, then either runs
 * the phased check in registerPhase or checks the one-off type's own flag. Both paths end in send,
 * which builds the payload in buildPayload, uploads it with RemoteFileControl and records a
 * success in SharedPreferencesHelper, FileHelper, CAIVSData and the static fields of GetInfo. A
 * failed normal send may fall back to SMS, and sendToServer bypasses all gating.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.text.TextUtils;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.common.Constants;
import com.ralneza.autoregistration.common.IntentUtil;
import com.ralneza.autoregistration.common.OverlayUtils;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

/**
 * Registers the device with the server. A normal run sends the highest phase the alive period
 * has reached, once; the other types send their one-off payloads. Runs on the CommandHandler
 * thread.
 */
public class RegisterManager {
    private static final String TAG = ConfigManager.CAIVS_TAG + RegisterManager.class.getSimpleName();
    private static RegisterManager mRegisterManager;
    private final Context mContext;

    private RegisterManager(Context context) {
        mContext = context;
    }

    public static synchronized RegisterManager getInstance(Context context) {
        if (mRegisterManager == null) {
            mRegisterManager = new RegisterManager(context);
        }
        return mRegisterManager;
    }

    /**
     * type "" is the normal phased run; simNumber is only used by the SIM-changed type.
     */
    public void startRegister(String type, String simNumber) {
        // This check comes first, so a bad clock also leaves the alive time unadvanced.
        if (!Utils.isValidDate()) {
            Log.e(TAG, "startRegister: clock is before the factory date, skip");
            return;
        }
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
        int maxAllowSendCount = ConfigManager.getInstance(mContext).getMaxAllowSendCount();
        // send raises SentCount only after an upload succeeds, so this caps successful sends. A
        // cap of 0 refuses every request.
        if (helper.getSentCount() >= maxAllowSendCount) {
            Log.e(TAG, "startRegister: sent count reached " + maxAllowSendCount);
            return;
        }
        // Every call that gets past the gates advances the stored alive time and returns it in ms,
        // the nested call below included.
        long alive = ScheduleManager.getInstance(mContext).updateAlivePeriod();
        boolean additional = ConfigManager.isSupportAdditionalPhase(mContext);
        if (TextUtils.isEmpty(type)) {
            registerPhase(alive);
            // After the normal run, an alive time past Phase024 also triggers the 24 one-off. The
            // nested call passes through the date and count gates again and sees any SentCount the
            // normal send just raised.
            if (additional && !helper.getIsSendImmediately24() && alive >= ConfigManager.Phase024) {
                startRegister(Constants.TYPE_SEND_IMMEDIATELY_24, "");
            }
            return;
        }
        boolean allowed;
        switch (type) {
            case Constants.TYPE_SEND_IMMEDIATELY:
                // Each flagged one-off type is allowed only while its own done flag is unset. send
                // sets that flag after a success.
                allowed = additional && !helper.getIsSendImmediately() && alive >= ConfigManager.Phase000;
                break;
            case Constants.TYPE_SEND_IMMEDIATELY_24:
                allowed = additional && !helper.getIsSendImmediately24() && alive >= ConfigManager.Phase024;
                break;
            case Constants.TYPE_SEND_IMMEDIATELY_SIM_CHANGED:
                // This type has no done flag. It depends only on helper.isSimExist(simNumber), and
                // a success calls addSimInfo(simNumber).
                allowed = additional && helper.isSimExist(simNumber);
                break;
            case Constants.TYPE_RESEND_MANDATORY_PHASE:
                allowed = !helper.getIsResendMandatory();
                break;
            case Constants.TYPE_RESEND_MODEL_PHASE:
                allowed = !helper.getIsResendModel();
                break;
            case Constants.TYPE_SEND_ONCE:
                allowed = !helper.getIsSendMoreThanOnce();
                break;
            default:
                // An unknown type logs and returns without sending anything.
                Log.e(TAG, "startRegister: unknown type " + type);
                return;
        }
        if (!allowed) {
            Log.d(TAG, "startRegister: " + type + " not due or already sent");
            return;
        }
        // One-off sends carry the phase already registered. Because type is not empty, send leaves
        // that phase unchanged.
        send(type, simNumber, FileHelper.getRegisterPhase(), null, alive);
    }

    /**
     * Sends at once. An empty message sends the collected payload. Returns the payload the server
     * took, or null when the send failed.
     */
    public String sendToServer(String type, String message) {
        // An empty message makes send build the payload. Unlike startRegister, no clock, count or
        // flag gate applies here.
        long alive = ScheduleManager.getInstance(mContext).updateAlivePeriod();
        return send(type, "", FileHelper.getRegisterPhase(), message, alive);
    }

    private void registerPhase(long alive) {
        // The thresholds are ms counts parsed from strings. The loop keeps the last index reached,
        // so with ascending thresholds an alive time between Phase2 and Phase3 gives phase 2. A
        // device with registered phase 0 whose alive time is already past Phase3 sends phase 3
        // only, skipping 1 and 2.
        String[] phases = {ConfigManager.Phase1, ConfigManager.Phase2, ConfigManager.Phase3, ConfigManager.Phase4};
        long phase = 0;
        for (int i = 0; i < phases.length; i++) {
            if (alive >= Long.parseLong(phases[i])) {
                phase = i + 1;
            }
        }
        long registeredPhase = FileHelper.getRegisterPhase();
        Log.d(TAG, "registerPhase: alive " + alive + ", phase " + phase + ", registered " + registeredPhase);
        // There is nothing new to send. Once all four phases are registered, the check in
        // Utils.checkSendMoreThanOnce runs instead.
        if (phase <= registeredPhase) {
            if (registeredPhase >= phases.length) {
                Utils.checkSendMoreThanOnce(mContext);
            }
            return;
        }
        // The SMS fallback needs all of these: a failed upload (send returned null), SMS support,
        // an alive time of at least PhaseSMS, and an SMS register state that is neither success
        // nor Caivs_register_limit_bbs.
        if (send("", "", phase, null, alive) == null && OverlayUtils.isSupportSMS(mContext)
                && alive >= Long.parseLong(ConfigManager.PhaseSMS)
                && FileHelper.getRegisterSMS() != Constants.Caivs_register_success
                && FileHelper.getRegisterSMS() != Constants.Caivs_register_limit_bbs) {
            Log.i(TAG, "registerPhase: server send failed, register phase " + phase + " by SMS");
            // The SMS sender reads the phase from this static field, so it is set before the call.
            GetInfo.RegisterPhase = phase;
            SMSUtils.getInstance().sendToChinaSMS(mContext);
        }
    }

    /**
     * 0 marks a type with no special phase: the normal run, SEND_ONCE and any other string.
     * buildPayload then appends no special-phase field, and send records the plain phase in the
     * history.
     */
    private static int getSpecialPhase(String type) {
        switch (type) {
            case Constants.TYPE_SEND_IMMEDIATELY: return Constants.SEND_IMMEDIATELY_PHASE;
            case Constants.TYPE_SEND_IMMEDIATELY_24: return Constants.SEND_IMMEDIATELY_PHASE_24;
            case Constants.TYPE_SEND_IMMEDIATELY_SIM_CHANGED: return Constants.SEND_IMMEDIATELY_PHASE_SIM_CHANGED;
            case Constants.TYPE_RESEND_MODEL_PHASE: return Constants.SEND_IMMEDIATELY_PHASE_RESEND_MODEL;
            case Constants.TYPE_RESEND_MANDATORY_PHASE: return Constants.SEND_IMMEDIATELY_PHASE_TYPE_RESEND_MANDATORY;
            default: return 0;
        }
    }

    private String buildPayload(String type, long phase, long alive) {
        GetInfo getInfo = GetInfo.getInstance(mContext);
        GetInfo.SendType = "normal";
        // Multi-SIM devices get the info of every slot. The special-phase and resend-model fields
        // are appended before the phase fields.
        StringBuilder payload = new StringBuilder(getInfo.isMultiSimEnabled() ? getInfo.DualSIMgetAllInfo() : getInfo.getAllInfo());
        int specialPhase = getSpecialPhase(type);
        if (specialPhase != 0) {
            payload.append(Constants.SPECIAL_PHASE).append(specialPhase).append(";");
        }
        if (Constants.TYPE_RESEND_MODEL_PHASE.equals(type)) {
            payload.append(Constants.SEND_IMMEDIATELY_PHASE_RESEND_MODEL_STRING).append(";");
        }
        String startTime = CAIVSData.getInstance().GetTime();
        // Thresholds and alive time are divided by Constants.HOUR_MS with integer division, so any
        // remainder is dropped. A missing start time is sent as Constants.NA_VALUE.
        payload.append(Constants.FPHSENORMAL).append(phase).append(";")
                .append(Constants.FPHSUSTART).append(TextUtils.isEmpty(startTime) ? Constants.NA_VALUE : startTime).append(";")
                .append(Constants.PHASECONFIG).append(Long.parseLong(ConfigManager.Phase1) / Constants.HOUR_MS)
                .append(",").append(Long.parseLong(ConfigManager.Phase2) / Constants.HOUR_MS)
                .append(",").append(Long.parseLong(ConfigManager.Phase3) / Constants.HOUR_MS)
                .append(",").append(Long.parseLong(ConfigManager.Phase4) / Constants.HOUR_MS).append(";")
                .append(Constants.REGISTARINTERVAL).append(alive / Constants.HOUR_MS).append(";")
                .append(GetInfo.getAdditionalDebugData(mContext));
        return payload.toString();
    }

    /**
     * Logs in, uploads and, on success, records the send in the stores its readers use. A failed
     * send only counts in SendFailCount.
     */
    private String send(String type, String simNumber, long phase, String message, long alive) {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
        GetInfo getInfo = GetInfo.getInstance(mContext);
        CAIVSData caivsData = CAIVSData.getInstance();
        // The flag stays set for the whole send. The finally block clears it even when building or
        // uploading throws.
        GetInfo.isRegistering = true;
        try {
            String payload = TextUtils.isEmpty(message) ? buildPayload(type, phase, alive) : message;
            Log.printPrivacyLog(TAG, "send " + type + ": " + payload);
            RemoteFileControl remote = new RemoteFileControl();
            // This short-circuits, so a failed login skips the upload. Either failure only raises
            // SendFailCount and returns null, leaving phase, counts and flags as they were, so a
            // later startRegister finds the same send still due.
            if (!remote.Login() || !remote.UploadCavisData(payload)) {
                helper.addSendFailCount();
                Log.e(TAG, "send: upload failed, type " + type + ", phase " + phase);
                return null;
            }

            // The first successful send stores the current time as the start time if none exists.
            // The register time is then copied from that start time, but only while it is still 0.
            if (TextUtils.isEmpty(caivsData.GetTime())) {
                caivsData.SetTime(String.valueOf(System.currentTimeMillis()));
            }
            if (FileHelper.getRegisterTime() == 0) {
                FileHelper.setRegisterTime(Long.parseLong(caivsData.GetTime()));
            }
            // Only the normal run moves the stored phase.
            if (TextUtils.isEmpty(type)) {
                FileHelper.setRegisterPhase(phase);
            }
            GetInfo.RegisterPhase = FileHelper.getRegisterPhase();
            GetInfo.RegisterTime = FileHelper.getRegisterTime();
            getInfo.collectData(payload);
            if (getInfo.getIsExistMccAndLocation()) {
                caivsData.SetRegistered(true);
            }
            if (!getInfo.getLocation().equals("FG;")) {
                caivsData.SetRegisteredLocation(true);
            }
            caivsData.SavePropertyToXML();
            // This is the count that startRegister compares with the cap.
            helper.setSentCount(helper.getSentCount() + 1);
            int specialPhase = getSpecialPhase(type);
            // The history records the special phase for one-off types, and the phase for the
            // normal run and SEND_ONCE.
            helper.setSentHistory(String.valueOf(specialPhase != 0 ? specialPhase : phase));
            if (getInfo.isNetworkInfoPartialExist()) {
                FileHelper.getInstance(mContext).writeNetInfoComplete(1);
            }

            // Marks the one-off type done so startRegister refuses it next time. The normal run
            // needs no flag, since its stored phase already blocks a repeat.
            switch (type) {
                case Constants.TYPE_SEND_IMMEDIATELY: helper.setIsSendImmediately(true); break;
                case Constants.TYPE_SEND_IMMEDIATELY_24: helper.setIsSendImmediately24(true); break;
                case Constants.TYPE_SEND_IMMEDIATELY_SIM_CHANGED: helper.addSimInfo(simNumber); break;
                case Constants.TYPE_RESEND_MANDATORY_PHASE: helper.setIsResendMandatory(true); break;
                case Constants.TYPE_RESEND_MODEL_PHASE: helper.setIsResendModel(true); break;
                case Constants.TYPE_SEND_ONCE: helper.setIsSendMoreThanOnce(true); break;
                default: break;
            }
            Log.i(TAG, "send: registered, type " + type + ", phase " + GetInfo.RegisterPhase);
            // Completion compares the stored phase with the length of ConfigManager.totalPhases.
            if (GetInfo.RegisterPhase >= ConfigManager.totalPhases.length) {
                GetInfo.isCompleted = true;
                IntentUtil.PackageDone(mContext);
            }
            // The returned payload is the caller's message when one was given.
            return payload;
        } finally {
            GetInfo.isRegistering = false;
        }
    }
}
