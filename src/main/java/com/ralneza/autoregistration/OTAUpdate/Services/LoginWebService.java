/*
 * Wraps the SetAccount SOAP operation, sending the user ID and password as named properties. It
 * reports success only when execution succeeds and the response status equals Success.
 * RemoteFileControl then reads the session cookie this service holds.
 */
package com.ralneza.autoregistration.OTAUpdate.Services;

import com.ralneza.autoregistration.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class LoginWebService extends WebService
{
    public LoginWebService()      { super();     }
    public LoginWebService(String strURL)      { super(strURL);     }

    public boolean SetAccount(String strUserID, String strPassword)
    {
        SoapObject Request = GetRequestPackage("SetAccount");
        Request.addProperty("strUserID", strUserID);
        Request.addProperty("strPassword", strPassword);
        if (!Execute(Request))      return false;
        if (GetResponseStatus() != Status.Success)     return false;
        return true;
    }
}
