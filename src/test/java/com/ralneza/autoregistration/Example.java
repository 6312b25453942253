package com.ralneza.autoregistration;

import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.OTAUpdate.WebService.DeviceInfo;
import com.ralneza.autoregistration.OTAUpdate.WebService.ResponseFile;
import com.ralneza.autoregistration.OTAUpdate.WebService.WebService;
import com.ralneza.autoregistration.Util.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * An example of the two OTAUpdate/WebService surfaces the app itself never calls, on the host
 * (Robolectric) against the stub registration server: DeviceInfo.GetInstance and its getters,
 * then a login through WebService.Execute(SoapObject, ResponseFile), whose reply comes back as a
 * stream with its lengths, in the session of the stored cookie. Not a test; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A service subclass, as LoginWebService is one, whose SetAccount hands the reply over as a file. */
    static class LoginFileService extends WebService {
        LoginFileService(String url) {
            super(url);
        }

        boolean SetAccount(String user, String password, ResponseFile reply) {
            SoapObject request = GetRequestPackage("SetAccount");
            request.addProperty("strUserID", user);
            request.addProperty("strPassword", password);
            return Execute(request, reply);
        }
    }

    @Test
    public void example() throws Exception {
        HostDevice device = new HostDevice();
        device.startServer(true);
        try {
            DeviceInfo info = DeviceInfo.GetInstance(device.app);
            System.out.println("=== serial number: " + info.GetSerialNumber());
            System.out.println("=== version: '" + info.GetVersion() + "', sub-version: '" + info.GetSubVersion()
                    + "', SKU: '" + info.GetSKUID() + "'");
            System.out.println("=== user agent: " + info.GetUserAgent());

            ConfigManager.getInstance(device.app);
            LoginFileService login = new LoginFileService(RemoteFileControl.RemoteServerURL + "Login.asmx");
            ResponseFile reply = new ResponseFile();
            System.out.println("=== SetAccount on " + login.GetURL() + ": "
                    + login.SetAccount(HostDevice.USER, HostDevice.PASSWORD, reply));
            System.out.println("=== reply length: " + reply.GetRemainLength() + " (total " + reply.GetTotalLength() + ")");
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(reply.GetFileStream(), StandardCharsets.UTF_8))) {
                System.out.println("=== reply first line: " + lines.readLine());
            }
            System.out.println("=== session cookie: " + login.GetCookieContainer());
        } finally {
            device.stopServer();
        }
    }
}
