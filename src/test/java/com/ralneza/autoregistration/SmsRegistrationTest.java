package com.ralneza.autoregistration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISub;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.XMLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: registration by SMS. Robolectric has no "isms"/"isub" service and ShadowSmsManager
 * misses the overloads the app uses, so both are stood in: isms records each send, isub puts
 * subscription 1 in slot 0.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsRegistrationTest {
    private final List<Object[]> sms = new ArrayList<>();
    private HostDevice device;

    private Object service(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().startsWith("send")) sms.add(args);
            Class<?> r = method.getReturnType();
            return method.getName().equals("asBinder") ? new Binder()
                    : r == int.class ? 0 : r == long.class ? 0L : r == boolean.class ? false : null;
        });
    }

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        GetInfo.isSMSRegistering = false; // process-wide flags an earlier test in this JVM may have left
        GetInfo.SMSNetwork = false;
        TelephonyManager.disableServiceHandleCaching(); // so no later test gets the stand-ins cached
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) service(ISms.class));
        ShadowServiceManager.addBinderService("isub", ISub.class, (ISub) service(ISub.class));
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(device.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        shadowOf(device.app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    @After
    public void tearDown() throws Exception {
        device.stopServer();
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).keySet().removeAll(Arrays.asList("isms", "isub"));
        TelephonyManager.enableServiceHandleCaching();
    }

    /** Starts the server with profile tags set (tag, value, ...), boots and lets the SIM come up. */
    private void start(boolean up, String... tags) throws Exception {
        device.startServer(up);
        String profile = new String(Files.readAllBytes(Paths.get(XMLHelper.XML_PATH)), "UTF-8");
        for (int i = 0; i < tags.length; i += 2) {
            profile = profile.replaceAll("<" + tags[i] + ">.*</", "<" + tags[i] + ">" + tags[i + 1] + "</");
        }
        Files.write(Paths.get(XMLHelper.XML_PATH), profile.getBytes("UTF-8"));
        device.boot();
        device.pass(1);
    }

    @Test
    public void chinaSmsRegistersThePhaseWhenTheServerIsDown() throws Exception {
        start(false, "SMS_NUMBER", "10690000");
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 3);
        assertEquals(1, sms.size());
        assertEquals("10690000", sms.get(0)[3]); // destination, then the text
        assertTrue(((String) sms.get(0)[5]).endsWith(";FP3;"));
        assertEquals(1, FileHelper.getRegisterSMS());
        assertEquals(3, FileHelper.getRegisterPhase());
    }

    @Test
    public void chinaSmsAsksTheUserFirstWhenConfigured() throws Exception {
        start(true, "SMS_NUMBER", "10690000", "SMS_QUERY_USER", "true");
        device.broadcast("CAIVS_TEST_SMS", null);
        assertEquals(0, sms.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(0, FileHelper.getRegisterSMS());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(1, sms.size());
        assertEquals(1, FileHelper.getRegisterSMS());
    }

    private static final String INDIA_POLLING = "com.ralneza.autoregistration.IndiaSMSPolling";

    private void radioReports(int result) throws Exception {
        ((PendingIntent) sms.get(sms.size() - 1)[6]).send(device.app, result, null);
        device.settle();
    }

    @Test
    public void indiaSmsIsConfirmedBySentResult() throws Exception {
        start(true, "SMS_NUMBER_INDIA", "56161");
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 7);
        device.broadcast(INDIA_POLLING, null);
        assertEquals(1, sms.size());
        assertEquals("56161", sms.get(0)[3]);
        assertTrue(((String) sms.get(0)[5]).contains(" IMEI "));
        radioReports(Activity.RESULT_OK);
        assertEquals(1, FileHelper.getRegisterSMS());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void indiaSmsGivesUpAfterTwentyFailures() throws Exception {
        start(true, "SMS_NUMBER_INDIA", "56161");
        device.broadcast("FAKE_ELAPSE_HOURS", "hours", 7);
        for (int i = 1; i <= 20; i++) {
            device.broadcast(INDIA_POLLING, null);
            assertEquals(i, sms.size());
            radioReports(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        }
        device.broadcast(INDIA_POLLING, null);
        assertEquals(20, sms.size());
        assertEquals(4, FileHelper.getRegisterSMS());
    }

    @Test
    public void indiaSmsNotDueLeavesTheServiceWorking() throws Exception {
        start(true, "SMS_NUMBER_INDIA", "56161");
        device.broadcast("CAIVS_TEST_INDIA_SMS", null);
        assertEquals(0, sms.size());
        device.broadcast("FAKE_ELAPSE_PHASE", "phase", 1);
        assertTrue(device.record().contains(";FPHSE1;"));
    }
}
