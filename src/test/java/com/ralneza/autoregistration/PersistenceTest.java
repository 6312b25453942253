package com.ralneza.autoregistration;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.autoregistration.Caivs.CAIVSData;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.Util.GetInfo;
import com.ralneza.autoregistration.Util.Utils;
import com.ralneza.autoregistration.common.Constants;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: CAIVSData, the BBSYS files of FileHelper and the split preference keys. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    private HostDevice device;

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
    }

    private File bbsys(String name) {
        return new File(FileHelper.findBBSYSPath(device.app) + name);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private SharedPreferences prefs(String name) {
        return device.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Job 13: a deleted CaivsAuto.txt comes back from its preference backup after a restart. */
    @Test
    public void lostBbsysFileRestoredFromBackup() throws Exception {
        FileHelper.setRegisterPhase(3);
        assertTrue(bbsys("CaivsAuto.txt").delete());
        device = new HostDevice();
        assertEquals(3, FileHelper.getRegisterPhase());
        assertEquals("0,3,0", FileHelper.read(bbsys("CaivsAuto.txt").getPath()));
        assertTrue(SharedPreferencesHelper.getInstance(device.app).getIsBbsysLost());
    }

    /** Each setter changes its own field of CaivsAuto.txt; an unreadable file is reset to 0,0,0. */
    @Test
    public void caivsAutoFieldsAndResetOnBadFile() throws Exception {
        FileHelper.setRegisterTime(1700000000000L);
        FileHelper.setRegisterPhase(2);
        FileHelper.setRegisterSMS(1);
        assertEquals("1700000000000,2,1", FileHelper.read(bbsys("CaivsAuto.txt").getPath()));
        assertEquals(1700000000000L, FileHelper.getRegisterTime());
        assertEquals(2, FileHelper.getRegisterPhase());
        assertEquals(1, FileHelper.getRegisterSMS());

        write(bbsys("CaivsAuto.txt"), "broken,2,1\n");
        assertEquals(-1, FileHelper.getRegisterPhase());
        assertEquals("0,0,0", FileHelper.read(bbsys("CaivsAuto.txt").getPath()));
        assertEquals(0, FileHelper.getRegisterSMS());
    }

    /** A broken CAIVSINFO.xml is rebuilt with defaults and the loss is flagged. */
    @Test
    public void brokenCaivsDataRebuilt() throws Exception {
        File xml = new File("/data/data/" + HostDevice.PACKAGE + "/CAIVSINFO.xml");
        write(xml, "<?xml version=\"1.0\"?><properties><entry key=");
        assertFalse(CAIVSData.getInstance().IsRegistered());
        assertTrue(SharedPreferencesHelper.getInstance(device.app).getIsCaivsInfoLost());
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(xml)) {
            stored.loadFromXML(in);
        }
        assertEquals("false", stored.getProperty("DeviceRegistered"));
    }

    /** The token is made once and kept in CaivsInfo.txt, across restarts and a lost file. */
    @Test
    public void tokenKeptAcrossCalls() throws Exception {
        GetInfo.getInstance(device.app);
        String token = GetInfo.getToken();
        assertTrue(token, token.matches("FTKN.{8,};"));
        assertEquals(token, GetInfo.getToken());
        device = new HostDevice();
        GetInfo.getInstance(device.app);
        assertEquals(token, GetInfo.getToken());
        assertTrue(bbsys("CaivsInfo.txt").delete());
        assertEquals(token, GetInfo.getToken());
    }

    /** A split key still found in the main file moves to its own file and is backed up to BBSYS. */
    @Test
    public void splitKeyMovesFromMainFile() throws Exception {
        prefs("cavisPref").edit().putBoolean("IS_SEND_IMMEDIATELY", true).commit();
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(device.app);
        assertTrue(helper.getIsSendImmediately());
        assertFalse(prefs("cavisPref").contains("IS_SEND_IMMEDIATELY"));
        assertTrue(prefs("cavisPrefImmediate").getBoolean("IS_SEND_IMMEDIATELY", false));
        Properties keys = new Properties();
        try (FileInputStream in = new FileInputStream(bbsys(Constants.FILE_CAIVS_KEYS_NAME))) {
            keys.load(in);
        }
        assertEquals("B:true", keys.getProperty("IS_SEND_IMMEDIATELY"));
    }

    /** Lost split keys come back from BBSYS, except a value of the wrong type for its key. */
    @Test
    public void bbsysRestoreChecksType() throws Exception {
        write(bbsys(Constants.FILE_CAIVS_KEYS_NAME),
                "ElapsedTime=L\\:3600000\nSent_History=S\\:90001,\nIS_SEND_IMMEDIATELY=S\\:true\n");
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(device.app);
        assertEquals(3600000L, helper.getElapsedTime());
        assertEquals("90001,", helper.getSentHistory());
        assertFalse(prefs("cavisPrefImmediate").contains("IS_SEND_IMMEDIATELY"));
    }

    /** Utils.parser: the value of the first ";"+key field of the registered data, or "". */
    @Test
    public void parserFindsField() {
        String data = "FDBBE1;FC1.0;I356;S0;FPSN123;FTKNabc;";
        assertEquals("123", Utils.parser(data, "FPSN"));
        assertEquals("356", Utils.parser(data, "I"));
        assertEquals("", Utils.parser("FPSN1;I2;", "FPSN"));
        assertEquals("", Utils.parser("A;FPSN;I2;", "FPSN"));
        assertEquals("", Utils.parser("A;FPSN;", "FPSN"));
        assertEquals("", Utils.parser(data, "FSIM"));
    }
}
