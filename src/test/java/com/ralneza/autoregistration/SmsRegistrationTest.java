/*
 * Robolectric tests of registration by SMS. setUp clears two process-wide GetInfo flags, inserts
 * one SIM and grants SEND_SMS. start() sets the server state and profile tags, boots the device
 * and advances it one step. device.sms holds each sent message as number and body, and
 * device.smsResult sets the result every send reports. The China path texts SMS_NUMBER when the
 * server is down, either straight away or after a dialog. The India path texts SMS_NUMBER_INDIA on
 * each polling broadcast and depends on the sent result.
 */
package com.ralneza.autoregistration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;

import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: registration by SMS, through the device's SMS service and its sent results. */
@RunWith(RobolectricTestRunner.class)
public class SmsRegistrationTest {
    private HostDevice device;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        GetInfo.isSMSRegistering = false; // process-wide flags an earlier test in this JVM may have left
        GetInfo.SMSNetwork = false;
        // One SIM by default; the dual-SIM test inserts two itself.
        device.insertSims(1);
        shadowOf(device.app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    @After
    public void tearDown() {
        device.stopServer();
    }

    /** Starts the server with profile tags set (tag, value, ...), boots and lets the SIM come up. */
    private void start(boolean up, String... tags) throws Exception {
        device.startServer(up);
        device.profile(tags);
        device.boot();
        device.pass(1);
    }

    @Test
    public void chinaSmsRegistersThePhaseWhenTheServerIsDown() throws Exception {
        // With the server down, the phase falls back to an SMS to the configured number.
        start(false, "SMS_NUMBER", "10690000");
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 3);
        assertEquals(1, device.sms.size());
        assertEquals("10690000", device.sms.get(0)[0]);
        // The body ends with the phase as an FP field, here FP3.
        assertTrue(device.sms.get(0)[1].endsWith(";FP3;"));
        assertEquals(1, FileHelper.getRegisterSMS());
        // The SMS records the phase as well, with the register SMS value set to 1.
        assertEquals(3, FileHelper.getRegisterPhase());
    }

    @Test
    public void chinaSmsAsksTheUserFirstWhenConfigured() throws Exception {
        start(false, "SMS_NUMBER", "10690000", "SMS_QUERY_USER", "true");
        device.broadcast("CAIVS_TEST_SMS", null);
        // With SMS_QUERY_USER set, nothing is sent until the user answers the dialog.
        assertEquals(0, device.sms.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(0, FileHelper.getRegisterSMS());
        // In this flow the negative button, not the positive one, lets the send go ahead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(1, device.sms.size());
        assertEquals(1, FileHelper.getRegisterSMS());
        assertTrue(FileHelper.getRegisterTime() > 0); // no start time stored yet: the time of the send
    }

    @Test
    public void chinaSmsOfADualSimDeviceCarriesTheFirstImei() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device.insertSims(2);
        start(false, "SMS_NUMBER", "10690000");
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 3);
        assertTrue(device.sms.get(0)[1], device.sms.get(0)[1].startsWith("I" + HostDevice.IMEI + ";"));
    }

    /**
     * Action of the broadcast that attempts one India SMS each time it is received.
     */
    private static final String INDIA_POLLING = "com.ralneza.autoregistration.IndiaSMSPolling";

    @Test
    public void indiaSmsIsConfirmedBySentResult() throws Exception {
        start(true, "SMS_NUMBER_INDIA", "56161");
        // Seven hours of elapsed time make the India SMS due; without it, as in the last test,
        // nothing is sent.
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 7);
        device.broadcast(INDIA_POLLING, null);
        assertEquals(1, device.sms.size());
        assertEquals("56161", device.sms.get(0)[0]);
        assertTrue(device.sms.get(0)[1].contains(" IMEI "));
        assertEquals(1, FileHelper.getRegisterSMS());
        // A successful sent result also shows a dialog.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void indiaSmsGivesUpAfterTwentyFailures() throws Exception {
        // Every send now reports a generic failure.
        device.smsResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        start(true, "SMS_NUMBER_INDIA", "56161");
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 7);
        for (int i = 1; i <= 20; i++) {
            device.broadcast(INDIA_POLLING, null);
            // Each failed poll sends exactly one more SMS, up to twenty.
            assertEquals(i, device.sms.size());
        }
        device.broadcast(INDIA_POLLING, null);
        // The twenty-first poll sends nothing; the register SMS value 4 marks that the sender gave
        // up.
        assertEquals(20, device.sms.size());
        assertEquals(4, FileHelper.getRegisterSMS());
    }

    @Test
    public void indiaSmsNotDueLeavesTheServiceWorking() throws Exception {
        start(true, "SMS_NUMBER_INDIA", "56161");
        // An India SMS that is not yet due sends nothing, and registration with the server still
        // works afterwards.
        device.broadcast("CAIVS_TEST_INDIA_SMS", null);
        assertEquals(0, device.sms.size());
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        assertTrue(device.record().contains(";FPHSE1;"));
    }
}
