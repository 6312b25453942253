/*
 * Checks that DeviceInfo reports the serial number from the ro.serialno property and builds its
 * user agent from the software version, that serial, the default locale's language and country,
 * and the package's version name.
 */
package com.ralneza.autoregistration;

import com.ralneza.autoregistration.OTAUpdate.WebService.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: the device identity DeviceInfo gives for update requests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void identityAndUserAgent() throws Exception {
        HostDevice device = new HostDevice();
        // Overrides the SERIAL set by the HostDevice constructor before GetInstance, so the
        // asserts show the serial is read from this property.
        ShadowSystemProperties.override("ro.serialno", "SN123");
        DeviceInfo info = DeviceInfo.GetInstance(device.app);
        assertEquals("SN123", info.GetSerialNumber());
        String agent = info.GetUserAgent();
        // The package manager's version name, which the agent must end with after the package name
        // and before kSOAP/2.0.
        String version = device.app.getPackageManager().getPackageInfo(HostDevice.PACKAGE, 0).versionName;
        assertTrue(agent, agent.startsWith("ServiceCenter/1.0 (SW:"));
        assertTrue(agent, agent.contains(" DeviceID:SN123;"));
        assertTrue(agent, agent.contains(" Lang:" + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + ")"));
        assertTrue(agent, agent.endsWith(" " + HostDevice.PACKAGE + "/" + version + " kSOAP/2.0"));
    }
}
