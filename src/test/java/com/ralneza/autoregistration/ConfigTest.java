/*
 * Tests that ConfigManager.getInstance fills its static settings from the XML profile at
 * XMLHelper.XML_PATH, or from the bundled profile when no file is there, and that
 * XMLHelper.getMCCList reads the NOKIA section. Each test writes a temporary profile with
 * systemFile, points XML_PATH at it, then loads and reads the statics straight off ConfigManager,
 * RemoteFileControl and GetInfo. The statics outlive a test, so setUp marks the ones whose values
 * the tests check.
 */
package com.ralneza.autoregistration;

import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.XMLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: the profile at XMLHelper.XML_PATH, else the bundled res/xml/profile_0001.xml. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * A new HostDevice per test: its constructor nulls ConfigManager's singleton and context
     * fields, so getInstance builds afresh with this application.
     */
    private HostDevice device;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        // The settings are statics that outlive a test: start from marks no profile holds.
        ConfigManager.Phase1 = ConfigManager.StartCaivsTime = RemoteFileControl.RemoteServerURL = "unset";
        // Reset to the locale the bundled-profile test expects, so the "IN" left by the carrier
        // test cannot carry over.
        ConfigManager.LocaleCaivs = "CAIVS";
    }

    /**
     * Wraps the given sections in an AutoRegConfig root with a UTF-8 declaration and returns the
     * path of a new temp file, so two calls in one test never share a file.
     */
    private static String systemFile(String sections) throws Exception {
        File file = File.createTempFile("AutoRegConfig", ".xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><AutoRegConfig>" + sections
                + "</AutoRegConfig>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Job 12: the system file's CARRIER/LOCAL names the locale section the settings come from. */
    @Test
    public void systemFileLocaleSectionNamedByCarrier() throws Exception {
        // The CAIVS section holds decoy values: the URL and Phase1 asserts fail if the settings
        // are read from it instead of the IN section.
        XMLHelper.XML_PATH = systemFile("<CARRIER><LOCAL>IN</LOCAL></CARRIER>"
                + "<CAIVS><SERVER_ADDRESS>http://wrong/</SERVER_ADDRESS><REGISTER_PHASE_ONE>1</REGISTER_PHASE_ONE></CAIVS>"
                + "<IN><SERVER_ADDRESS>http://10.0.0.9/</SERVER_ADDRESS><SMS_NUMBER>1065</SMS_NUMBER>"
                + "<SMS_QUERY_USER>true</SMS_QUERY_USER><REGISTER_PHASE_ONE>3600000</REGISTER_PHASE_ONE>"
                + "<REGISTER_PHASE_FOUR>99</REGISTER_PHASE_FOUR><CAIVS_START_TIME>60000</CAIVS_START_TIME></IN>");
        // Called only for the statics it sets; the instance is not used.
        ConfigManager.getInstance(device.app);
        assertEquals("IN", ConfigManager.LocaleCaivs);
        assertEquals("http://10.0.0.9/", RemoteFileControl.RemoteServerURL);
        assertEquals("1065", GetInfo.PROP_NUMBERS);
        assertTrue(ConfigManager.PROP_SMS_QueryUser);
        assertEquals("3600000", ConfigManager.Phase1);
        assertEquals("99", ConfigManager.Phase4);
        assertEquals("60000", ConfigManager.StartCaivsTime);
    }

    /** Without a system file the bundled profile is read, with its CAIVS section and default phases. */
    @Test
    public void bundledProfileWithoutSystemFile() {
        // A file that is never created, so the read falls back to the bundled profile.
        XMLHelper.XML_PATH = new File(device.app.getCacheDir(), "absent.xml").getPath();
        ConfigManager.getInstance(device.app);
        assertEquals("CAIVS", ConfigManager.LocaleCaivs);
        assertEquals("https://reports.example", RemoteFileControl.RemoteServerURL);
        assertEquals("21600000", ConfigManager.Phase1);
        assertEquals("7689600000", ConfigManager.Phase4);
        assertEquals("21600000", ConfigManager.StartCaivsTime);
        // setUp does not reset this flag, so the assert needs the load to write false even after
        // the carrier test left it true.
        assertFalse(ConfigManager.PROP_SMS_QueryUser);
    }

    /** NOKIA/REJECTMCCLIST gives the rejected MCCs; without the section the default list applies. */
    @Test
    public void nokiaRejectMccList() throws Exception {
        XMLHelper.XML_PATH = systemFile("<NOKIA><REJECTMCCLIST>232,206</REJECTMCCLIST></NOKIA>");
        // No getInstance call here: getMCCList reads XML_PATH itself and also stores the list in
        // GetInfo.NOKIA_REJ_MCC.
        assertEquals("232,206", XMLHelper.getMCCList());
        assertEquals("232,206", GetInfo.NOKIA_REJ_MCC);

        // Without a NOKIA section the return is empty, while NOKIA_REJ_MCC falls back to
        // DEFAULT_BLACK_LIST.
        XMLHelper.XML_PATH = systemFile("<CARRIER><LOCAL>CAIVS</LOCAL></CARRIER>");
        assertEquals("", XMLHelper.getMCCList());
        assertEquals(XMLHelper.DEFAULT_BLACK_LIST, GetInfo.NOKIA_REJ_MCC);
    }
}
