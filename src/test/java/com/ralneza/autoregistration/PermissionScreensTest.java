/*
 * Robolectric tests of three permission screens, each opened with the permission named in a
 * "PermissionName" extra. open() runs a screen through setup, so its permission request is already
 * made when the screen is returned. answer() replays the last recorded request with one result
 * code. clickOk() presses the positive button of the newest dialog. The tests check which
 * permission each screen asks for, that it finishes once the permission is granted, and that a
 * denial leads to the app settings or to an explanation followed by one more request.
 */
package com.ralneza.autoregistration;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ralneza.autoregistration.common.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the permission screens the boot notifications open. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /**
     * A fresh HostDevice for each test; its app is the context every screen intent is built from.
     */
    private HostDevice device;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
    }

    private Activity open(Class<? extends Activity> screen, String permission) {
        Intent intent = new Intent(device.app, screen).putExtra("PermissionName", permission);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Uses the request code and permissions the shadow recorded and passes back exactly one
     * result; if the screen never asked, request is null and this throws NullPointerException.
     */
    private static void answer(Activity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper, so a started intent or finish() is
        // visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachScreenAsksForItsPermissionAndFinishesOnceGranted() {
        // Pairs of screen class and the permission that screen must request.
        Object[][] screens = {{PermissionDialogActivitySMS.class, Manifest.permission.SEND_SMS},
                {PermissionDialogActivityLocation.class, Manifest.permission.ACCESS_FINE_LOCATION},
                {PermissionDialogActivityDevices.class, Manifest.permission.READ_PHONE_STATE}};
        for (Object[] s : screens) {
            // The Object[][] table erases the class type, so the cast is unchecked.
            @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) s[0];
            String permission = (String) s[1];
            Activity activity = open(screen, permission);
            assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertFalse(activity.isFinishing());
            // Granting on the shadow application as well as answering lets the second open below
            // find the permission already held.
            shadowOf(device.app).grantPermissions(permission);
            answer(activity, PERMISSION_GRANTED);
            assertTrue(screen.getSimpleName(), activity.isFinishing());

            Activity again = open(screen, permission); // already granted: asks nothing, closes at once
            assertNull(shadowOf(again).getLastRequestedPermission());
            assertTrue(again.isFinishing());
        }
    }

    @Test
    public void denialOffersTheAppSettingsOrAfterAnExplanationAsksOnceMore() {
        Activity activity = open(PermissionDialogActivitySMS.class, Manifest.permission.SEND_SMS);
        // The prompt is the first queued started activity; taking it off the queue makes the later
        // getNextStartedActivity return the settings intent.
        shadowOf(activity).getNextStartedActivity(); // the platform's permission prompt
        answer(activity, PERMISSION_DENIED);
        assertFalse(activity.isFinishing());
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + HostDevice.PACKAGE, settings.getDataString());
        assertTrue(activity.isFinishing());

        // With a rationale due, the screen shows its explanation dialog before asking again.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        Activity second = open(PermissionDialogActivitySMS.class, Manifest.permission.SEND_SMS);
        assertNull(shadowOf(second).getLastRequestedPermission()); // the explanation comes first
        clickOk();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
        // A second denial after the explanation closes the screen without sending the user to
        // settings.
        answer(second, PERMISSION_DENIED);
        assertTrue(second.isFinishing());
    }
}
