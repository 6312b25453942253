/*
 * Wraps telephony queries used by registration: a message header chosen by phone type, SMS service
 * center addresses, subscription ids, device ids and data connectivity switches. Most methods
 * catch their own exceptions and return a fallback value instead of throwing: the default header,
 * null, an empty string or false. Service center reads go through a vendor dual-SIM adaptor. The
 * data methods reach the phone service through a reflected ServiceManager lookup in getITelephony.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.os.IBinder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.fihtdc.telephony.SmsManagerFihAdaptorDual;

import java.lang.reflect.Method;

public class FIHInterface {

	private static final String HEADER = "175008191;";
	private static final String HEADER_CDMA = "175008171;";

	/**
	 * Uses the CDMA header only when the current phone type is CDMA; any other type, or any
	 * exception such as a null manager, yields HEADER.
	 */
	public static String getHeader(Context context) {
		String header = HEADER;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCurrentPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				header = HEADER_CDMA;
			} else {
				header = HEADER;
			}
		} catch (Exception e) {
			e.printStackTrace();
			header = HEADER;
		}
		return header;
	}

	/**
	 * Makes the same choice as getHeader but for the subscription in slot 0. When getScriptionId
	 * finds none it passes -1 to getCurrentPhoneType, and an exception there still yields HEADER.
	 */
	public static String getHeaderdual(Context context) {
		String header = HEADER;
		try {
			int sub_id = getScriptionId(0);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCurrentPhoneType(sub_id) == TelephonyManager.PHONE_TYPE_CDMA) {
				header = HEADER_CDMA;
			} else {
				header = HEADER;
			}
		} catch (Exception e) {
			e.printStackTrace();
			header = HEADER;
		}
		return header;
	}

	public static String getServiceCenter(Context context) {
		String servicecenter = null;
		try {
			// This lookup throws when the vendor class is absent, which skips both reads and
			// returns null.
			Class.forName("com.fihtdc.telephony.TelephonyManagerFihAdaptorDual");
			SmsManagerFihAdaptorDual sDual = SmsManagerFihAdaptorDual.getDefault();
			servicecenter = sDual.getSmscAddress(0);
			// Slot 1 is tried when slot 0 gives null, an empty string or one of the two error
			// markers. The slot 1 result is not checked for emptiness, so an empty string can be
			// returned.
			if (servicecenter == null) {
				servicecenter = sDual.getSmscAddress(1);
			} else if (servicecenter.isEmpty()) {
				servicecenter = sDual.getSmscAddress(1);
			} else if (servicecenter.equals("RADIO_NOT_AVAILABLE")) {
				servicecenter = sDual.getSmscAddress(1);
			} else if (servicecenter.equals("ERROR")) {
				servicecenter = sDual.getSmscAddress(1);
			}
			// Both error markers become null, so callers see a single kind of absent value.
			if (servicecenter != null)
			{
				if(servicecenter.equals("RADIO_NOT_AVAILABLE"))
				{
					servicecenter = null;
				}
				else if(servicecenter.equals("ERROR"))
				{
					servicecenter = null;
				}
			}
		} catch (Exception cnfe) {
			// keep the address read so far
		}
		return servicecenter;
	}

	/**
	 * Returns the first subscription id in the slot whose phone id is not -1, or -1 when there is
	 * none; for ids {5, 7} where only 7 maps to a phone, the result is 7.
	 */
	public static int getScriptionId(int slotId){
		int scriptionId = -1;
		int[] subIds = SubscriptionManager.getSubId(slotId);
		if(subIds != null && subIds.length != 0){
      int count = subIds.length;
      for (int i = 0;; i++){
		  	if(i >= count)break;
      int subId = subIds[i];
      	if (SubscriptionManager.getPhoneId(subId) != -1){
       	scriptionId = subId;
      break;}
    	}
		}
    return scriptionId;
	}	

	/**
	 * A null from getITelephony makes the call throw, and the catch turns that into false, as in
	 * the two methods below.
	 */
	public static boolean enableDataConnectivity(Context context) {
		boolean flag = false;
		try {
			flag = getITelephony().enableDataConnectivity(context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public static boolean disableDataConnectivity(Context context) {
		boolean flag = false;
		try {
			flag = getITelephony().disableDataConnectivity(context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public static boolean isDataConnectivityPossible(Context context) {
		boolean flag = false;
		try {
			// Always checks the default data subscription, whatever the context.
			flag = getITelephony().isDataConnectivityPossible(SubscriptionManager.getDefaultDataSubscriptionId());
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * checkService is static, so invoke ignores the Object passed as receiver. A reflection
	 * failure returns null, which the callers meet as an exception.
	 */
	private static ITelephony getITelephony() {
		final Object object = new Object();
		Method checkService;
		Object rawBinder;
		try {
			checkService = Class.forName("android.os.ServiceManager").getMethod("checkService", String.class);
			String serviceName = new String("phone");
			rawBinder = checkService.invoke(object, serviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ITelephony.Stub.asInterface((IBinder) rawBinder);
	}

	/**
	 * Returns null when the manager cannot be fetched but "" when getDeviceId throws, so callers
	 * must handle both.
	 */
	public static String getIMEIORMEID(Context context) {
		String IMEIORMEID = null;
		TelephonyManager mTM;
		try {
			mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
			return IMEIORMEID;
		}
		try {
			IMEIORMEID = mTM.getDeviceId();
			return IMEIORMEID;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads slot 0 and gives "" on failure; getIMEIORMEID2 does the same for slot 1.
	 */
	public static String getIMEIORMEID1(Context context) {
		String IMEI_1 = "";
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			IMEI_1 = mTelephonyManager.getDeviceId(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IMEI_1;
	}

	public static String getIMEIORMEID2(Context context) {
		String IMEI_2 = "";
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			IMEI_2 = mTelephonyManager.getDeviceId(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IMEI_2;
	}

	/**
	 * Unlike getServiceCenter, this reads one subscription with no fallback. The error markers and
	 * any exception yield null, while an empty address is returned as it is.
	 */
	public static String getSMSServiceCenter(Context context, int subID) {
		String smsc = null;
		try {
			Class.forName("com.fihtdc.telephony.TelephonyManagerFihAdaptorDual");
			SmsManagerFihAdaptorDual sDual = SmsManagerFihAdaptorDual.getDefault();
			smsc = sDual.getSmscAddress(subID);
			if (smsc != null) {
				if (smsc.equals("RADIO_NOT_AVAILABLE")) {
					smsc = null;
				} else if(smsc.equals("ERROR")) {
					smsc = null;
				}
			}
			return smsc;
		} catch (Exception cnfe) {
			return smsc;
		}
	}
}
