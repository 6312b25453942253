/*
 * Keeps the device's registration state as string fields mirrored into a java.util.Properties
 * object, which is persisted as an XML properties file in the app's data folder. The constructor
 * builds the File and Properties objects, then loadPropertyData reads the file, or writes defaults
 * if it is absent, and fills each missing key with a default. Setters change only the field and
 * the in-memory Properties, so a caller must call SavePropertyToXML afterwards to make a change
 * reach disk. When the XML cannot be parsed, GetPropertyFromXML deletes it, writes defaults and
 * records the loss in shared preferences. getInstance creates one shared instance on first use.
 */
package com.ralneza.autoregistration.Caivs;

import android.text.TextUtils;
import android.util.Log;

import com.ralneza.autoregistration.Util.AndroidContext;
import com.ralneza.autoregistration.Util.ConfigManager;
import com.ralneza.autoregistration.Util.FileHelper;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class CAIVSData {
    private static String TAG = ConfigManager.CAIVS_TAG + CAIVSData.class.getSimpleName();
    /**
     * InitFileData joins this folder and the file name with plain concatenation, so the folder
     * must end with a slash.
     */
    private String strFile_Registration_FOLDER = "/data/data/com.ralneza.autoregistration/";
    private String strFile_Registration_FILE = "CAIVSINFO.xml";
    /**
     * Assigned by getInstance on its first call, which also loads the XML from disk through the
     * constructor.
     */
    public static CAIVSData caivsData;
    private File xmlFile; //Android file
    /**
     * In-memory copy of the file; loadFromXML merges the keys it reads over current entries, and
     * storeToXML writes every entry back.
     */
    private Properties xmlProperties; //Java Properties

    // 设备是否被注册
    private final String DeviceRegistered = "DeviceRegistered";
    /**
     * Holds the text "true" or "false" as stored in the XML; loadPropertyData can leave it null
     * for a moment when the key is missing, until the default checks fill it.
     */
    private String IsRegistered = "false";
    // 设备是否注册地址，是或否
    private final String DeviceRegisteredLocation = "DeviceRegisteredLocation";
    private String IsRegisteredLocation = "false";
    // 设备注册使用的运营商信息
    private final String DeviceRegisteredData = "DeviceRegisteredData";
    private String RegisteredDataValue = "";
    // 设备注册使用的第一个运营商信息
    private final String DeviceRegisteredDualData = "DeviceRegisteredDualData";
    private String RegisteredDualDataValue = "";
    // 设备注册使用的第一个运营商信息
    private final String DeviceRegisteredDualDataForSim = "DeviceRegisteredDualDataForSim";
    private String RegisteredDualDataValueForSim = "";
    // 设备是否被用户拒绝过注册或允许过注册
    private final String DeviceUserRejected = "DeviceUserRejected";
    private String IsUserRejected = "false";
    // 设备自动上网是否被启用
    private final String DeviceAutoDataConnected = "DeviceAutoDataConnected";
    private String IsAutoDataConnected = "false";
    // data是否已经开启
    private final String DeviceDataRegistering = "DeviceDataRegistering";
    private String IsDataRegistering = "false";
    // 设备被注册时间
    private final String DeviceTime = "DeviceTime";
    private String Time = "";

    // Results of loading the xml, used to detect a lost or broken file
    public static int LOAD_XML_SUCCESS = 10001;
    public static int LOAD_XML_ERROR = 10004;

    /**
     * InitFileData must run first, because loadPropertyData uses both xmlFile and xmlProperties.
     */
    public CAIVSData() {
        // Init Xml data
        InitFileData(strFile_Registration_FOLDER, strFile_Registration_FILE);
        loadPropertyData();
    }

    /**
     * createNewFile leaves an existing file untouched; any exception is printed and dropped, so a
     * failure shows up only on a later read or write.
     */
    private void CreateFile() {
        synchronized (this) {
            try {
                xmlFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void InitFileData(String strFile_Registration_FOLDER, String strFile_Registration_FILE) {

        File folder;
        try {
            folder = new File(strFile_Registration_FOLDER);
            if (!folder.exists()) {
                folder.mkdirs(); //不存在就创建目录
            }
            // With the defaults this gives the folder path followed by CAIVSINFO.xml; the mkdirs
            // result above is not checked.
            xmlFile = new File(strFile_Registration_FOLDER + strFile_Registration_FILE);
            // Each call replaces xmlProperties with an empty object, which discards any values
            // held only in memory.
            xmlProperties = new Properties(); //Java Properties
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call builds and loads the instance, so its cost includes file I/O; later calls
     * return the same object.
     */
    public static CAIVSData getInstance() {
        if (caivsData == null)
            caivsData = new CAIVSData();
        return caivsData;
    }

    /**
     * Returns LOAD_XML_ERROR when the file cannot be opened, when the reload after a reset fails,
     * or when closing fails; otherwise it returns LOAD_XML_SUCCESS, including after a successful
     * reset.
     */
    public int GetPropertyFromXML() {
        FileInputStream fileInputStream;
        try
        {
            fileInputStream = new FileInputStream(xmlFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return  LOAD_XML_ERROR;
        }
        if (fileInputStream != null && xmlProperties != null) {
            try {
                xmlProperties.loadFromXML(fileInputStream);
            }catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG,"GetPropertyFromXML: happen error file size:"+xmlFile.length());
                // Recovery happens only if the file still exists; otherwise control falls through
                // to the close below and the method reports success with the properties unchanged.
                if (xmlFile.exists())
                {
                    xmlFile.delete();
                    // resetFile recreates the empty file and saves default values, so the reload
                    // below reads a well-formed XML file.
                    resetFile();
                    // Recorded in shared preferences so that code elsewhere can tell the stored
                    // registration info was lost and rebuilt.
                    SharedPreferencesHelper.getInstance(AndroidContext.instance().get()).setIsCaivsInfoLost(true);
                    Log.e(TAG,"GetPropertyFromXML: after reseting file size:"+xmlFile.length());
                    //重新建立xml
                    try {
                        fileInputStream.close();
                        // The new Properties object created here is filled only from the freshly
                        // saved defaults on disk, not from whatever was partly parsed before the
                        // error.
                        InitFileData(strFile_Registration_FOLDER, strFile_Registration_FILE);
                        fileInputStream = new FileInputStream(xmlFile);
                        xmlProperties.loadFromXML(fileInputStream);
                    }catch (IOException ie)
                    {
                        ie.printStackTrace();
                        try {
                            fileInputStream.close();
                        } catch (IOException ce) {
                            ce.printStackTrace();
                        }
                        return  LOAD_XML_ERROR;
                    }
                }
            }
            // On the recovery path this closes the second stream, because fileInputStream was
            // reassigned above.
            try {
                fileInputStream.close();
            }catch (IOException e)
            {
                e.printStackTrace();
                return  LOAD_XML_ERROR;
            }

        }
        return LOAD_XML_SUCCESS;
    }

    public String GetRegisteredData() {
        return RegisteredDataValue;
    }

    public String GetRegisteredDualData() {
        return RegisteredDualDataValue;
    }

    /**
     * The Time field is backed up by a value from FileHelper. If Time is null or empty and that
     * value is positive, for example 12345, Time becomes "12345" and the property is updated.
     * Nothing is written to disk until SavePropertyToXML is called.
     */
    public String GetTime() {
        long value = FileHelper.getRegisterTime();
        if (TextUtils.isEmpty(Time) && value >0)
        {
            Log.e(TAG,"GetTime: is null but CaivsAuto.txt has value, backup to time :"+value);
            Time = String.valueOf(value);
            SetTime(Time);
        }
        return Time;
    }

    /**
     * Only the exact text "true" counts; "TRUE" or any other value reads as false.
     */
    public boolean IsRegistered() {
        if (IsRegistered.equals("true"))
            return true;
        else
            return false;
    }

    public boolean IsRegisteredLocation() {
        if (IsRegisteredLocation.equals("true"))
            return true;
        else
            return false;
    }

    /**
     * storeToXML rewrites the whole file from xmlProperties; errors are printed and dropped. It
     * locks the same monitor as CreateFile, so the two do not overlap on this instance.
     */
    public void SavePropertyToXML() {
        synchronized (this) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(xmlFile)) {
                xmlProperties.storeToXML(fileOutputStream, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the other setters, this updates the field and the in-memory property only; persisting
     * needs SavePropertyToXML.
     */
    public void SetAutoDataConnected(boolean value) {
        if (value)
            IsAutoDataConnected = "true";
        else
            IsAutoDataConnected = "false";

        xmlProperties.setProperty(DeviceAutoDataConnected, IsAutoDataConnected);
    }

    public void SetRegistered(boolean value) {
        if (value)
            IsRegistered = "true";
        else
            IsRegistered = "false";

        xmlProperties.setProperty(DeviceRegistered, IsRegistered);
    }

    public void SetRegisteredData(String strValue) {
        RegisteredDataValue = strValue;
        xmlProperties.setProperty(DeviceRegisteredData, RegisteredDataValue);
    }

    public void SetRegisteredDualData(String strValue) {
        RegisteredDualDataValue = strValue;
        xmlProperties.setProperty(DeviceRegisteredDualData, RegisteredDualDataValue);
    }

    public void SetRegisteredDualDataForSim(String strValue) {
        RegisteredDualDataValueForSim = strValue;
        xmlProperties.setProperty(DeviceRegisteredDualDataForSim, RegisteredDualDataValueForSim);
    }

    public void SetRegisteredLocation(boolean value) {
        if (value)
            IsRegisteredLocation = "true";
        else
            IsRegisteredLocation = "false";

        xmlProperties.setProperty(DeviceRegisteredLocation, IsRegisteredLocation);
    }

    /**
     * A value of "0" is logged but still stored; a null value throws NullPointerException at
     * equals.
     */
    public void SetTime(String value) {
        if (value.equals("0"))
        {
            android.util.Log.e(TAG,"SetTime: not valid value 0");
        }
        Time = value;
        xmlProperties.setProperty(DeviceTime, Time);
    }

    public void SetUserRejected(boolean value) {
        if (value)
            IsUserRejected = "true";
        else
            IsUserRejected = "false";

        xmlProperties.setProperty(DeviceUserRejected, IsUserRejected);
    }

    /**
     * The result of GetPropertyFromXML is ignored. getProperty returns null for each absent key,
     * and the checks below replace those nulls with defaults.
     */
    public void loadPropertyData() {
        if (xmlFile.exists())
        {
            GetPropertyFromXML();
            IsRegistered = xmlProperties.getProperty(DeviceRegistered);
            IsRegisteredLocation = xmlProperties.getProperty(DeviceRegisteredLocation);
            RegisteredDualDataValue = xmlProperties.getProperty(DeviceRegisteredDualData);
            RegisteredDualDataValueForSim = xmlProperties.getProperty(DeviceRegisteredDualDataForSim);
            IsUserRejected = xmlProperties.getProperty(DeviceUserRejected);
            IsAutoDataConnected = xmlProperties.getProperty(DeviceAutoDataConnected);
            IsDataRegistering = xmlProperties.getProperty(DeviceDataRegistering);
            RegisteredDataValue = xmlProperties.getProperty(DeviceRegisteredData);
            Time = xmlProperties.getProperty(DeviceTime);
        }
        else
        {
            android.util.Log.d(TAG,"file does not exist!, we will create xml file and set defual value in xml.");
            /*Default Value*/
            resetFile();
        }

        // Each missing key gets its default and triggers its own save, so a file missing three
        // keys is written three times.
        if (IsRegistered == null) {
            SetRegistered(false);
            SavePropertyToXML();
        }
        if (IsRegisteredLocation == null) {
            SetRegisteredLocation(false);
            SavePropertyToXML();
        }
        if (RegisteredDataValue == null) {
            SetRegisteredData("");
            SavePropertyToXML();
        }
        if (RegisteredDualDataValue == null) {
            SetRegisteredDualData("");
            SavePropertyToXML();
        }
        if (RegisteredDualDataValueForSim== null) {
            SetRegisteredDualDataForSim("");
            SavePropertyToXML();
        }
        if (IsUserRejected == null) {
            SetUserRejected(false);
            SavePropertyToXML();
        }
        if (IsAutoDataConnected == null) {
            SetAutoDataConnected(false);
            SavePropertyToXML();
        }
        if (Time == null) {
            SetTime("");
            SavePropertyToXML();
        }
    }
    /**
     * CreateFile runs first so the file exists before the single save. Current values in memory
     * are overwritten with defaults: false for the flags and empty text for the data and time.
     */
    public void resetFile()
    {
        CreateFile();
        SetRegistered(false);
        SetRegisteredLocation(false);
        SetRegisteredData("");
        SetRegisteredDualData("");
        SetRegisteredDualDataForSim("");
        SetUserRejected(false);
        SetAutoDataConnected(false);
        SetTime("");
        SavePropertyToXML();
    }
}
