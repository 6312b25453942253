/*
 * Drives the app's debug and system broadcasts through CavisService into CAIVSReceiver and checks
 * their effects. Each test starts the stub registration server, boots the device, and sends
 * intents with HostDevice.broadcast, which settles the loopers and the services the app starts
 * before returning. Results are read from FileHelper's register phase, the shared preferences, the
 * server's record file, the package manager's component states and the receiver's ShadowLog lines.
 */
package com.ralneza.autoregistration;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.Caivs.CavisService;
import com.ralneza.autoregistration.Caivs.PhoneStateService;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10 (debug and system broadcasts through CavisService into CAIVSReceiver) and the Util.Log level gate. */
@RunWith(RobolectricTestRunner.class)
public class DebugBroadcastsTest {
    private HostDevice device;
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        // startServer must run before boot: it writes the profile copy with the server's port and
        // sets XML_PATH, which the app reads once it is booted.
        device.startServer(true);
        device.boot();
        prefs = SharedPreferencesHelper.getInstance(device.app);
    }

    @After
    public void tearDown() {
        // Stops the server; the record file stays on disk.
        device.stopServer();
    }

    /**
     * The message text of each line logged under the receiver's tag, in order, without level or
     * tag; the tests match whole strings.
     */
    private List<String> receiverLog() {
        return ShadowLog.getLogsForTag("[CAIVS] CAIVSReceiver").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void fakeElapseHoursDaysAndPhaseSetTheAliveTimeAndRegisterThatPhase() {
        // Six hours in gives phase 1, fifteen days gives phase 3, and the phase extra sets phase 4
        // directly.
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 6);
        assertEquals(1, FileHelper.getRegisterPhase());
        device.broadcast("FAKE_ELAPSE_DAYS", "days", 15);
        assertEquals(3, FileHelper.getRegisterPhase());
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 4);
        assertEquals(4, FileHelper.getRegisterPhase());
    }

    @Test
    public void testResentSendsAMandatoryFieldMissingFromTheRegistrationOnce() throws Exception {
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1); // no READ_PHONE_STATE: registered without the IMEI
        assertFalse(device.record().contains(HostDevice.IMEI));
        // Stores the IMEI under the same 10000 id that the SIM check below reads the MCC/MNC with.
        prefs.setPhoneID(10000, HostDevice.IMEI);
        device.broadcast("CAIVS_TEST_RESENT", null);
        // The record now holds the first registration and the resend, which carries the IMEI field
        // and FIMP80002.
        String[] lines = device.record().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].contains(";I" + HostDevice.IMEI + ";") && lines[1].contains("FIMP80002;"));
        // A second resend leaves the record at two lines: the missing field is sent once.
        device.broadcast("CAIVS_TEST_RESENT", null);
        assertEquals(2, device.record().split("\n").length);
    }

    @Test
    public void allowLogLevelGatesTheAppsLogLines() {
        // The receiver logs one line per level; at INFO the verbose and debug lines are dropped
        // and the info and error lines pass.
        device.broadcast("CAIVS_TEST_ALLOW_LOG_LEVEL", "level", Log.INFO);
        List<String> log = receiverLog();
        assertFalse(log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL v: ") || log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL d: "));
        assertTrue(log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL i: ") && log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL e: "));
        // Cleared so the VERBOSE round is judged only on its own lines.
        ShadowLog.clear();
        device.broadcast("CAIVS_TEST_ALLOW_LOG_LEVEL", "level", Log.VERBOSE);
        log = receiverLog();
        assertTrue(log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL v: ") && log.contains("CAIVS_TEST_ALLOW_LOG_LEVEL d: "));
    }

    @Test
    public void printInfoLogsTheCollectedState() {
        device.broadcast("CAIVS_PRINT_INFO", null);
        List<String> log = receiverLog();
        // The logged URL must be the one startServer wrote into the profile, with the server's
        // real port.
        assertTrue(log.contains("RemoteServerURL: http://127.0.0.1:" + device.server.getPort() + "/"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("sendMessage : ") && l.contains(";FTKN")));
    }

    @Test
    public void clearInfoEmptiesTheStores() throws Exception {
        // One registration first, so there is a sent count and a file for the clear to empty.
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        assertEquals(1, prefs.getSentCount());
        device.broadcast("CAIVS_CLEAR_INFO", null);
        // checked before any reader rebuilds the file
        assertFalse(new File(FileHelper.getInstance(device.app).getFilePath("CaivsAuto.txt")).exists());
        assertEquals(0, prefs.getSentCount());
        assertEquals("", CAIVSData.getInstance().GetTime());
        assertEquals(0, FileHelper.getRegisterPhase());
    }

    @Test
    public void anotherAppCannotSendTheDebugBroadcasts() throws Exception {
        // A second installed package sends FAKE_ELAPSE_PHASE at the app from its own context; the
        // app must leave the phase at 0 and register nothing.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(device.app.getPackageManager()).installPackage(other);
        device.app.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent("FAKE_ELAPSE_PHASE").setPackage(HostDevice.PACKAGE).putExtra("phase", 1));
        // settle is called directly because broadcast sends only from the app's own context.
        device.settle();
        assertEquals(0, FileHelper.getRegisterPhase());
        assertEquals("", device.record());
    }

    @Test
    public void forceDoneDisablesBothServices() {
        device.broadcast("CAIVS_FORCE_DONE", null);
        // After CAIVS_FORCE_DONE, both components must report disabled.
        for (Class<?> service : new Class<?>[]{CavisService.class, PhoneStateService.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    device.app.getPackageManager().getComponentEnabledSetting(new ComponentName(device.app, service)));
        }
    }

    @Test
    public void timeChangeStampsTheUpdateTimeAndSimStateChangeRereadsTheSim() {
        // Each time action starts from a last update time of 0, so a pass shows the broadcast
        // stamped the current time, within 60000.
        for (String action : new String[]{Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIME_TICK, Intent.ACTION_TIMEZONE_CHANGED}) {
            prefs.setLastUpdateTime(0);
            device.broadcast(action, null);
            assertEquals(action, System.currentTimeMillis(), prefs.getLastUpdateTime(), 60000);
        }

        // No SIM is inserted yet when this minute passes.
        device.pass(1); // the start-up SIM check finds no SIM
        assertEquals("", prefs.getSIMMCCMNC(10000));
        device.insertSims(1);
        // insertSims(1) puts in SIMS[0], operator 46001; the broadcast and another minute let the
        // app read it again and store it under 10000.
        device.broadcast("android.intent.action.SIM_STATE_CHANGED", null);
        device.pass(1);
        assertEquals("46001", prefs.getSIMMCCMNC(10000));
    }
}
