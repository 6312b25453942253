package com.ralneza.autoregistration;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ralneza.autoregistration.Util.XMLHelper;
import com.ralneza.autoregistration.stub.RegistrationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to its caller: the registration server and the profile
 * that points at it, services the app starts, jobs it schedules, alarms that fall due, and loopers
 * run until the app is idle. Used by the start runner and the tests.
 */
public class HostDevice {
    public static final String PACKAGE = "com.ralneza.autoregistration";
    public static final String USER = "YOUR_USER_ID";
    public static final String PASSWORD = "YOUR_PASSWORD";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public RegistrationServer server;
    public File record;

    /**
     * Forgets what an earlier run in this JVM left behind: the fixed CAIVSData file and the app's
     * singletons, which would still hold an earlier application.
     */
    public HostDevice() throws Exception {
        new File("/data/data/" + PACKAGE + "/CAIVSINFO.xml").delete();
        String[] singletons = {"Util.ConfigManager", "Util.FileHelper", "Util.GetInfo", "Util.RegisterManager",
                "Util.ScheduleManager", "Util.IncrementalDataBackupRestoreHelper", "Util.SMSUtils",
                "common.SharedPreferencesHelper", "CommandHandler.CommandHandler", "Caivs.CAIVSData"};
        for (String name : singletons) {
            Class<?> cls = Class.forName(PACKAGE + "." + name);
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                boolean held = field.getType() == cls || Context.class.isAssignableFrom(field.getType())
                        || field.getName().equals("mTelephonyManager");
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && held) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Starts the stub server on a free port (or only reserves one when it is down) and points the
     * app at it through a copy of the profile at XMLHelper.XML_PATH.
     */
    public void startServer(boolean up) throws Exception {
        record = File.createTempFile("registration-record", ".txt");
        int port;
        if (up) {
            server = new RegistrationServer(0, USER, PASSWORD, record.getPath());
            server.start();
            port = server.getPort();
        } else {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        String profile = new String(Files.readAllBytes(new File("src/main/res/xml/profile_0001.xml").toPath()),
                StandardCharsets.UTF_8);
        profile = profile.replaceAll("<SERVER_ADDRESS>.*</SERVER_ADDRESS>",
                "<SERVER_ADDRESS>http://127.0.0.1:" + port + "/</SERVER_ADDRESS>");
        File copy = File.createTempFile("AutoRegConfig", ".xml");
        Files.write(copy.toPath(), profile.getBytes(StandardCharsets.UTF_8));
        XMLHelper.XML_PATH = copy.getPath();
    }

    public void stopServer() {
        if (server != null) server.stop();
    }

    public String record() throws Exception {
        return record == null ? "" : new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
    }

    public void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boot.setPackage(PACKAGE);
        app.sendBroadcast(boot);
        settle();
    }

    /**
     * Sends a broadcast to the app's package, as adb shell am broadcast would, and waits.
     */
    public void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.setPackage(PACKAGE);
        if (extras != null) intent.putExtras(extras);
        app.sendBroadcast(intent);
        settle();
    }

    public void broadcast(String action, String key, int value) {
        Bundle extras = new Bundle();
        extras.putInt(key, value);
        broadcast(action, extras);
    }

    /**
     * Runs the loopers and the services the app asks for until nothing is left to do.
     */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(serviceName(intent));
                if (controller != null) controller.destroy();
                changed = true;
            }
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) idle = false;
            }
            if (!changed && idle) return;
        }
    }

    private String serviceName(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = serviceName(intent);
        if (name == null) return;
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs each job the app has scheduled once, as the job scheduler would.
     */
    public void runJobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            JobService service = (JobService) Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            settle();
        }
    }

    /**
     * Lets the given minutes pass on the device's clock, firing each of the app's alarms when it
     * falls due. The app sets its alarms on the wall clock, so each one falls due after its delay
     * from now.
     */
    public void pass(long minutes) {
        long left = minutes * 60000L;
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (next == null || alarm.triggerAtTime < next.triggerAtTime) next = alarm;
            }
            long delay = next == null ? Long.MAX_VALUE : Math.max(0, next.triggerAtTime - System.currentTimeMillis());
            if (delay > left) {
                ShadowLooper.idleMainLooper(left, TimeUnit.MILLISECONDS);
                settle();
                return;
            }
            ShadowLooper.idleMainLooper(delay, TimeUnit.MILLISECONDS);
            left -= delay;
            alarms.fireAlarm(next);
            settle();
        }
    }
}
