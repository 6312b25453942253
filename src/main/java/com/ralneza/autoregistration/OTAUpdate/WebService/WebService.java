/*
 * Base class for SOAP clients that send .NET-style SOAP 1.1 requests to a configurable URL and
 * read a Status and a Value from the reply. A subclass builds a request with GetRequestPackage,
 * adds properties, calls one of the Execute overloads, then reads GetResponseStatus and
 * GetResponseValue. The session cookie returned by the server is stored in m_strCookieContainer
 * and sent with every later call, so one instance carries one session. Each Execute creates a new
 * SessionHttpTransport to do the HTTP work.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import android.content.Context;
import android.util.Log;

import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.Util.AndroidContext;
import com.ralneza.autoregistration.Util.ConfigManager;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public abstract class WebService
{
    private static final String TAG = ConfigManager.CAIVS_TAG + WebService.class.getSimpleName();
    
    /**
     * One envelope is reused for every call; each Execute replaces its outgoing object.
     */
    private SoapSerializationEnvelope m_objEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    /**
     * Cleared at the start of each Execute, so it stays null after a failed call.
     */
    private SoapObject m_objResponse = null;
    private String m_strCookieContainer = "";
    /**
     * Copied onto the transport only by the Execute overload without a ResponseFile.
     */
    private List<BasicHeader> m_lsHeader = new ArrayList<BasicHeader>();
    /**
     * Prefix for both the request element namespace and the SOAPAction header.
     */
    private String m_strNameSpace = "http://fihtdc.com/";
    /**
     * Empty means unset; both Execute overloads then return false without sending anything.
     */
    private String m_strURL = "";
    /**
     * Default only; the first Execute overload overwrites it from resources.
     */
    private int m_iTimeout = 15000;    // milliseconds
    
    /**
     * Used to read the server timeout resource.
     */
    private Context mContext;
    
    //enum Status - parameter of response
    public enum Status{
		/**
		 * Names must equal the server's Status text exactly, since GetResponseStatus maps that
		 * text with valueOf.
		 */
		Success,
		
		UnknownFail,
		CheckAccountFail,
		WithoutLogin,		
		GetServiceURLFail,
		GetAccessRightFail,
		GetImageDataFail,
		FileNotExist,
		AccessFileFail,
		BadParameter,
		DBCommandFail,
		NoDataMatch
	}
	
    protected WebService()
    {
    	//URL must be set before Execute()
    	m_objEnvelope.dotNet = true;
    	// Registers MarshalArray so String[] values can be written as xsd String[] in requests.
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray());
    	
    	mContext = AndroidContext.instance().get();
    }
    
    protected WebService(String strURL)
    {
    	SetURL(strURL);
    	m_objEnvelope.dotNet = true;
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray());
    	mContext = AndroidContext.instance().get();
    }
    
    public boolean AddHeader(String strName, String strValue)
    {
    	return m_lsHeader.add(new BasicHeader(strName, strValue));
    }
    
    public void ClearHeader()
    {
    	m_lsHeader.clear();
    }
    
    protected boolean Execute(SoapObject objRequest)
    {
        //seconds -> milliseconds
    	m_iTimeout = mContext.getResources().getInteger(R.integer.SERVER_TIME_OUT) * 1000;
    	// The resource value in seconds replaces whatever SetTimeout stored; for example 15
    	// becomes 15000, which the second overload then reuses.
    	Log.d(TAG, "Execute: m_iTimeout:"+m_iTimeout);
    	Log.i(TAG, "Execute: "+objRequest.getName());
    	
    	if ("".equals(m_strURL))
    	{
    		Log.i(TAG, "Execute - URL is null"+m_strURL);
    		return false;
    	}
    	
    	m_objEnvelope.setOutputSoapObject(objRequest);
    	
    	SessionHttpTransport objTransport = new SessionHttpTransport(m_strURL);
    	objTransport.SetSessionID(m_strCookieContainer);
    	
    	for (int ii=0; ii<m_lsHeader.size(); ii++)
    	{
    		objTransport.AddHeader(m_lsHeader.get(ii).getName(), m_lsHeader.get(ii).getValue());
    		Log.d(TAG, "Execute: name:"+m_lsHeader.get(ii).getName());
    	}
    	
        objTransport.SetTimeout(m_iTimeout);
    	try
    	{
    		m_objResponse = null;
            // The SOAPAction is the namespace directly followed by the method name; the namespace
            // already ends with a slash.
            objTransport.call(m_strNameSpace + objRequest.getName(), m_objEnvelope);
            // A reply that is not a SoapObject fails this cast, which the catch below turns into
            // false.
            m_objResponse = (SoapObject) m_objEnvelope.getResponse();
            Log.d(TAG, "Execute: m_objResponse:"+m_objResponse);

            // The cookie is replaced only when the reply set a new one; otherwise the previous
            // session is kept.
            if (!"".equals(objTransport.GetSessionID()))
            {
            	m_strCookieContainer = objTransport.GetSessionID();
            	Log.d(TAG, "Execute: m_strCookieContainer updated");
            }                
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "Execute - Exception " + e.getMessage());
    		e.printStackTrace();
    		return false;
    	}
    	
    	return true;
    }
    
    protected boolean Execute(SoapObject objRequest, ResponseFile objFile)
    {
    	if ("".equals(m_strURL))
    		return false;
    	
    	m_objEnvelope.setOutputSoapObject(objRequest);
    	
    	SessionHttpTransport objTransport = new SessionHttpTransport(m_strURL);
    	objTransport.SetSessionID(m_strCookieContainer);
        // Uses the stored timeout unchanged: the default, the value from SetTimeout, or the one
        // computed by an earlier call to the first overload.
        objTransport.SetTimeout(m_iTimeout);
    	try
    	{
    		m_objResponse = null;
    		// Both lengths are read after CallForResponse finishes and are 0 when their headers
    		// are missing; the stream is null on a non-200 status.
    		objFile.SetFile(objTransport.CallForResponse(m_strNameSpace + objRequest.getName(), m_objEnvelope), objTransport.GetResponseLength(), objTransport.GetTotalLength());

            if (!"".equals(objTransport.GetSessionID()))
            	m_strCookieContainer = objTransport.GetSessionID(); 
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "Execute - Exception " + e.getMessage());
    		e.printStackTrace();
    		return false;
    	}
    	
    	return true;
    }
    
    public String GetCookieContainer()
    {
    	return m_strCookieContainer;
    }
    
    protected SoapObject GetRequestPackage(String strFunction)
    {
    	if (strFunction == "")
    	{
    		Log.i(TAG, "GetRequestPackage: "+strFunction);
    		return null;
    	}
    	// Request element in the service namespace; the caller adds its properties.
    	return new SoapObject(m_strNameSpace, strFunction);
    }
    
    protected SoapObject GetResponse()
    {
    	return m_objResponse;
    }
    
    protected Status GetResponseStatus()
    {    	
    	SoapObject objResponse = GetResponse();
    	
        // A failed or never-run Execute leaves the response null, which is reported as
        // UnknownFail.
        if (objResponse == null)
        {
        	Log.i(TAG, "GetResponseStatus - objResponse = null");
        	return Status.UnknownFail;
        }
        
    	SoapPrimitive objStatus = (SoapPrimitive)objResponse.getProperty("Status");
    	
    	if (objStatus == null)
        {
        	Log.i(TAG, "GetResponseStatus - objStatus = null");
        	return Status.UnknownFail;
        }
    	
    	Status eResult;
    	
    	try
    	{
    		// For example, "NoDataMatch" maps to Status.NoDataMatch, while an unknown text such as
    		// "Timeout" makes valueOf throw and ends as UnknownFail.
    		eResult = Status.valueOf(objStatus.toString());
    		Log.d(TAG, "GetResponseStatus: "+objStatus.toString());

    		if (eResult != Status.Success)
    		    Log.i(TAG, "GetResponseStatus - Status " + eResult.toString());
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "GetResponseStatus - Exception " + e.getMessage());
            e.printStackTrace();
    		eResult = Status.UnknownFail;
    	}
    	
    	return eResult;
    }
    
    protected Object GetResponseValue()
    {
    	SoapObject objResponse = GetResponse();
    	
    	if (objResponse == null)
        {
        	Log.i(TAG, "GetResponseValue - objResponse = null");
        	return null;
        }
        
    	// The value is returned as ksoap2 produced it, primitive or nested object, for the
    	// subclass to cast.
    	Object objValue = objResponse.getProperty("Value");
    	
    	if (objValue == null)
        {
        	Log.i(TAG, "GetResponseValue - objValue = null");
        	return null;
        }
    	
    	return objValue;
    }
    
    public int GetTimeout()
    {
    	return m_iTimeout;
    }
    
    public String GetURL()
    {
    	return m_strURL;
    }
    
    public void SetCookieContainer(String strValue)
    {
    	m_strCookieContainer = strValue;
    }
    
    public void SetTimeout(int iValue)
    {
        m_iTimeout = iValue;
    }
    
    public void SetURL(String strValue)
    {
    	m_strURL = strValue;
    }
}
