/*
 * Robolectric tests that boot a HostDevice against a local server that is either up or down, fire
 * broadcasts, and check the results. Each test reads the server's record of payloads, the phase
 * and time that FileHelper stored, the counters that SharedPreferencesHelper keeps, and the alarms
 * scheduled in AlarmManager. start() starts the server, boots the device, and only then takes the
 * preferences helper. tearDown stops the server after every test. Payload fields are matched with
 * their semicolons on both sides, so a field that only begins with the same text does not count.
 */
package com.ralneza.autoregistration;

import android.Manifest;
import android.app.AlarmManager;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.XMLHelper;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration with the server: job 5 (phases and their rules), job 6 (connectivity checks and
 * their throttle), job 9 (the location a payload carries).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Prefix of the app's own broadcast actions; the trailing dot lets an action name be appended
     * directly.
     */
    private static final String PKG = "com.ralneza.autoregistration.";
    private HostDevice device;
    /**
     * Set by start() after boot, and fetched again in lastPhaseEndsPolling after time passes.
     */
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
    }

    @After
    public void tearDown() {
        device.stopServer();
    }

    private void start(boolean up) throws Exception {
        device.startServer(up);
        device.boot();
        prefs = SharedPreferencesHelper.getInstance(device.app);
    }

    /** The payloads the server recorded, one a line. */
    private String[] uploads() throws Exception {
        String record = device.record();
        // Splitting an empty record would give one empty string, so an empty record becomes a
        // zero-length array.
        return record.isEmpty() ? new String[0] : record.split("\n");
    }

    /** How many recorded payloads carry the field. */
    private int uploads(String field) throws Exception {
        // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // matches even at the end: "a;F;b;F;" split on ";F;" gives "a","b","" and 3-1=2; without
        // the limit the trailing "" is dropped and only 1 would be counted.
        return device.record().split(";" + field + ";", -1).length - 1;
    }

    private void sims(String... numbers) {
        SubscriptionInfo[] infos = new SubscriptionInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Subscription ids start at 1 and slot indexes at 0, one SIM for each number given.
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
                    .setNumber(numbers[i]).buildSubscriptionInfo();
        }
        // Replaces the whole active list, so each call describes every SIM present.
        shadowOf(device.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    @Test
    public void registersEachPhaseWithTheServer() throws Exception {
        start(true);
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        assertEquals(1, uploads().length);
        assertTrue(uploads()[0].contains(";FPHSE1;"));
        assertEquals(1, FileHelper.getRegisterPhase());
        assertTrue(FileHelper.getRegisterTime() > 0);
        assertEquals(1, prefs.getSentCount());
        assertEquals("1,", prefs.getSentHistory());

        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 2);
        assertTrue(uploads()[1].contains(";FPHSE2;") && !uploads()[1].contains("FIMP"));
        assertEquals(2, FileHelper.getRegisterPhase());
        assertTrue(prefs.getSentHistory().startsWith("1,2,"));

        int sent = uploads().length;
        // A forced send carries the FIMP90001 field and leaves the stored phase at 2.
        device.broadcast("CAIVS_FORCE_SEND", null);
        assertEquals(sent + 1, uploads().length);
        assertTrue(uploads()[sent].contains(";FIMP90001;"));
        assertEquals(2, FileHelper.getRegisterPhase());
    }

    @Test
    public void phaseFollowsAlivePeriodAndIsSentOnce() throws Exception {
        start(true);
        // Five hours of elapsed time is not enough to send a phase; sixteen days moves straight to
        // phase 3.
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 5);
        assertEquals(0, uploads().length);
        device.broadcast("FAKE_ELAPSE_DAYS", "days", 16);
        assertTrue(uploads()[0].contains(";FPHSE3;") && !uploads()[0].contains("FIMP"));
        assertEquals(3, FileHelper.getRegisterPhase());
        int sent = uploads().length;
        // Repeating phase 3 or asking for a lower phase sends nothing, and the stored phase stays
        // 3.
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 3);
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 2);
        assertEquals(sent, uploads().length);
        assertEquals(3, FileHelper.getRegisterPhase());
    }

    @Test
    public void failedSendIsCountedAndPhaseStays() throws Exception {
        start(false);
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        // With the server down, each attempt adds one to the fail count while the phase and sent
        // count stay 0.
        assertEquals(1, prefs.getSendFailCount());
        assertEquals(0, FileHelper.getRegisterPhase());
        assertEquals(0, prefs.getSentCount());
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        assertEquals(2, prefs.getSendFailCount());
    }

    private boolean polling(String action) {
        // True if any scheduled alarm's PendingIntent carries an intent with this action.
        for (ScheduledAlarm alarm : shadowOf(device.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return true;
        }
        return false;
    }

    @Test
    public void lastPhaseEndsPolling() throws Exception {
        // PackageDone also wants 2 SIM infos, network info and the one-more send, which falls due
        // REGISTER_PHASE_FOUR (1 ms here) after registration.
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device.insertSims(2);
        device.startServer(true);
        device.profile("REGISTER_PHASE_FOUR", "1");
        device.boot();
        // Polling is scheduled after boot and, as asserted below, cancelled once phase 4 and its
        // conditions are met.
        assertTrue(polling(PKG + "CaivsStartPolling"));

        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 4);
        assertTrue(uploads()[0].contains(";FPHSE4;"));
        device.pass(1); // the radio comes up: connectivity checks and a register poll
        prefs = SharedPreferencesHelper.getInstance(device.app);
        assertTrue(prefs.getIsSendMoreThanOnce() && prefs.isReachMaxSimInfos());
        assertFalse(polling(PKG + "CaivsStartPolling"));
        assertFalse(polling(PKG + "CaivsRegisterPolling"));
    }

    @Test
    public void dualSimPayloadCarriesBothSims() throws Exception {
        // The permission and two SIMs are set before boot, and pass(1) runs before the phase is
        // sent, so the payload can carry both SIMs' fields.
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device.insertSims(2);
        start(true);
        device.pass(1);
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        // Takes the last upload, because earlier uploads may have been sent during pass(1).
        String upload = uploads()[uploads().length - 1];
        assertTrue(upload, upload.contains(";FPHSE1;") && upload.contains(";I" + HostDevice.IMEI + ";"));
        for (String field : new String[]{"FSIM1S460011234567890", "FSIM2S460021234567890", "M46000", "FSIM2M46000",
                "FSIM1C89860012345678901234", "FSIM2C89860212345678901234", "FSIM1O46001", "FSIM2O46002", "FSIM2NLTE",
                "FSIM2I" + HostDevice.IMEI2, "FPSN" + HostDevice.SERIAL}) {
            assertTrue(field, upload.contains(";" + field + ";"));
        }
    }

    @Test
    public void connectivityChangeSendsImmediateAndSimChangedPayloads() throws Exception {
        // The SIM is set after boot, so the connectivity change sees a new number against the
        // stored SIM infos.
        start(true);
        sims("13800000001");
        device.broadcast(PKG + "CaivsConnectivityChanged", null);
        // The broadcast alone uploads nothing; the two payloads appear only after pass(1).
        assertEquals(0, uploads().length);
        device.pass(1);
        // One immediate payload (FIMP90001) and one SIM-changed payload (FIMP910).
        assertEquals(1, uploads("FIMP90001"));
        assertEquals(1, uploads("FIMP910"));
        assertTrue(prefs.getIsSendImmediately());
        assertEquals("13800000001", prefs.getSimInfos());
    }

    @Test
    public void connectivityChangesWithinThirtyMinutesAreIgnored() throws Exception {
        start(true);
        device.broadcast(PKG + "CaivsConnectivityChanged", null);
        device.pass(1);
        assertEquals(1, uploads("FIMP90001"));
        // Kept to show that an ignored change leaves the stored time as it was.
        long last = prefs.getConnectivityChangedTime();

        sims("13800000001");
        device.broadcast(PKG + "CaivsConnectivityChanged", null);
        device.pass(1);
        assertEquals(0, uploads("FIMP910"));
        assertEquals(last, prefs.getConnectivityChangedTime());

        // The wall clock does not move under Robolectric: move the last change back instead.
        prefs.setConnectivityChangedTime(System.currentTimeMillis() - 31 * 60000L);
        device.broadcast(PKG + "CaivsConnectivityChanged", null);
        device.pass(1);
        assertEquals(1, uploads("FIMP910"));

        // A last change in the future (clock set back) counts as none.
        sims("13800000001", "13800000002");
        // A stored time one day ahead still lets this change through: a second FIMP910 is sent,
        // while FIMP90001 stays at one.
        prefs.setConnectivityChangedTime(System.currentTimeMillis() + 24 * 3600000L);
        device.broadcast(PKG + "CaivsConnectivityChanged", null);
        device.pass(1);
        assertEquals(2, uploads("FIMP910"));
        assertEquals(1, uploads("FIMP90001"));
    }

    private void locate(double lat, double lon) {
        // The coordinates go in a "location" bundle nested inside the broadcast extras.
        Bundle location = new Bundle();
        location.putDouble("lat", lat);
        location.putDouble("lon", lon);
        Bundle extras = new Bundle();
        extras.putBundle("location", location);
        device.broadcast(PKG + "action_location_update", extras);
    }

    @Test
    public void validLocationIsSentWithTheNextPayload() throws Exception {
        start(true);
        locate(25.0339641, 121.5644722);
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        // Coordinates are sent with six decimals, 25.0339641 as 25.033964 and 121.5644722 as
        // 121.564472, followed by NA.
        assertTrue(uploads()[0].contains(";FG25.033964,121.564472,NA;"));
    }

    @Test
    public void outOfRangeOrBlacklistedLocationIsNotStored() throws Exception {
        start(true);
        // Only the first location is stored: 90.5 lies above the latitude range, -180.5 lies below
        // the longitude range, and 15.89 is on the blacklist.
        locate(10.5, 20.5);
        locate(90.5, 20.0);
        locate(10.0, -180.5);
        locate(15.89, 20.0); // blacklisted
        assertEquals("10.5", prefs.getLat());
        assertEquals("20.5", prefs.getLon());
    }
}
