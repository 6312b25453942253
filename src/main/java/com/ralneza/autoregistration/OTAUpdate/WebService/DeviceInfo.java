/*
 * Gathers device identity and firmware build details from Android system properties, files under
 * /system and /proc, and app resources, and uses them to build a User-Agent string for SOAP
 * requests. GetInstance lazily creates one shared instance. Its constructor reads the serial
 * number, parses /proc/fver into the model, version, image ID and sub-version fields, and only
 * then builds a User-Agent template from those fields. The public GetUserAgent() fills that
 * template's network and language placeholders each time it is called, so those two parts follow
 * the device's current state.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import com.ralneza.autoregistration.Util.ConfigManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceInfo {
	private static String TAG = ConfigManager.CAIVS_TAG + DeviceInfo.class.getSimpleName();
	/**
	 * Singleton slot, written only inside GetInstance while holding the class lock.
	 */
	private static DeviceInfo m_Instance = null;
	/**
	 * Set only by the Context constructor; GetUserAgent() and GetCDASerialNumber() dereference it.
	 */
	private Context m_context;
	private String m_strImageID = "";
	private String m_strSerialNumber = "";
	private String m_strDeviceID = "";
	private String m_strMCC = "";
	private String m_strMNC = "";
	private String m_strSKUID = "";
	private String m_strCompanyGroup = "";
	private String m_strInternalModel = "";
	private String m_strVersion = "";
	private String m_strSubVersion = "";
	private String m_strCDAVersion = "";
	private String m_strUserAgent = "";
	
	private DeviceInfo()
	{
		m_strSerialNumber = GetSystemProperty("ro.serialno");
	}
	
	private DeviceInfo(Context context)
	{
		m_strSerialNumber = GetSystemProperty("ro.serialno");
		m_context = context;
		// Must run before GetUserAgent(context), because the User-Agent template copies the model,
		// image ID, version and sub-version fields that this call fills.
		ReadInfoFromFver();
		m_strUserAgent = GetUserAgent(context);
	}
	
	public static DeviceInfo GetInstance(Context context)
	{
		// Locking on the class object makes concurrent first calls create exactly one instance;
		// later calls ignore their context argument.
		synchronized (DeviceInfo.class)
		{
			if(m_Instance == null)
			{
				// Storing the application context instead of the caller's keeps a shorter-lived
				// context such as an Activity from staying reachable through the singleton.
				m_Instance = new DeviceInfo(context.getApplicationContext());
			}
			return m_Instance;
		}
	}
	
	public static String GetSystemProperty(String strKey)
	{
		String strValue = "";
		try
		{
			// SystemProperties is not public SDK API, so it is reached by reflection; get(key, "")
			// returns "" for an unset key.
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method get = cls.getMethod("get", String.class, String.class);
			strValue = (String) get.invoke(null, strKey, "");
		}
		catch(Exception ex)
		{
			// Any reflection or invocation failure is printed and the method falls back to "".
			ex.printStackTrace();
		}
		return strValue;
	}
	
	protected String GetBuildInfo()
	{
		String strBuildProj = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/system/build_proj"), 256);
			try
			{
				// Only the first line is used; an empty file gives null, which is turned into ""
				// below.
				strBuildProj = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
		if(strBuildProj == null)
		{
			strBuildProj = "";
		}
		return strBuildProj.trim();
	}
	
	protected String GetBuildVersion()
	{
		String strBuildID = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/system/build_id"), 256);
			try
			{
				strBuildID = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
		if(strBuildID == null)
		{
			strBuildID = "";
		}
		return strBuildID.trim();
	}
	
	protected String GetBuildComapnyGroup()
	{
		String strCustomer = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/system/build_cust"), 256);
			try
			{
				String strLine;
				// All lines are joined with "|", e.g. lines "A" and "B" give "A|B"; an empty file
				// leaves null here and the method returns "".
				strCustomer = reader.readLine();
				strLine = reader.readLine();
				while(strLine != null)
				{
					strCustomer += "|" + strLine;
					strLine = reader.readLine();
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
		if(strCustomer == null)
		{
			strCustomer = "";
		}
		return strCustomer.trim();
	}
	
	protected String GetBuildSubVersion()
	{
		String strBuildSubID = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/system/build_proj"), 256);
			try
			{
				// Skips the first line, which GetBuildInfo returns, and takes the second.
				reader.readLine();
				strBuildSubID = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
		// Falls back to /system/etc/fver when build_proj has no second line or cannot be read.
		if(strBuildSubID == null || strBuildSubID.equals(""))
		{
			try
			{
				int nStart;
				int nEnd;
				BufferedReader reader = new BufferedReader(new FileReader("/system/etc/fver"), 256);
				try
				{
					String strLine;
					strLine = reader.readLine();
					nStart = strLine.lastIndexOf("-");
					nEnd = strLine.lastIndexOf(".");
					if(nStart != -1 && nEnd != -1)
					{
						Log.i(TAG, "[DeviceInfo] Read sub-version from fver");
						// Takes the text between the last '-' and the last '.', e.g. "a-b-0042.x"
						// gives "0042".
						strBuildSubID = strLine.substring(nStart + 1, nEnd);
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch(IOException ex)
			{
			}
		}
		if(strBuildSubID == null)
		{
			strBuildSubID = "";
		}
		return strBuildSubID.trim();
	}
	
	protected String GetCDASerialNumber()
	{
		String strSerial = "";
		try
		{
			Resources res = m_context.getResources();
			TypedValue resValue = new TypedValue();
			res.getValue("@FIHCDA@isCDAValid", resValue, false);
			// The information resource is read only when the validity resource coerces to the
			// string "true"; otherwise the result stays "".
			if(resValue.coerceToString().equals("true"))
			{
				res.getValue("@FIHCDA@getCdaInformation", resValue, false);
				String strCdaInfo = (resValue.coerceToString()).toString();
				if(strCdaInfo != null && !strCdaInfo.trim().equals(""))
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(strCdaInfo)));
					Element root = doc.getDocumentElement();
					NodeList serials = root.getElementsByTagName("serial-number");
					if(serials != null)
					{
						// Uses the trimmed text of the first serial-number element; any parse or
						// lookup exception is caught below and gives "".
						strSerial = serials.item(0).getFirstChild().getNodeValue().trim();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if(strSerial == null)
		{
			strSerial = "";
		}
		return strSerial.trim();
	}
	
	public String GetCDAVersion()
	{
		return m_strCDAVersion;
	}
	
	public String GetCompanyGroup()
	{
		return m_strCompanyGroup;
	}
	
	public String GetDeviceID()
	{
		return m_strDeviceID;
	}
	
	public String GetImageID()
	{
		return m_strImageID;
	}
	
	public String GetInternalModel()
	{
		return m_strInternalModel;
	}
	
	public String GetSKUID()
	{
		return m_strSKUID;
	}
	
	protected String GetSKUIDfromCDALog()
	{
		String strSKUIDfromCDALog = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/hidden/data/CDALog/ID"), 256);
			try
			{
				// Unlike the other file readers, this returns the line untrimmed, and returns null
				// when the file is empty.
				strSKUIDfromCDALog = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
		
		return strSKUIDfromCDALog;
	}
	
	public String GetSerialNumber()
	{
		return m_strSerialNumber;
	}
	
	public String GetSimMCC()
	{
		return m_strMCC;
	}
	
	public String GetSimMNC()
	{
		return m_strMNC;
	}
	
	public String GetSubVersion()
	{
		return m_strSubVersion;
	}
	
	public String GetUserAgent()
	{
		String strUserAgent = m_strUserAgent;
		// Builds a tag such as "en-US" from the default locale's language and country.
		String strLangCode = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		String strNetwork = activeNetwork != null ? activeNetwork.getTypeName() : "";
		// With no active network, the whole " Net:%s;" segment is removed so that only the
		// language fills the template. Otherwise the network type name, with its spaces removed
		// (e.g. "WIFI"), fills Net and the locale tag fills Lang.
		return (strNetwork == null || strNetwork.replace(" ", "").equals("")) ?
			String.format(strUserAgent.replace(" Net:%s;", ""), strLangCode) :
			String.format(strUserAgent, strNetwork.replace(" ", ""), strLangCode);
	}
		
	protected String GetUserAgent(Context context)
	{
		// Falls back to the serial number when the device ID is null or empty.
		String strDeviceID = (m_strDeviceID != null) ?
			((m_strDeviceID.equals("")) ? m_strSerialNumber : m_strDeviceID) :
			m_strSerialNumber;
		StringBuffer sbUserAgent = new StringBuffer();
		sbUserAgent.append("ServiceCenter/1.0");
		// Software segment laid out as model_imageID_version.subversion, e.g. "M1_I3_V2.S4".
		sbUserAgent.append(String.format(" (SW:%s_%s_%s.%s;", m_strInternalModel, m_strImageID, m_strVersion, m_strSubVersion));
		// Each following segment is appended only when its value is non-empty, so absent data
		// leaves no empty key.
		if(m_strSKUID != null && !m_strSKUID.equals(""))
		{
			sbUserAgent.append(String.format(" SKU:%s;", m_strSKUID));
		}
		if(m_strCompanyGroup != null && !m_strCompanyGroup.trim().equals(""))
		{
			// Commas become underscores and spaces are dropped, so the value cannot break the ";
			// "-separated layout.
			sbUserAgent.append(String.format(" Cust:%s;", m_strCompanyGroup.replace(',', '_').replace(" ", "")));
		}
		if(strDeviceID != null && !strDeviceID.trim().equals(""))
		{
			sbUserAgent.append(String.format(" DeviceID:%s;", strDeviceID.replace(" ", "")));
		}
		if(m_strMCC != null && !m_strMCC.equals(""))
		{
			sbUserAgent.append(String.format(" MCC:%s;", m_strMCC));
		}
		if(m_strMNC != null && !m_strMNC.equals(""))
		{
			sbUserAgent.append(String.format(" MNC:%s;", m_strMNC));
		}
		// Net and Lang placeholders are filled in by GetUserAgent()
		sbUserAgent.append(" Net:%s;");
		sbUserAgent.append(" Lang:%s)");
		String strPackageName = context.getPackageName().replace(" ", "");
		String strVersion = "Unknown";
		try
		{
			// Any failure in the package lookup leaves "Unknown" as the app version.
			strVersion = context.getPackageManager().getPackageInfo(strPackageName, 0).versionName.replace(" ", "");
		}
		catch(Exception exVersion)
		{
		}
		sbUserAgent.append(String.format(" %s/%s", strPackageName, strVersion));
		sbUserAgent.append(" kSOAP/2.0");
		return sbUserAgent.toString();
	}
	
	public String GetVersion()
	{
		// Returns a single space rather than "" when /proc/fver gave no version.
		if(m_strVersion.length() == 0)
		{
			return " ";
		}
		else
		{
			// Concatenates the CDA version directly before the sub-version, e.g. "V2" + "." + "" +
			// "S4" gives "V2.S4".
			return m_strVersion + "." + m_strCDAVersion + m_strSubVersion;
		}
	}
	
	public String GetVersionWithoutCDA()
	{
		return m_strVersion;
	}
	
	protected boolean ReadInfoFromFver()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/fver"), 256);
			try
			{
				String strLine;
				String strModel;
				String strVersion;
				String strImageID;
				String strSub;
				
				int nStart;
				int nEnd;
				
				strLine = reader.readLine();
				
				// The first line must begin with "MLF", in any case, or nothing is parsed.
				if(!strLine.toUpperCase().startsWith("MLF"))
				{
					Log.i(TAG, "[DeviceInfo] Wrong strMlf format: " + strLine);
					return false;
				}
				
				////model
				nStart = 0;
				// Parsing starts just after the first comma; if there is no comma, indexOf gives
				// -1 and the model starts at index 0.
				nStart = strLine.indexOf(",", nStart) + 1;
				
				nEnd = strLine.indexOf("-", nStart);
				if(nEnd == -1)
				{
					return false;
				}
				
				// Worked example: "MLF,M1-V2-X-I3-S4.bin" gives model "M1", version "V2", image ID
				// "I3" and sub-version "S4"; the third field is skipped.
				strModel = strLine.substring(nStart, nEnd).trim();

				////version
				nStart = nEnd + 1;
				nEnd = strLine.indexOf("-", nStart);
				if(nEnd == -1)
				{
					return false;
				}
				
				strVersion = strLine.substring(nStart, nEnd);
				
				////skipped field
				nStart = nEnd + 1;
				nEnd = strLine.indexOf("-", nStart);
				if(nEnd == -1)
				{
					return false;
				}
				
				////imageID
				nStart = nEnd + 1;
				nEnd = strLine.indexOf("-", nStart);
				if(nEnd == -1)
				{
					return false;
				}
				
				strImageID = strLine.substring(nStart, nEnd);
				
				////subversion
				nStart = nEnd + 1;
				nEnd = strLine.indexOf(".", nStart);
				if(nEnd == -1)
				{
					return false;
				}
				
				strSub = strLine.substring(nStart, nEnd);
				
				Log.i(TAG, "[DeviceInfo] Read from /proc/fver");
				// Fields are assigned only after every delimiter is found, so a partial parse
				// returns false and leaves all four at their previous values.
				m_strInternalModel = strModel;
				m_strVersion = strVersion;
				m_strImageID = strImageID;
				m_strSubVersion = strSub;	
				return true;
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch(IOException exClose)
				{
				}
			}
		}
		catch(IOException ex)
		{
		}
		return false;
	}
	
	protected String ReadInfoFromSutinfo()
	{
		try
		{
			String strVersion = null;
			String strCVersion = null;
			String strOVersion = null;
			BufferedReader reader = new BufferedReader(new FileReader("/proc/sutinfo"), 256);
			try
			{
				String strLine;
				
				strLine = reader.readLine();
			
				// The first line must begin with "PIDINFO1", in any case, or the method returns
				// null.
				if(!strLine.toUpperCase().startsWith("PIDINFO1"))
				{
					Log.i(TAG, "[DeviceInfo] Wrong Sutinfo format: " + strLine);
					return null;
				}
				
				// Reads two fixed-position slices of the line and joins them as
				// "<first>,C|<second>,O"; any exception, including a line too short for these
				// slices, results in null.
				strCVersion = strLine.substring(22, 26);
				strOVersion = strLine.substring(34, 38);
				strVersion = strCVersion + ",C|" + strOVersion + ",O";
			}
			finally
			{
				reader.close();
			}
			return strVersion;
		}
		catch(Exception ex)
		{
		}
		return null;
	}
}
