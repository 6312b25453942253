/*
 * Client for a SOAP reporting server. Login points the login and log services at endpoints under
 * RemoteServerURL and signs in with a fixed account. It then copies the session cookie from the
 * login service to the log service. UploadCavisData relies on the URL and cookie that a successful
 * Login has set on the log service.
 */
package com.ralneza.autoregistration.OTAUpdate.Remote;

import android.content.Context;
import android.util.Log;

import com.ralneza.autoregistration.OTAUpdate.Services.LogWebService;
import com.ralneza.autoregistration.OTAUpdate.Services.LoginWebService;

public class RemoteFileControl
{
    /**
     * Static, so every instance shares it, and Login adds a trailing slash to it in place the
     * first time it runs.
     */
    public static String RemoteServerURL = "https://reports.example";
    private static String TAG = "AutoRegistrationCAIVS";

    protected	boolean		m_blOnlyEnabledMenu	= true;

    protected	Context m_context;
    protected	int		m_iLastErrorMessage;
    protected	String	m_strID;
    protected	long	m_lOffset;
    protected	String	m_strServerType;

    private	LoginWebService	m_serviceLogin	= new LoginWebService();
    private LogWebService m_serviceLog;

    private	String	m_strCookieContainer;

    public RemoteFileControl()
    {
        m_serviceLog = new LogWebService();

        m_strCookieContainer = "";
    }

    public boolean Login()
    {
        Log.i(TAG, "Login RemoteServerURL = "+ RemoteServerURL);
        if (!RemoteServerURL.endsWith("/"))    RemoteServerURL += "/";
        m_serviceLogin.SetURL(RemoteServerURL + "Login.asmx");
        m_serviceLog.SetURL(RemoteServerURL + "Log.asmx");

        // The cookie is cleared before signing in so an earlier session is not sent with the new
        // login.
        m_strCookieContainer = "";
        m_serviceLogin.SetCookieContainer(m_strCookieContainer);
        // On failure the log service keeps its new URL but still holds whatever cookie it had
        // before.
        if (!m_serviceLogin.SetAccount("YOUR_USER_ID", "YOUR_PASSWORD")) return false;
        m_strCookieContainer = m_serviceLogin.GetCookieContainer();
        m_serviceLog.SetCookieContainer(m_strCookieContainer);

        return true;
    }

    public boolean UploadCavisData(String strCavisData)
    {
        return m_serviceLog.UploadCavisData(strCavisData);
    }
}
