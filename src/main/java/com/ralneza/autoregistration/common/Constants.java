/*
 * Holds shared constants: file names and a path, short string keys, send-type names, phase
 * numbers, limits and time spans in milliseconds. Most fields are compile-time constants that Java
 * copies into the code that reads them. TAG, the two arrays and CONNECTIVITY_CHANGED_INTERVAL are
 * instead set during class initialization, and that step reads an integer resource through
 * AndroidContext.
 */
package com.ralneza.autoregistration.common;

import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.Util.AndroidContext;
import com.ralneza.autoregistration.Util.ConfigManager;

public class Constants {

    /*********************************************************************************************
     * Definition Constants
     *********************************************************************************************/
    public static final String TAG = ConfigManager.CAIVS_TAG + Constants.class.getSimpleName();

    //[S][DB][SQLite]
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SSID = "SSID";
    //[S][DB][SQLite]

    public static final String FILE_CAIVS_LOG_NAME = "CAIVS";
    public static final String FILE_CAIVS_AUTO_TXT = "CaivsAuto.txt";
    public static final String FILE_CAIVS_KEYS_NAME = "CaivsKeys";
    public static final String FILE_CAIVS_DEVICE_INFORMATION_TXT = "CaivsAutoDevceInformation.txt";
    public static final String FILE_CAIVS_SUB_DEVICE_INFORMATION_TXT = "CaivsSubDevceInformation.txt";
    public static final String FILE_CAIVS_BBSYS_CHECK_TXT = "CaivsBBSYSCheck.txt";
    public static final String FILE_CAIVS_BBSYS_INFO_TXT = "CaivsInfo.txt";
    public static final String FILE_CAIVS_BBSYS_COMPLETE_TXT = "CaivsComplete.txt";
    /**
     * Starts and ends with a slash, so a file name can be appended directly.
     */
    public static final String FILE_BBSYS_PATH="/BBSYS/";

    /**
     * Lists five of the names above, in this order; the sub device information file and the BBSYS
     * check and info files are not included.
     */
    public static final String[] CAIVS_FILES = {FILE_CAIVS_AUTO_TXT, FILE_CAIVS_DEVICE_INFORMATION_TXT, FILE_CAIVS_BBSYS_COMPLETE_TXT , FILE_CAIVS_KEYS_NAME, FILE_CAIVS_LOG_NAME};

    /**
     * Each value in this group of keys is distinct from the others.
     */
    public static final String DB_MESSAGE_SEND_COUNT = "SC";
    public static final String DB_MESSAGE_IS_BBSYS_EXIST = "BE";
    public static final String DB_MESSAGE_IS_BBSYS_LOST = "BL";
    public static final String DB_MESSAGE_IS_CAIVS_INFO_LOST = "CIL";
    public static final String DB_RESTART_COUNT = "RC";
    public static final String DB_SEND_FAIL_COUNT = "SF";
    public static final String DB_MESSAGE_IS_SENT_BY_TESTER = "ST";

    /**
     * One short key per collected item. Most SIM items come in pairs whose second-SIM key starts
     * with FSIM2, while some first-SIM keys are a single letter, as with L and FSIM2L for the two
     * cell locations.
     */
    public static final String WiFiMA="MA";
    public static final String PhoneMCCMNC1="M";
    public static final String PhoneMCCMNC2="FSIM2M";
    public static final String SIMTYPEMCCMNC1="FSIM1O";
    public static final String SIMTYPEMCCMNC2="FSIM2O";
    public static final String SIMIMSI1="FSIM1S";
    public static final String SIMIMSI2="FSIM2S";
    public static final String SIMCellLocation1="L";
    public static final String SIMCellLocation2="FSIM2L";
    public static final String SIMNetworktype1="FSIM1N";
    public static final String SIMNetworktype2="FSIM2N";
    public static final String PackageVersion="FCVSV";
    public static final String PackageVersionSMS="FC";
    public static final String INIT_BuildVersionInfo_S="FINISV";
    public static final String INIT_BuildVersionInfo_SKULL="FINISK";
    public static final String INIT_BuildVersionInfo_M="FINIM";
    public static final String INIT_BuildVersionInfo_V="FINIV";
    public static final String INIT_BuildVersionInfo_I="FINII";
    public static final String BuildVersionInfo_SMS="FVR";
    public static final String BuildVersionInfo_S="FVERS";
    public static final String BuildVersionInfo_M="FVERM";
    public static final String BuildVersionInfo_V="FVERV";
    public static final String BuildVersionInfo_I="FVERI";

    /**
     * Holds the INIT prefixes in the order M, V, I, S, SKULL, which differs from their declaration
     * order above; code that iterates the array sees this order.
     */
    public static final String[] INIT_BuildVersionInfo_PREFIXS = {INIT_BuildVersionInfo_M, INIT_BuildVersionInfo_V, INIT_BuildVersionInfo_I, INIT_BuildVersionInfo_S, INIT_BuildVersionInfo_SKULL};
    public static final String TOKEN="FTKN";
    public static final String BRAND="C";
    public static final String Model="P";
    public static final String MarketName="FMN";
    public static final String NetWorkType="A";
    public static final String Version="V";
    public static final String ServiceCenter="S";
    public static final String PhoneICCID1="FSIM1C";
    public static final String PhoneICCID2="FSIM2C";
    public static final String PhoneSerialnumber="FPSN";

    public static final String PHONE_TYPE_GSM = "I";
    public static final String PHONE_TYPE_CDMA = "E";
    public static final String PHONE_TYPE_OTHER = "FSIM1D";
    public static final String PHONE_TYPE_GSM_SIM2 = "FSIM2I";
    public static final String PHONE_TYPE_CDMA_SIM2 = "FSIM2E";
    public static final String PHONE_TYPE_OTHER_SIM2 = "FSIM2D";

    public static final String FPHSESMS = "FP";
    public static final String FPHSENORMAL = "FPHSE";
    public static final String FPHSUSTART = "FPHSU";
    public static final String PHASECONFIG = "FPHSC";
    public static final String REGISTARINTERVAL = "FPHSI";

    public static final int NA_VALUE_INT = -1;
    public static final String NA_VALUE = "NA";
    /**
     * Each send-type value equals its own constant name, so a logged or stored value reads the
     * same as the field.
     */
    public static final String TYPE_SEND_IMMEDIATELY = "TYPE_SEND_IMMEDIATELY";
    public static final String TYPE_SEND_IMMEDIATELY_24 = "TYPE_SEND_IMMEDIATELY_24";
    public static final String TYPE_SEND_IMMEDIATELY_SIM_CHANGED = "TYPE_SEND_IMMEDIATELY_SIM_CHANGED";
    public static final String TYPE_SEND_ONCE = "TYPE_SEND_ONCE";
    public static final String TYPE_RESEND_MANDATORY_PHASE = "TYPE_RESEND_MANDATORY_PHASE";
    public static final String TYPE_RESEND_MODEL_PHASE = "TYPE_RESEND_MODEL_PHASE";
    /**
     * Compile-time spans: MINUTE_MS is 60000, HOUR_MS 3600000 and DAY_MS 86400000.
     */
    public static final long MINUTE_MS = 60 * 1000;
    public static final long HOUR_MS = 60 * MINUTE_MS;
    public static final long DAY_MS = 24 * HOUR_MS;
    /**
     * The resource holds minutes, and the product is formed in int before it is widened to long:
     * 30 gives 1800000 ms, and values above 35791 overflow before the widening.
     */
    public static final long CONNECTIVITY_CHANGED_INTERVAL = AndroidContext.instance().get().getResources().getInteger(R.integer.CONNECTIVITY_CHANGED_INTERVAL) * 60 * 1000;   //CONNECTIVITY_CHANGED_INTERVAL in mins

    public static final String SKUID = "FSKUID";
    public static final String SPECIAL_PHASE = "FIMP";

    public static final String SEND_IMMEDIATELY_PHASE_RESEND_MODEL_STRING = "FCM1";
    public static final String DEBUG_MESSAGE = "FDB";
    /**
     * Six distinct phase numbers: three in the 9000x range, two in the 8000x range and 910.
     */
    public static final int SEND_IMMEDIATELY_PHASE = 90001;
    public static final int SEND_IMMEDIATELY_PHASE_6 = 90002;
    public static final int SEND_IMMEDIATELY_PHASE_24 = 90003;
    public static final int SEND_IMMEDIATELY_PHASE_SIM_CHANGED = 910;
    public static final int SEND_IMMEDIATELY_PHASE_RESEND_MODEL = 80001;
    public static final int SEND_IMMEDIATELY_PHASE_TYPE_RESEND_MANDATORY = 80002;

    public static final int Caivs_register_limit = 19;
    public static final int Caivs_register_limit_bbs = 4;
    public static final int Caivs_register_success = 1;
}
