/*
 * Drives one scripted run of the app under Robolectric and prints what happens. HostDevice is set
 * up first, with the profile file, the stub server up or down, the SIM count, the SMS result and
 * the permissions, all before boot. After boot the run prints the created services and pending
 * jobs, runs the jobs once, lets the initial minutes pass, then carries out the steps in order.
 * The server is stopped even when a step throws.
 */
package com.ralneza.autoregistration;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app on its host (Robolectric) against the stub registration server, then
 * sends the broadcasts and takes the user's steps named on the command line. Not a test; it
 * asserts nothing. Options (system properties): sim=ready|dual|absent, sms=ok|fail, config=FILE,
 * grant=all|none, minutes=N, server=up|down and broadcasts="ACTION [--ei|--es|--ed|--ez key
 * value]...; ACTION ...", where a key a.b puts b in the bundle extra a, and a step may also be
 * wait MINUTES, tap ID, allow, deny or press positive|negative.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static String option(String name) {
        // Unset options read as empty, so every check below falls to its default: one SIM, server
        // up, SMS ok and all three permissions granted.
        return System.getProperty(name, "");
    }

    private static void pass(HostDevice device, long minutes) {
        System.out.println("=== " + minutes + " minutes pass");
        device.pass(minutes);
    }

    /** The extras of "ACTION --ei key value ...". */
    private static Bundle extras(String[] words) {
        Bundle extras = new Bundle();
        // Reads flag, key, value triples after the action word. For example, "A --ei n 5 --es s x"
        // gives int n = 5 and string s = "x".
        for (int i = 1; i + 2 < words.length + 1; i += 3) {
            Bundle target = extras;
            String key = words[i + 1];
            // Only the first dot splits, so a.b.c puts key b.c in bundle a. Later keys with the
            // same prefix reuse that bundle.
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
                // --es and any unrecognised flag store the value as a string.
                default: target.putString(key, value); break;
            }
        }
        return extras;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        HostDevice device = new HostDevice();
        if (!option("config").isEmpty()) device.config = new File(option("config"));
        device.startServer(!"down".equals(option("server")));
        // absent gives 0 SIMs, dual gives 2 and anything else gives 1. The count also limits how
        // many HostDevice.SIMS rows are printed.
        int sims = "absent".equals(option("sim")) ? 0 : "dual".equals(option("sim")) ? 2 : 1;
        device.insertSims(sims);
        System.out.println("=== device: serial number " + HostDevice.SERIAL + (sims == 0 ? "; no SIM"
                : "; IMEI " + HostDevice.IMEI + (sims > 1 ? " (slot 1: " + HostDevice.IMEI2 + ")" : "") + ", GSM, network "
                + HostDevice.NETWORK_OPERATOR + " LTE; SIMs (subscription, SIM operator, IMSI, ICCID, line number) by slot: "
                + Arrays.deepToString(Arrays.copyOf(HostDevice.SIMS, sims))));
        if ("fail".equals(option("sms"))) device.smsResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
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
            // An empty minutes option passes 0 minutes. A non-number throws NumberFormatException
            // before any step runs.
            pass(device, Long.parseLong(option("minutes").isEmpty() ? "0" : option("minutes")));
            for (String spec : option("broadcasts").split(";")) {
                String[] words = spec.trim().split("\\s+");
                // An unset broadcasts option splits into one empty step, which is skipped, as is
                // any empty step between semicolons.
                if (words[0].isEmpty()) continue;
                if (words[0].equals("wait")) {
                    pass(device, Long.parseLong(words[1]));
                } else if (words[0].matches("tap|allow|deny|press")) {
                    System.out.println("=== " + spec.trim());
                    // press maps positive to BUTTON_POSITIVE and any other word to
                    // BUTTON_NEGATIVE. allow and deny call device.answer with true and false.
                    if (words[0].equals("tap")) device.tap(Integer.parseInt(words[1]));
                    else if (words[0].equals("press")) device.press(words[1].equals("positive")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                    else device.answer(words[0].equals("allow"));
                } else {
                    System.out.println("=== broadcast " + spec.trim());
                    device.broadcast(words[0], extras(words));
                }
            }
            // A null device.server is reported as server down, and the record is printed either
            // way.
            System.out.println("=== server record (" + (device.server == null ? "server down" : "127.0.0.1:" + device.server.getPort()) + ")");
            System.out.println(device.record());
        } finally {
            device.stopServer();
        }
    }
}
