package com.ralneza.autoregistration;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app on its host (Robolectric) against the stub registration server, then
 * sends the broadcasts named on the command line. Not a test; it asserts nothing. Options (system
 * properties): sim=ready|absent, grant=all|none, minutes=N, server=up|down and
 * broadcasts="ACTION [--ei|--es|--ed|--ez key value]...; ACTION ...". A key a.b puts b in the
 * bundle extra a.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static String option(String name) {
        return System.getProperty(name, "");
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        HostDevice device = new HostDevice();
        device.startServer(!"down".equals(option("server")));
        TelephonyManager tm = (TelephonyManager) device.app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState("absent".equals(option("sim"))
                ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        if (!"none".equals(option("grant"))) {
            shadowOf(device.app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE);
        }
        try {
            device.boot();
            System.out.println("=== services created: " + device.services.keySet());
            for (JobInfo job : device.app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                System.out.println("=== job scheduled: " + job.getService().getClassName() + " every " + job.getIntervalMillis() + " ms");
            }
            device.runJobs();
            long minutes = Long.parseLong(option("minutes").isEmpty() ? "0" : option("minutes"));
            System.out.println("=== " + minutes + " minutes pass");
            device.pass(minutes);
            for (String spec : option("broadcasts").split(";")) {
                String[] words = spec.trim().split("\\s+");
                if (words[0].isEmpty()) continue;
                Bundle extras = new Bundle();
                for (int i = 1; i + 2 < words.length + 1; i += 3) {
                    Bundle target = extras;
                    String key = words[i + 1];
                    if (key.contains(".")) {
                        String outer = key.substring(0, key.indexOf('.'));
                        if (extras.getBundle(outer) == null) extras.putBundle(outer, new Bundle());
                        target = extras.getBundle(outer);
                        key = key.substring(key.indexOf('.') + 1);
                    }
                    String value = words[i + 2];
                    switch (words[i]) {
                        case "--ei": target.putInt(key, Integer.parseInt(value)); break;
                        case "--ed": target.putDouble(key, Double.parseDouble(value)); break;
                        case "--ez": target.putBoolean(key, Boolean.parseBoolean(value)); break;
                        default: target.putString(key, value); break;
                    }
                }
                System.out.println("=== broadcast " + spec.trim());
                device.broadcast(words[0], extras);
            }
            System.out.println("=== server record (" + (device.server == null ? "server down" : "127.0.0.1:" + device.server.getPort()) + ")");
            System.out.println(device.record());
        } finally {
            device.stopServer();
        }
    }
}
