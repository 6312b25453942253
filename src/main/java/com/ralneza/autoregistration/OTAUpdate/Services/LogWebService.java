/*
 * Wraps the UploadCavisData SOAP operation: it sends the data as strCavisData through the
 * inherited WebService calls. It returns true only when the call executes and the response status
 * is Success.
 */
package com.ralneza.autoregistration.OTAUpdate.Services;

import com.ralneza.autoregistration.OTAUpdate.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class LogWebService extends WebService
{
    public LogWebService()      { super();     }
    public LogWebService(String strURL)      { super(strURL);     }

    public boolean UploadCavisData(String strCavisData)
    {
        SoapObject Request = GetRequestPackage("UploadCavisData");
        Request.addProperty("strCavisData", strCavisData);
        if (!Execute(Request))      return false;
        if (GetResponseStatus() != Status.Success)     return false;
        return true;
    }
}
