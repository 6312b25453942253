/*
 * Holds registration settings as static fields that the rest of the app reads, with built-in
 * defaults that initParameter replaces from the profile XML resource. The first getInstance call
 * builds the single instance, and its constructor runs initParameter, so the statics hold
 * configured values only after that point. initParameter picks an XML section by project type and
 * locale, then copies phase times, SMS numbers and flags into this class, GetInfo and
 * RemoteFileControl. It may then override the three immediate-send delays from integer resources.
 * The phase strings are parsed with Long.parseLong and compared against millisecond clock values.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.text.TextUtils;

import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.common.OverlayUtils;

import java.util.HashMap;

public class ConfigManager {
	private static ConfigManager configManager = null;
	public static String CAIVS_TAG = "[CAIVS] ";
	/**
	 * Prefixed with CAIVS_TAG so every log line from this class carries the shared prefix.
	 */
	private String TAG = CAIVS_TAG + ConfigManager.class.getSimpleName();

	public static Double[] LocationBlackList = { 15.89, 36.04999923706055, 22.98999977111816, 21.92000007629394,
			30.000000000000004, 1.309999942779541, 21.920000086538494, 22.329999923706055 };

	/**
	 * Set from SMS_QUERY_USER, where Boolean.parseBoolean turns a missing value or anything but
	 * "true" into false.
	 */
	public static boolean PROP_SMS_QueryUser = false;

	/**
	 * Holds the last section initParameter read; on a Nokia project that is the NOKIA section, not
	 * the locale section.
	 */
	public static HashMap<String, String> hmvalue = null;
	/**
	 * Default start delay, kept when the profile gives no CAIVS_START_TIME.
	 */
	public static String StartCaivsTime = "21600000";

	/**
	 * Defaults for the four registration phases. initParameter replaces each with the profile
	 * value exactly as returned, with no fallback to these, unlike PhaseSMS and PhaseINDAISMS,
	 * which keep their default when the profile value is empty.
	 */
	public static String Phase1 = "21600000";
	public static String Phase2 = "604800000";
	public static String Phase3 = "1296000000";
	public static String Phase4 = "7689600000";
	public static String PhaseSMS = "1209600000";
	public static String PhaseINDAISMS = "21600000";

	/**
	 * Built once at class load from the default strings, so later reassigning Phase1 to Phase4
	 * does not change its elements; here only its length is read.
	 */
	public static String[] totalPhases = { Phase1, Phase2, Phase3, Phase4 };
	/**
	 * Only the lengths of this array and the next count toward getMaxAllowSendCount.
	 */
	private int[] totalAdditionalPhases = { 90001, 90003 };
	private int[] totalResendPhases = { 80001, 80002 };

	/**
	 * Immediate-send delays in milliseconds, replaced from hour-valued resources when the
	 * additional phase is supported.
	 */
	public static long Phase000 = 0;//immediately
	public static long Phase006 = 21600000;//6hour
	public static long Phase024 = 86400000;//24hour

	/**
	 * Name of the XML section to read; the non-FIH path replaces it with the CARRIER section's
	 * LOCAL value.
	 */
	public static String LocaleCaivs = "CAIVS";
	public static Long ExpireRetryInterval = 2592000000L;// 30days
	public static int[] CheckIntervals = { 60, 120, 180 };

	private Context mContext;

	/**
	 * Every construction reruns initParameter and rewrites the shared statics, not just the first
	 * one.
	 */
	public ConfigManager(Context context) {
		mContext = context;
		initParameter();
	}

	/**
	 * Creates the instance on the first call only; a context passed later is ignored and the first
	 * one stays in mContext.
	 */
	public static ConfigManager getInstance(Context context) {
		if (configManager == null) {
			configManager = new ConfigManager(context);
		}
		return configManager;
	}

	public static boolean isNeedRetrySendMcc(Context context) {
		boolean isNeedRetry = false;
		long registerTime = FileHelper.getRegisterTime();
		long currentTime = System.currentTimeMillis();
		int version = ((currentTime - Long.parseLong(Phase4)) > 0) ? 1 : 0;
		int major = (currentTime - registerTime) - ExpireRetryInterval > 0 ? 1 : 0;
		boolean networkInfoResult = GetInfo.getInstance(context).isNetworkInfoPartialExist();

		FileHelper mFileHelper = FileHelper.getInstance(context);
		// Only a return of exactly 1 counts as complete; 0, -1 or any other value makes the method
		// answer true.
		boolean readNetInfoResult = (mFileHelper.readNetInfoComplete() == 1);
		// retry until the network info exists and has been read completely
		if (!networkInfoResult || !readNetInfoResult) {
			isNeedRetry = true;
		} else {
			isNeedRetry = false;
		}
		return isNeedRetry;
	}

	/**
	 * Returns the SUPPORT_ADDITIONAL_PHASE boolean resource, so resource overlays decide the
	 * answer.
	 */
	public static boolean isSupportAdditionalPhase(Context context) {
		boolean isSharp = OverlayUtils.isSharpProject(context);
		boolean isNokia = OverlayUtils.isNokiaProject(context);
		boolean isCN = OverlayUtils.isCnVersion(context);
		return context.getResources().getBoolean(R.bool.SUPPORT_ADDITIONAL_PHASE);
	}

	/**
	 * Counts four phases plus two resends for a default of 6. With the additional phase it adds
	 * MAX_SIM_INFO_NUMBER and two more, so a resource value of 2 gives 6 + 2 + 2 = 10.
	 */
	public int getMaxAllowSendCount() {
		int defaultCount = totalPhases.length + totalResendPhases.length;
		Log.d(TAG, "getMaxAllowSendCount: defaultCount:" + defaultCount);
		if (isSupportAdditionalPhase(mContext)) {
			defaultCount = defaultCount + mContext.getResources().getInteger(R.integer.MAX_SIM_INFO_NUMBER)
					+ totalAdditionalPhases.length;
			Log.d(TAG, "getMaxAllowSendCount: isSupportAdditionalPhase, defaultCount:" + defaultCount);
		}

		return defaultCount;
	}

	/**
	 * Reads the profile_0001 XML and copies its values into the statics. When the XML does not
	 * exist every static keeps its current value, but the server address at the end is set either
	 * way.
	 */
	public void initParameter() {
		Context context = mContext;

		XMLHelper xmlHelper = new XMLHelper(mContext, R.xml.profile_0001);
		if (xmlHelper != null)
		{
			if (xmlHelper.isXmlExist()) {
				// FIH projects read the section named by isLocalStyle directly, while others first
				// read CARRIER to learn which section to use.
				if (OverlayUtils
						.isFihProject(context))
				{
					hmvalue = XMLHelper.getValues(OverlayUtils.isLocalStyle(context));
					Log.d(TAG, " is local = " + OverlayUtils.isLocalStyle(context));
					if (hmvalue != null) {
						// Updated only when that section exists, so a missing section leaves the
						// previous locale and every other value in place.
						LocaleCaivs = OverlayUtils.isLocalStyle(context);
						PROP_SMS_QueryUser = Boolean.parseBoolean(hmvalue.get("SMS_QUERY_USER"));
						RemoteFileControl.RemoteServerURL = hmvalue.get("SERVER_ADDRESS");
						GetInfo.PROP_NUMBERS = hmvalue.get("SMS_NUMBER");
						Phase1 = hmvalue.get("REGISTER_PHASE_ONE");
						Phase2 = hmvalue.get("REGISTER_PHASE_TWO");
						Phase3 = hmvalue.get("REGISTER_PHASE_THREE");
						Phase4 = hmvalue.get("REGISTER_PHASE_FOUR");
						// TextUtils.isEmpty treats null and "" alike, so either one keeps the
						// current value.
						PhaseSMS = TextUtils.isEmpty(hmvalue.get("REGISTER_PHASE_SMS")) ? PhaseSMS : hmvalue.get("REGISTER_PHASE_SMS");
						PhaseINDAISMS = TextUtils.isEmpty(hmvalue.get("REGISTER_PHASE_INDIA_SMS")) ? PhaseINDAISMS
								: hmvalue.get("REGISTER_PHASE_INDIA_SMS");
						GetInfo.INDIA_PROP_NUMBERS = hmvalue.get("SMS_NUMBER_INDIA");
						// Only null falls back to the default here; an empty string replaces it.
						if (hmvalue.get("CAIVS_START_TIME") != null) {
							StartCaivsTime = hmvalue.get("CAIVS_START_TIME");
						} else {
							Log.i(TAG, " CAIVS_START_TIME = NULL, set default");
						}
						Log.printPrivacyLog(TAG,
								" RemoteFileControl.RemoteServerURL=" + RemoteFileControl.RemoteServerURL + "Phase1="
										+ Phase1 + " Phase2=" + Phase2 + " Phase3=" + Phase3 + " Phase4=" + Phase4
										+ " GetInfo.PROP_NUMBERS" + GetInfo.PROP_NUMBERS + " PhaseSMS" + PhaseSMS
										+ " PhaseINDAISMS" + PhaseINDAISMS + "StartCaivsTime" + StartCaivsTime);
					}
				} else {
					Log.i(TAG, " CAIVS NOT FH PROJECT");
					// The CARRIER section supplies the LOCAL name; if that section is missing,
					// LocaleCaivs keeps its current value and is used as the section name below.
					hmvalue = XMLHelper.getValues("CARRIER");
					if (hmvalue != null) {
						LocaleCaivs = (String) hmvalue.get("LOCAL");
						Log.i(TAG, " CAIVS NOT FIH PROJECT LOCAL = " + LocaleCaivs);
					}
					hmvalue = XMLHelper.getValues(LocaleCaivs);
					if (hmvalue != null) {

						PROP_SMS_QueryUser = Boolean.parseBoolean(hmvalue.get("SMS_QUERY_USER"));
						RemoteFileControl.RemoteServerURL = hmvalue.get("SERVER_ADDRESS");
						GetInfo.PROP_NUMBERS = hmvalue.get("SMS_NUMBER");
						GetInfo.INDIA_PROP_NUMBERS = hmvalue.get("SMS_NUMBER_INDIA");
						Phase1 = hmvalue.get("REGISTER_PHASE_ONE");
						Phase2 = hmvalue.get("REGISTER_PHASE_TWO");
						Phase3 = hmvalue.get("REGISTER_PHASE_THREE");
						Phase4 = hmvalue.get("REGISTER_PHASE_FOUR");
						PhaseSMS = TextUtils.isEmpty(hmvalue.get("REGISTER_PHASE_SMS")) ? PhaseSMS : hmvalue.get("REGISTER_PHASE_SMS");
						PhaseINDAISMS = TextUtils.isEmpty(hmvalue.get("REGISTER_PHASE_INDIA_SMS")) ? PhaseINDAISMS
								: hmvalue.get("REGISTER_PHASE_INDIA_SMS");
						if (hmvalue.get("CAIVS_START_TIME") != null) {
							StartCaivsTime = hmvalue.get("CAIVS_START_TIME");
						} else {
							Log.i(TAG, "CAIVS CAIVS_START_TIME = NULL");
						}
						Log.printPrivacyLog(TAG,
								"[CAIVS] RemoteFileControl.RemoteServerURL=" + RemoteFileControl.RemoteServerURL
										+ "Phase1=" + Phase1 + " Phase2=" + Phase2 + " Phase3=" + Phase3 + " Phase4="
										+ Phase4 + " GetInfo.PROP_NUMBERS" + GetInfo.PROP_NUMBERS + " PhaseSMS"
										+ PhaseSMS + " PhaseINDAISMS" + PhaseINDAISMS + "StartCaivsTime"
										+ StartCaivsTime);
					}
					// Runs whether or not the locale section was found, logging the values now in
					// effect.
					Log.printPrivacyLog(TAG,
							" RemoteFileControl.RemoteServerURL=" + RemoteFileControl.RemoteServerURL + "Phase1="
									+ Phase1 + " Phase2=" + Phase2 + " Phase3=" + Phase3 + " Phase4=" + Phase4
									+ " GetInfo.PROP_NUMBERS" + GetInfo.PROP_NUMBERS + " PhaseSMS" + PhaseSMS
									+ " PhaseINDAISMS" + PhaseINDAISMS + "StartCaivsTime" + StartCaivsTime);
				}

				// Runs after the locale values are copied, so it only replaces hmvalue and sets
				// the GetInfo flag; the fields set above are not read again from the NOKIA
				// section.
				if (OverlayUtils.isNokiaProject(context)) {
					hmvalue = XMLHelper.getValues("NOKIA");
					GetInfo.isNokiaProject = true;
					XMLHelper.getMCCList();
				}

				// The 1000L factor makes each product a long, so large hour counts cannot overflow
				// int; for example 6 gives 6 * 1000 * 60 * 60 = 21600000, equal to the default
				// Phase006.
				if (isSupportAdditionalPhase(mContext)) {
					// resource values are in hours
					ConfigManager.Phase000 = mContext.getResources().getInteger(R.integer.SEND_IMMEDIATElY_PHASE_000)
							* 1000L * 60 * 60;
					ConfigManager.Phase006 = mContext.getResources().getInteger(R.integer.SEND_IMMEDIATElY_PHASE_001)
							* 1000L * 60 * 60;
					ConfigManager.Phase024 = mContext.getResources().getInteger(R.integer.SEND_IMMEDIATElY_PHASE_002)
							* 1000L * 60 * 60;
				}
			} else {
				Log.i(TAG, "/system/etc/AutoRegConfig.xml not exist");
			}
		}
		// the server address always comes from NetworkUtil
		RemoteFileControl.RemoteServerURL = NetworkUtil.getDomainName(mContext);
		Log.d(TAG, "[CAIVS] url:" + RemoteFileControl.RemoteServerURL);
	}

}
