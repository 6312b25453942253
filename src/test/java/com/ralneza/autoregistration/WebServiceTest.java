/*
 * Runs the SOAP client classes against the registration server that HostDevice starts on the
 * loopback address before each test and stops after it. The nested Probe subclass reaches
 * WebService's protected request, execute and status calls, and can replace the parsed reply with
 * a set SoapObject, so statuses the server never sends can still be checked. The tests cover a
 * login followed by an upload in the same session, the mapping of reply statuses, session cookies
 * and added Cookie headers, the streamed file call, and the retry against a server that accepts
 * connections but never answers.
 */
package com.ralneza.autoregistration;

import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;
import com.ralneza.autoregistration.OTAUpdate.Services.LogWebService;
import com.ralneza.autoregistration.OTAUpdate.Services.LoginWebService;
import com.ralneza.autoregistration.OTAUpdate.WebService.ResponseFile;
import com.ralneza.autoregistration.OTAUpdate.WebService.WebService;
import com.ralneza.autoregistration.Util.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: the SOAP client against the stub registration server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private HostDevice device;
    private String base;

    /** Reaches the protected calls of WebService; a set response replaces the server's. */
    static class Probe extends WebService {
        /**
         * When this is non-null, GetResponse returns it in place of the parsed reply, so a test
         * can feed a status the local server never sends.
         */
        SoapObject response;

        /**
         * Arguments are read as name, value pairs: request("M", "a", "1", "b", "2") adds
         * properties a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException when it
         * reaches the last name.
         */
        SoapObject request(String method, String... args) {
            SoapObject request = GetRequestPackage(method);
            for (int i = 0; i < args.length; i += 2) request.addProperty(args[i], args[i + 1]);
            return request;
        }

        Status call(String method, String... args) {
            // The boolean from Execute is dropped here; only the status read afterwards is
            // returned.
            Execute(request(method, args));
            return GetResponseStatus();
        }

        boolean download(ResponseFile file, String method, String... args) {
            return Execute(request(method, args), file);
        }

        @Override
        protected SoapObject GetResponse() {
            return response != null ? response : super.GetResponse();
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new HostDevice();
        device.startServer(true);
        // ConfigManager.getInstance runs with the device's app before RemoteServerURL is read into
        // base, and loginThenUpload expects that URL to be the local server's root.
        ConfigManager.getInstance(device.app);
        base = RemoteFileControl.RemoteServerURL;
    }

    @After
    public void tearDown() {
        device.stopServer();
    }

    /** Job 14: Login, then an upload in that session, recorded with its payload. */
    @Test
    public void loginThenUpload() throws Exception {
        // The base URL must name the started server's port, or the calls below would not reach it.
        assertEquals("http://127.0.0.1:" + device.server.getPort() + "/", base);
        RemoteFileControl control = new RemoteFileControl();
        assertTrue(control.Login());
        assertTrue(control.UploadCavisData("FDBBE1;FPSN123;"));
        // A record line is a 32-hex-digit session id, a tab, a timestamp, a tab, and then the
        // exact payload. The record itself doubles as the failure message.
        assertTrue(device.record(), device.record().matches("[0-9a-f]{32}\t[^\t]+\tFDBBE1;FPSN123;\n"));
    }

    /** Server statuses map to Status; a failed call or a name outside Status gives UnknownFail. */
    @Test
    public void statusMapping() {
        Probe probe = new Probe();
        probe.SetURL(base + "Log.asmx");
        // With no session cookie the upload is refused, while an unknown method draws a SOAP
        // fault, which maps to UnknownFail.
        assertEquals(WebService.Status.WithoutLogin, probe.call("UploadCavisData", "strCavisData", "x"));
        assertEquals(WebService.Status.UnknownFail, probe.call("NoSuchMethod"));
        probe.SetURL(base + "Login.asmx");
        assertEquals(WebService.Status.CheckAccountFail, probe.call("SetAccount",
                "strUserID", HostDevice.USER, "strPassword", "wrong"));

        // From here on, the set response stands in for the server's reply, so SetAccount sent
        // without credentials still yields the status placed in it.
        probe.response = new SoapObject("", "R").addProperty("Status", new SoapPrimitive("", "Status", "NoDataMatch"));
        assertEquals(WebService.Status.NoDataMatch, probe.call("SetAccount"));
        // Bogus is not a Status name, so the mapping falls back to UnknownFail.
        probe.response = new SoapObject("", "R").addProperty("Status", new SoapPrimitive("", "Status", "Bogus"));
        assertEquals(WebService.Status.UnknownFail, probe.call("SetAccount"));
    }

    /** The login cookie is the session; an added Cookie header is sent and replaces it. */
    @Test
    public void sessionCookieAndHeaders() {
        LoginWebService login = new LoginWebService(base + "Login.asmx");
        assertTrue(login.SetAccount(HostDevice.USER, HostDevice.PASSWORD));
        // The container holds the session cookie under the ASP.NET_SessionId name, and that is
        // what the later header and container calls use.
        assertTrue(login.GetCookieContainer(), login.GetCookieContainer().startsWith("ASP.NET_SessionId="));

        LogWebService log = new LogWebService();
        log.SetURL(base + "Log.asmx");
        // No session has been given yet, so the server answers WithoutLogin and the upload returns
        // false.
        assertFalse(log.UploadCavisData("a"));
        log.AddHeader("Cookie", login.GetCookieContainer());
        assertTrue(log.UploadCavisData("b"));
        log.ClearHeader();
        // Here the container holds a valid session, but the added header names an unknown id and
        // is the one the server sees, so the upload fails.
        log.SetCookieContainer(login.GetCookieContainer());
        log.AddHeader("Cookie", "ASP.NET_SessionId=other");
        assertFalse(log.UploadCavisData("c"));
    }

    /** The file call returns the reply stream with its length and takes the session cookie. */
    @Test
    public void fileCall() throws Exception {
        Probe probe = new Probe();
        probe.SetURL(base + "Login.asmx");
        ResponseFile file = new ResponseFile();
        assertTrue(probe.download(file, "SetAccount", "strUserID", HostDevice.USER, "strPassword", HostDevice.PASSWORD));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        file.GetFileStream().transferTo(body);
        // The remaining length equals the bytes actually read, so it counts the whole SOAP
        // envelope.
        assertEquals(body.size(), file.GetRemainLength());
        assertEquals(0, file.GetTotalLength());
        assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains("<Status>Success</Status>"));
        // The file call also captures the server's Set-Cookie session into the probe's cookie
        // container.
        assertTrue(probe.GetCookieContainer().startsWith("ASP.NET_SessionId="));
    }

    /** A silent server: each try ends at the timeout, and the call is tried exactly twice. */
    @Test
    public void timeoutThenOneRetry() throws Exception {
        // The list is synchronized because the accept thread adds sockets while the test thread
        // reads the count.
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket silent = new ServerSocket(0)) {
            // The thread accepts connections and holds them open without reading or replying, so
            // each client try waits out its timeout. Closing silent makes accept throw, which ends
            // the loop.
            Thread accept = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception closed) {
                    // the test is over
                }
            });
            accept.start();
            Probe probe = new Probe();
            probe.SetURL("http://127.0.0.1:" + silent.getLocalPort() + "/Login.asmx");
            probe.SetTimeout(300);
            long start = System.nanoTime();
            assertFalse(probe.download(new ResponseFile(), "SetAccount"));
            // The elapsed time is converted from nanoseconds, so 1,500,000,000 ns gives 1500 ms.
            long millis = (System.nanoTime() - start) / 1000000;
            assertTrue("took " + millis + " ms", millis >= 1500 && millis < 10000);
            // Each try opens one connection, so two held sockets mean exactly two tries.
            assertEquals(2, held.size());
        } finally {
            // The held sockets are closed even when an assertion fails, so no connection outlives
            // the test.
            for (Socket socket : held) socket.close();
        }
    }
}
