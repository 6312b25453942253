/*
 * Checks the app's boot path, its restart job, the phone-state service, the start and register
 * polling alarms, and the alive-time bookkeeping on a HostDevice whose clocks are moved on with
 * pass. Each test gets a fresh device and a running stub server in setUp, stopped again in
 * tearDown. Alarms are found by the action of the intent they carry, prefixed with the package
 * name. Polling runs are counted from log lines under the CAIVSReceiver tag.
 */
package com.ralneza.autoregistration;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.Caivs.CavisService;
import com.ralneza.autoregistration.Caivs.PhoneStateService;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.common.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4 (boot, restart job, phone state, start and polling) and the ScheduleManager alive-time rule. */
@RunWith(RobolectricTestRunner.class)
public class BootAndPollingTest {
    private static final String APP = "com.ralneza.autoregistration.";
    /**
     * One hour in ms, used for the job interval and for the alive-time figures below.
     */
    private static final long HOUR = 3600000L;
    private HostDevice device;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        device.startServer(true);
    }

    @After
    public void tearDown() {
        device.stopServer();
    }

    private boolean started(Class<?> service) {
        return device.services.containsKey(service.getName());
    }

    /** Minutes until the app's alarm for this action, -1 when none is set. */
    private long minutesUntil(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(device.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ((APP + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                // Rounded to whole minutes, so an alarm 59.6 minutes away reads as 60.
                return Math.round((a.triggerAtTime - System.currentTimeMillis()) / 60000.0);
            }
        }
        return -1;
    }

    @Test
    public void bootStoresDeviceInfoNotifiesMissingPermissionsStartsServicesAndSchedulesRestartJob() throws Exception {
        device.boot();
        String info = FileHelper.getInstance(device.app).getFilePath("CaivsAutoDevceInformation.txt");
        // After boot, the device information file must hold exactly
        // FileHelper.INIT_CAIVS_INIT_VERSION_INFO.
        assertEquals(FileHelper.INIT_CAIVS_INIT_VERSION_INFO, FileHelper.read(info));

        ShadowNotificationManager notes = shadowOf(device.app.getSystemService(NotificationManager.class));
        Object[][] expected = {{Manifest.permission.SEND_SMS, PermissionDialogActivitySMS.class},
                {Manifest.permission.ACCESS_FINE_LOCATION, PermissionDialogActivityLocation.class},
                {Manifest.permission.READ_PHONE_STATE, PermissionDialogActivityDevices.class}};
        // No permission is granted here, so three notifications are expected, with ids 1 to 3 in
        // the order of expected. Each opens its dialog activity and carries the permission name as
        // the PermissionName extra.
        assertEquals(3, notes.size());
        for (int i = 0; i < 3; i++) {
            Intent tap = shadowOf(notes.getNotification(i + 1).contentIntent).getSavedIntent();
            assertEquals(((Class<?>) expected[i][1]).getName(), tap.getComponent().getClassName());
            assertEquals(expected[i][0], tap.getStringExtra("PermissionName"));
        }

        assertTrue(started(CavisService.class) && started(PhoneStateService.class));
        // The restart job must be the first pending job: hourly, and persisted across reboots.
        JobInfo job = device.app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(JSrvRestartCaivs.class.getName(), job.getService().getClassName());
        assertEquals(HOUR, job.getIntervalMillis());
        assertTrue(job.isPersisted());
    }

    @Test
    public void restartJobStartsBothServicesAgain() throws Exception {
        device.boot();
        // Destroying and forgetting the services makes started false, so only the job run can
        // bring them back.
        device.services.values().forEach(service -> service.destroy());
        device.services.clear();
        device.runJobs();
        assertTrue(started(CavisService.class) && started(PhoneStateService.class));
        // Two restarts are expected after the boot plus one job run.
        assertEquals(2, SharedPreferencesHelper.getInstance(device.app).getRestartCount());
    }

    @Test
    public void phoneStateServiceStoresIdsSimAndNetworkDataAndReportsNewNetworks() {
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device.insertSims(1);
        device.boot();
        SharedPreferencesHelper p = SharedPreferencesHelper.getInstance(device.app);
        assertEquals(HostDevice.IMEI, p.getPhoneID(10000));
        // The network operator is still empty right after boot.
        assertEquals("", p.getMCCMNC(10000));
        device.pass(1); // the SIM check and the radio, a second after the start
        assertEquals("46001", p.getSIMMCCMNC(10000));
        assertEquals("460011234567890", p.getIMSI(10000));
        assertEquals("46000", p.getMCCMNC(10000));
        assertEquals("LTE", p.getNetworkType(10000));
        // The new network is also announced with the app's CaivsConnectivityChanged broadcast.
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(i -> (APP + "CaivsConnectivityChanged").equals(i.getAction())));
    }

    @Test
    public void startPollingStoresStartTimeOnceAliveTimePassesStartTimeThenRegisterPollingRearms() throws Exception {
        device.boot();
        device.pass(359); // start polls at 10 s, then hourly up to 5 h
        // At 359 minutes there is still no start time, and the next start poll is 60 minutes away.
        assertEquals("", CAIVSData.getInstance().GetTime());
        assertEquals(60, minutesUntil("CaivsStartPolling"));

        device.pass(61); // this start poll finds the alive time past 6 h
        // The start time must be within 60000 ms of the current clock.
        assertEquals(System.currentTimeMillis(), Long.parseLong(CAIVSData.getInstance().GetTime()), 60000);
        // Once the start time is stored, the start polling alarm is not set again.
        assertEquals(-1, minutesUntil("CaivsStartPolling"));
        long next = minutesUntil("CaivsRegisterPolling");
        // The register poll is armed 1, 2 or 3 hours ahead, and has logged once.
        assertTrue("next poll in " + next, next == 60 || next == 120 || next == 180);
        assertEquals(1, pollLines());

        device.pass(next);
        // Passing exactly that delay runs the poll once more, and it re-arms with the same choice
        // of delays.
        assertEquals(2, pollLines());
        long after = minutesUntil("CaivsRegisterPolling");
        assertTrue("re-armed in " + after, after == 60 || after == 120 || after == 180);
    }

    private long pollLines() {
        // Counts register poll runs by their log line under the CAIVSReceiver tag.
        return ShadowLog.getLogsForTag("[CAIVS] CAIVSReceiver").stream()
                .filter(l -> l.msg.startsWith(" Register Polling in next ")).count();
    }

    @Test
    public void aliveTimeCountsOnlyTimeSinceBootAcrossRestartAndShutdown() {
        FileHelper.getInstance(device.app);
        SharedPreferencesHelper p = SharedPreferencesHelper.getInstance(device.app);
        // An earlier boot counted 2 h, left a mark beyond this boot's clock and went off 3 h ago.
        p.setElapsedTime(2 * HOUR);
        p.setElapsedTimeComputed(5 * HOUR);
        // With the last update 3 h before boot and the 5 h mark above elapsedRealtime,
        // updateOffPeriod sees a restart. It computes now minus sinceBoot minus lastUpdate = 3 h,
        // which is logged as O180 minutes.
        p.setLastUpdateTime(System.currentTimeMillis() - SystemClock.elapsedRealtime() - 3 * HOUR);
        device.boot();
        assertTrue(p.getScheduleHistory(), p.getScheduleHistory().startsWith("O180,"));

        device.pass(30);
        device.broadcast(Intent.ACTION_BATTERY_LOW, null);
        // Boot reset the mark to 0, so this update adds the whole time since boot to the 2 h
        // counted before.
        assertEquals(2 * HOUR + SystemClock.elapsedRealtime(), p.getElapsedTime());
        device.pass(30);
        device.broadcast(Intent.ACTION_SHUTDOWN, null);
        // The shutdown update adds only the 30 minutes since the previous one, so the sum stays 2
        // h plus the time since boot, and the mark is expected to be back at 0.
        assertEquals(2 * HOUR + SystemClock.elapsedRealtime(), p.getElapsedTime());
        assertEquals(0, p.getElapsedTimeComputed());
    }
}
