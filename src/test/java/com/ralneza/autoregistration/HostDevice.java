package com.ralneza.autoregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISub;
import com.android.internal.telephony.ITelephony;
import com.ralneza.autoregistration.Caivs.PhoneStateService;
import com.ralneza.autoregistration.Util.XMLHelper;
import com.ralneza.autoregistration.stub.RegistrationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to its caller: the registration server and the profile
 * that points at it, the SIMs and the radio, the SMS service, services the app starts, jobs it
 * schedules, alarms that fall due, loopers run until the app is idle, and the user's taps and
 * answers. Used by the start runner and the tests; what the device reports goes where the app's
 * log goes (ShadowLog.stream), when it goes anywhere.
 */
public class HostDevice {
    public static final String PACKAGE = "com.ralneza.autoregistration";
    public static final String USER = "YOUR_USER_ID";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String IMEI = "356938035643809";
    /** The IMEI of slot 1 of a dual-SIM device. */
    public static final String IMEI2 = "356938035643817";
    public static final String SERIAL = "R58M40ABCDE";
    public static final String NETWORK_OPERATOR = "46000";
    /** The SIMs, slot by slot: subscription, SIM operator, IMSI, ICCID, line number. */
    public static final String[][] SIMS = {{"1", "46001", "460011234567890", "89860012345678901234", "13800000001"},
            {"2", "46002", "460021234567890", "89860212345678901234", "13800000002"}};

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public RegistrationServer server;
    public File record;
    /** The profile that the device's AutoRegConfig.xml copies. */
    public File config = new File("src/main/res/xml/profile_0001.xml");
    /** Each SMS the app sent: number, text. */
    public final List<String[]> sms = new ArrayList<>();
    /** The radio's result for each SMS sent. */
    public int smsResult = Activity.RESULT_OK;
    /** The screen on top, and the permission request of it that waits for an answer. */
    private Activity screen;
    private PermissionsRequest request, seen;
    private final Map<String, Integer> denials = new HashMap<>();
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new HashMap<>();
    private int sims;

    /**
     * Forgets what an earlier run in this JVM left behind: the fixed CAIVSData file and the app's
     * singletons, which would still hold an earlier application. Gives the device its serial number
     * and puts in its SMS service and the radio's subscription services.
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
        ShadowBuild.setSerial(SERIAL);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
        ShadowSystemProperties.override("ro.serialno", SERIAL);
        TelephonyManager.disableServiceHandleCaching(); // each device's services, not an earlier one's
        service("isms", ISms.class, (proxy, method, args) -> {
            if (method.getName().startsWith("send")) {
                @SuppressWarnings("unchecked")
                String text = args[5] instanceof List ? String.join("", (List<String>) args[5]) : (String) args[5];
                sms.add(new String[]{(String) args[3], text});
                say("sms to " + args[3] + ": " + text);
                for (Object sent : args[6] instanceof List ? (List<?>) args[6] : Collections.singletonList(args[6])) {
                    if (sent != null) ((PendingIntent) sent).send(app, smsResult, null);
                }
            }
            return null;
        });
        service("isub", ISub.class, (proxy, method, args) -> method.getName().equals("getPhoneId") ? slot((Integer) args[0]) : null);
        service("iphonesubinfo", IPhoneSubInfo.class, (proxy, method, args) -> {
            int slot = slot((Integer) args[0]);
            return slot < 0 ? null : method.getName().equals("getSubscriberIdForSubscriber") ? SIMS[slot][2]
                    : method.getName().equals("getIccSerialNumberForSubscriber") ? SIMS[slot][3] : null;
        });
        service("phone", ITelephony.class, (proxy, method, args) -> method.getName().equals("getNetworkTypeForSubscriber")
                && slot((Integer) args[0]) >= 0 ? TelephonyManager.NETWORK_TYPE_LTE : null);
    }

    /** Puts in a stand-in for a system service that answers as told, else zero, false or null. */
    private <T extends IInterface> void service(String name, Class<T> type, InvocationHandler answer) {
        Object standIn = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object value = method.getName().equals("asBinder") ? new Binder() : answer.invoke(proxy, method, args);
            Class<?> r = method.getReturnType();
            return value != null ? value : r == int.class ? 0 : r == long.class ? 0L : r == boolean.class ? false : null;
        });
        ShadowServiceManager.addBinderService(name, type, type.cast(standIn));
    }

    /** The slot of a subscription, -1 for none. */
    private int slot(int subscription) {
        for (int slot = 0; slot < sims; slot++) {
            if (SIMS[slot][0].equals(String.valueOf(subscription))) return slot;
        }
        return -1;
    }

    private void say(String line) {
        if (ShadowLog.stream != null) ShadowLog.stream.println("=== " + line);
    }

    /**
     * Puts the first count SIMs of SIMS in (0: no SIM; 2: a dual-SIM device, IMEI2 in slot 1), on a
     * GSM device with IMEI and an LTE network of NETWORK_OPERATOR; the radio comes into service about a
     * second after the app's phone-state service starts.
     */
    public void insertSims(int count) {
        sims = count;
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSimState(count > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        if (count == 0) return;
        tm.setPhoneCount(count);
        tm.setActiveModemCount(count);
        tm.setDeviceId(IMEI);
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tm.setSimOperator(SIMS[0][1]);
        tm.setSubscriberId(SIMS[0][2]);
        tm.setSimSerialNumber(SIMS[0][3]);
        tm.setLine1Number(SIMS[0][4]);
        tm.setNetworkOperator(NETWORK_OPERATOR);
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        SubscriptionInfo[] infos = new SubscriptionInfo[count];
        String networks = "", operators = "";
        for (int slot = 0; slot < count; slot++) {
            int subscription = Integer.parseInt(SIMS[slot][0]);
            tm.setSimState(slot, TelephonyManager.SIM_STATE_READY);
            tm.setDeviceId(slot, slot == 0 ? IMEI : IMEI2);
            tm.setCurrentPhoneType(subscription, TelephonyManager.PHONE_TYPE_GSM);
            infos[slot] = SubscriptionInfoBuilder.newBuilder().setId(subscription).setSimSlotIndex(slot)
                    .setNumber(SIMS[slot][4]).buildSubscriptionInfo();
            networks += (slot > 0 ? "," : "") + NETWORK_OPERATOR;
            operators += (slot > 0 ? "," : "") + SIMS[slot][1];
        }
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        // what the platform reads for a subscription's network and SIM operator
        ShadowSystemProperties.override("gsm.operator.numeric", networks);
        ShadowSystemProperties.override("gsm.sim.operator.numeric", operators);
    }

    /**
     * The radio comes up: each slot's service state, in service, is broadcast, and the network is
     * reported to the network callbacks the app registered.
     */
    private void radioUp() {
        for (int slot = 0; slot < sims; slot++) {
            ServiceState state = new ServiceState();
            state.setState(ServiceState.STATE_IN_SERVICE);
            Bundle extras = new Bundle();
            state.fillInNotifierBundle(extras);
            extras.putInt("slot", slot);
            app.sendBroadcast(new Intent(Intent.ACTION_SERVICE_STATE).putExtras(extras).setPackage(PACKAGE));
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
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
        String profile = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        profile = profile.replaceAll("<SERVER_ADDRESS>.*</SERVER_ADDRESS>",
                "<SERVER_ADDRESS>http://127.0.0.1:" + port + "/</SERVER_ADDRESS>");
        File copy = File.createTempFile("AutoRegConfig", ".xml");
        Files.write(copy.toPath(), profile.getBytes(StandardCharsets.UTF_8));
        XMLHelper.XML_PATH = copy.getPath();
    }

    /** Sets tags of the device's AutoRegConfig.xml: tag, value, tag, value... */
    public void profile(String... tags) throws Exception {
        String profile = new String(Files.readAllBytes(new File(XMLHelper.XML_PATH).toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < tags.length; i += 2) {
            profile = profile.replaceAll("<" + tags[i] + ">.*</", "<" + tags[i] + ">" + tags[i + 1] + "</");
        }
        Files.write(new File(XMLHelper.XML_PATH).toPath(), profile.getBytes(StandardCharsets.UTF_8));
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
                if (name.equals(PhoneStateService.class.getName()) && sims > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::radioUp, 1000);
                }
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
     * falls due. The app sets its alarms on the wall clock, which does not move here, so each one
     * falls due its delay after the device time it was first seen at.
     */
    public void pass(long minutes) {
        long end = SystemClock.elapsedRealtime() + minutes * 60000L;
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            alarmsDue.keySet().retainAll(alarms.getScheduledAlarms());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarmsDue.computeIfAbsent(alarm, a -> SystemClock.elapsedRealtime()
                        + Math.max(0, a.triggerAtTime - System.currentTimeMillis()));
                if (next == null || alarmsDue.get(alarm) < alarmsDue.get(next)) next = alarm;
            }
            long due = next == null ? Long.MAX_VALUE : alarmsDue.get(next);
            ShadowLooper.idleMainLooper(Math.max(0, Math.min(due, end) - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            if (due > end) {
                settle();
                return;
            }
            alarms.fireAlarm(next);
            settle();
        }
    }

    /**
     * The user taps notification id that the app posted: its content intent is sent and the
     * activity it starts is created and shown, as the screen on top.
     */
    public void tap(int id) throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent.send();
        settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        say("screen opened: " + intent.getComponent().getClassName() + (screen.isFinishing() ? ", finished" : ""));
        shown();
    }

    /**
     * Answers the screen's permission request as the system dialog does. After a first denial
     * the app may explain itself; after a second the system asks no more and denies at once.
     */
    public void answer(boolean allow) {
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i],
                        denials.merge(permissions[i], 1, Integer::sum) == 1);
            }
        }
        PermissionsRequest answered = request;
        request = null;
        screen.onRequestPermissionsResult(answered.requestCode, permissions, results);
        settle();
        say(String.join(", ", permissions) + (allow ? " allowed" : " denied")
                + (screen.isFinishing() ? ", screen finished" : ", screen stays"));
        shown();
    }

    /** The user presses a button (DialogInterface.BUTTON_*) of the dialog on screen. */
    public void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        say("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        boolean open = screen != null && !screen.isFinishing();
        dialog.getButton(button).performClick();
        settle();
        if (open) say(screen.isFinishing() ? "screen finished" : "screen stays");
        shown();
    }

    /**
     * Reports the activities the app started and a new permission request of the screen, which
     * the system denies at once after two denials.
     */
    private void shown() {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) say("activity started: " + started);
        }
        PermissionsRequest last = screen == null ? null : shadowOf(screen).getLastRequestedPermission();
        if (last == null || last == seen) return;
        request = seen = last;
        for (String permission : last.requestedPermissions) say("permission requested: " + permission);
        if (denials.getOrDefault(last.requestedPermissions[0], 0) >= 2) answer(false);
    }
}
