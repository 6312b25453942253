/*
 * Adapts ksoap2's connection interface to an HttpClient POST. Headers from setRequestProperty
 * collect on one HttpPost, and the body written to the stream from openOutputStream is held in
 * memory. openInputStream then sends everything in one execute call and keeps the HttpResponse for
 * GetResponseProperty. Because connect and disconnect do nothing, the required order is: set
 * headers, open and write the output stream, open the input stream, then read response headers.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import android.util.Log;

import com.ralneza.autoregistration.Util.ConfigManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.ksoap2.transport.AndroidServiceConnection;

public class SessionServiceConnection extends AndroidServiceConnection
{
	private static final String LOG_TAG = ConfigManager.CAIVS_TAG + SessionServiceConnection.class.getSimpleName();
	
	/**
	 * Holds the whole request body; created by openOutputStream and needed by openInputStream.
	 */
	private ByteArrayOutputStream m_bufferStream;
	/**
	 * Null until openInputStream has executed the request.
	 */
	private HttpResponse m_httpResponse;
	private HttpParams m_httpParams = null;
	private HttpPost m_postMethod;
	private SchemeRegistry m_objRegistry = null;
	
	public SessionServiceConnection(String url) throws IOException 
	{
		super(url);
		m_postMethod = new HttpPost(url);
		
		// These process-wide properties set the address cache lifetimes for successful and failed
		// lookups to zero, affecting every connection in the process.
		System.setProperty("networkaddress.cache.ttl", "0");
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		
		m_objRegistry = new SchemeRegistry();
		
		// Only one scheme is registered: a URL containing "https" gets the SSL factory on port
		// 443, any other gets the plain factory on port 80, so the client can reach only that
		// scheme.
		if (url.contains("https"))
			m_objRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		else
			m_objRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		// HTTP 1.1 and a UTF-8 content charset apply to every request from this connection;
		// SetTimeout adds the timeouts later.
		m_httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(m_httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(m_httpParams, "UTF-8");    
	}

	/**
	 * Nothing to open, since the request is made in openInputStream.
	 */
	@Override
	public void connect() throws IOException 
	{
	}
	
	public Header[] GetResponseProperty(String strName)
	{
		// Needs a completed request; returns an empty array when the header is absent.
		return m_httpResponse.getHeaders(strName);
	}

	public void RemoveRequestProperty(String strName)
	{
		m_postMethod.removeHeaders(strName);
	}
	
	public void SetTimeout(int iValue)
	{
        // One value in milliseconds bounds both connecting and waiting for data; for example 15000
        // allows 15 seconds for each, and 0 means no limit in HttpClient.
        HttpConnectionParams.setConnectionTimeout(m_httpParams, iValue);
        HttpConnectionParams.setSoTimeout(m_httpParams, iValue);
	}
	
	/**
	 * Left empty so the stream returned by openInputStream stays usable after the transport's
	 * finally block calls this.
	 */
	@Override
	public void disconnect() 
	{
	}

	@Override
	public InputStream openInputStream() throws IOException 
	{
        // Must follow openOutputStream, which created the buffer the body was written to.
        ByteArrayEntity entity = new ByteArrayEntity(m_bufferStream.toByteArray());
        m_postMethod.setEntity(entity);
        // The transport sets these headers but they are dropped here; HttpClient adds its own
        // Content-Length from the entity and refuses a request that already carries one.
        m_postMethod.removeHeaders("Content-Length");
        m_postMethod.removeHeaders("Connection");
        m_postMethod.removeHeaders("User-Agent");
        
        try
        {
        	// A new client and connection manager are built for each attempt from the
        	// constructor's registry and parameters.
        	HttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(m_httpParams, m_objRegistry), m_httpParams);
        
            m_httpResponse = client.execute(m_postMethod);
        }
        catch (Exception e) 
        {
        	// Any failure of the first attempt leads to one retry after a one-second pause; an
        	// exception from the retry goes to the caller.
        	Log.e(LOG_TAG, "openInputStream - fail " + e.getMessage());
        	
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                // An interrupted wait ends the call instead of retrying; the thread stays interrupted.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(ex.getMessage());
            }
            
        	HttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(m_httpParams, m_objRegistry), m_httpParams);
        
            m_httpResponse = client.execute(m_postMethod);
        }            

		int iStatusCode = m_httpResponse.getStatusLine().getStatusCode();
		
		// Any status but 200 yields null instead of an exception, while the response is still kept
		// for header lookups.
		if (iStatusCode != HttpStatus.SC_OK)
		{
			Log.i(LOG_TAG, "openInputStream - StatusCode: " + String.valueOf(iStatusCode));
			return null;
		}

		InputStream inputStream = m_httpResponse.getEntity().getContent();
        
		return inputStream;
	}

	@Override
	public OutputStream openOutputStream() throws IOException 
	{
		//the request body is buffered here and sent in openInputStream()
		m_bufferStream = new ByteArrayOutputStream(); 
		return m_bufferStream;
	}

	@Override
	public void setRequestProperty(String strName, String strValue) 
	{
		// setHeader replaces any header of the same name, so the last value set wins.
		m_postMethod.setHeader(strName, strValue);
	}
}
