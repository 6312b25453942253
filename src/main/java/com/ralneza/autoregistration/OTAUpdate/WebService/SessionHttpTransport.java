/*
 * Sends a SOAP request through a SessionServiceConnection and exposes headers of its reply. Each
 * call to getServiceConnection builds a fresh connection, applies the stored timeout, cookie and
 * extra headers, and keeps it in m_objConnection. The GetSessionID, GetResponseLength and
 * GetTotalLength getters therefore read the headers of the most recent request. The inherited call
 * path and CallForResponse both go through that method; CallForResponse returns the raw response
 * stream instead of parsing it into the envelope, so set session, timeout and headers before
 * calling and read the getters afterwards.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

public class SessionHttpTransport extends AndroidHttpTransport
{
	private static final String LOG_TAG = "AutoRegistrationCAIVS";
	/**
	 * Replaced on every getServiceConnection call; while null, the three getters return 0 or an
	 * empty string.
	 */
	private SessionServiceConnection m_objConnection;
	/**
	 * Extra headers copied onto each new connection after the cookie, in insertion order.
	 */
	private List<BasicHeader> m_lsHeader;
	/**
	 * Empty means no Cookie header is sent.
	 */
	private String m_strSessionID = "";
	/**
	 * Passed to the connection as both connect and read timeout, in milliseconds.
	 */
	private int m_iTimeout = 0;
	
	public SessionHttpTransport(String url)
	{
		super(url);
        m_lsHeader = new ArrayList<BasicHeader>();
	}
	
	public boolean AddHeader(String strName, String strValue)
	{
		return m_lsHeader.add(new BasicHeader(strName, strValue));
	}
	
	public InputStream CallForResponse(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
        // A null action becomes a quoted empty string, so the header value is two double-quote
        // characters.
        if (soapAction == null)
        	soapAction = "\"\"";
        
        byte[] requestData = createRequestData(envelope) ;

        // Also records the connection in m_objConnection for the header getters used after this
        // call.
        ServiceConnection connection = getServiceConnection();
        connection.connect();

        try 
        {
            connection.setRequestProperty("User-Agent", "kSOAP/2.0");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Connection", "close");
            // The connection drops Content-Length, Connection and User-Agent again before sending,
            // so of these only SOAPAction and Content-Type reach the server.
            connection.setRequestProperty("Content-Length", ""+requestData.length);
            connection.setRequestMethod("POST");

            // The body is only buffered here and the request goes out when the input stream is
            // opened, so this write must come first.
            OutputStream os = connection.openOutputStream();
            os.write(requestData, 0, requestData.length);
            os.flush();
            os.close();

            InputStream is;
            try 
            {
                is = connection.openInputStream();
            }
            catch (IOException e) 
            {
            	// When opening the input fails with an IOException, the error stream is used
            	// instead, and the original exception is rethrown only if there is none.
            	Log.e(LOG_TAG, "CallForResponse - Exception " + e.getMessage());
                is = connection.getErrorStream();
                if (is == null) 
                	throw e;
            }

            // Null when the server answered with a status other than 200, since the connection
            // returns null rather than throwing.
            return is;
        }
        finally
        {
        	// disconnect does nothing on SessionServiceConnection, so the returned stream stays
        	// readable after this block.
        	connection.disconnect();
        }
	}
	
	public void ClearHeader()
	{
    	m_lsHeader.clear();
	}
	
	public long GetResponseLength()
	{
        long lResult = 0;
        
        if (m_objConnection != null)
        {
            Header objResult[] = m_objConnection.GetResponseProperty("Content-Length");
            
            // Only the first header value is parsed, after trimming; a non-numeric value throws
            // NumberFormatException to the caller.
            if (objResult.length > 0)
            	lResult = Long.parseLong(objResult[0].getValue().trim());
        }
        
        return lResult;
	}
	
	public String GetSessionID()
	{
		String strResult = "";
        
        if (m_objConnection != null)
        {
            Header header[] = m_objConnection.GetResponseProperty("Set-Cookie");
            
            if (header.length > 0)
            	strResult = header[0].getValue();
        }
        
        return strResult;
	}
	
	public long GetTotalLength()
	{
        long lResult = 0;
        
        if (m_objConnection != null)
        {
            Header objResult[] = m_objConnection.GetResponseProperty("Total-Length");
            
            // Total-Length is a custom header parsed the same way; 0 when absent.
            if (objResult.length > 0)
            	lResult = Long.parseLong(objResult[0].getValue().trim());
        }
        
        return lResult;
	}
	
	public void SetSessionID(String strValue)
	{
		m_strSessionID = strValue;
	}
	
	public void SetTimeout(int iValue)
	{
		m_iTimeout = iValue;
	}
	
	@Override
	protected ServiceConnection getServiceConnection() throws IOException 
	{
		m_objConnection = new SessionServiceConnection(url);
		m_objConnection.SetTimeout(m_iTimeout);
		
	    if (!"".equals(m_strSessionID))
	    	m_objConnection.setRequestProperty("Cookie", m_strSessionID);
	    else
	    	m_objConnection.RemoveRequestProperty("Cookie");

	    // setRequestProperty replaces headers of the same name, so an extra header named Cookie
	    // overrides the session cookie set above.
	    for (int ii=0; ii<m_lsHeader.size(); ii++)
	    	m_objConnection.setRequestProperty(m_lsHeader.get(ii).getName(), m_lsHeader.get(ii).getValue());
	    
		return m_objConnection;
	}
}
