// Stand-in for the vendor's dual-SIM TelephonyManager adaptor, written for this project: answers
// from the platform's TelephonyManager for the SIM in the given slot.
package com.fihtdc.telephony;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class TelephonyManagerFihAdaptorDual {
    private static final TelephonyManagerFihAdaptorDual DEFAULT = new TelephonyManagerFihAdaptorDual();

    public static TelephonyManagerFihAdaptorDual getDefault() {
        return DEFAULT;
    }

    /** The cell location of the SIM in that slot, or null when there is no such SIM. */
    public CellLocation getCellLocation(int slot) {
        Context context = appContext();
        int subId = subscriptionId(context, slot);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return null;
        }
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm == null ? null : tm.createForSubscriptionId(subId).getCellLocation();
    }

    /** The running application, or null outside an app process. */
    static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The subscription of the SIM in that slot, or INVALID_SUBSCRIPTION_ID. */
    static int subscriptionId(Context context, int slot) {
        SubscriptionManager sm = context == null ? null : context.getSystemService(SubscriptionManager.class);
        SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
        return info == null ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : info.getSubscriptionId();
    }
}
