// Stand-in for the vendor's dual-SIM SmsManager adaptor, written for this project: answers from
// the platform's SmsManager for the SIM in the given slot.
package com.fihtdc.telephony;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

public class SmsManagerFihAdaptorDual {
    private static final SmsManagerFihAdaptorDual DEFAULT = new SmsManagerFihAdaptorDual();

    public static SmsManagerFihAdaptorDual getDefault() {
        return DEFAULT;
    }

    /** The SMS service centre address of the SIM in that slot, or null when there is no such SIM. */
    public String getSmscAddress(int slot) {
        int subId = TelephonyManagerFihAdaptorDual.subscriptionId(TelephonyManagerFihAdaptorDual.appContext(), slot);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return null;
        }
        return SmsManager.getSmsManagerForSubscriptionId(subId).getSmscAddress();
    }
}
