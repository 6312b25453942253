// Stand-in for the registration server (Login.asmx / Log.asmx SOAP services), written for this
// project: a small local server on 127.0.0.1 that logs one account in and records uploaded data.
package com.ralneza.autoregistration.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RegistrationServer {
    private static final String COOKIE = "ASP.NET_SessionId";

    private final String userId;
    private final String password;
    private final String recordFile;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 picks a free port); start() begins serving. */
    public RegistrationServer(int port, String userId, String password, String recordFile) throws IOException {
        this.userId = userId;
        this.password = password;
        this.recordFile = recordFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, fault("soap:Client", "POST a SOAP request"), null);
                return;
            }
            String name;
            Map<String, String> args = new HashMap<>();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
                Element method = element(env.getElementsByTagNameNS("*", "Body").item(0).getFirstChild());
                name = method.getLocalName();
                for (Element e = element(method.getFirstChild()); e != null; e = element(e.getNextSibling())) {
                    args.put(e.getLocalName(), e.getTextContent());
                }
            } catch (Exception e) {
                send(ex, 500, fault("soap:Client", "Unreadable SOAP request"), null);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/Login.asmx") && name.equals("SetAccount")) {
                if (userId.equals(args.get("strUserID")) && password.equals(args.get("strPassword"))) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(session);
                    send(ex, 200, reply(name, "Success"), COOKIE + "=" + session + "; path=/");
                } else {
                    send(ex, 200, reply(name, "CheckAccountFail"), null);
                }
            } else if (path.endsWith("/Log.asmx") && name.equals("UploadCavisData")) {
                String session = session(ex.getRequestHeaders().getFirst("Cookie"));
                if (session == null) {
                    send(ex, 200, reply(name, "WithoutLogin"), null);
                    return;
                }
                String data = String.valueOf(args.get("strCavisData"));
                String line = session + "\t" + Instant.now() + "\t" + data.replace("\r", "\\r").replace("\n", "\\n");
                synchronized (this) {
                    try (Writer w = new FileWriter(recordFile, StandardCharsets.UTF_8, true)) {
                        w.write(line + "\n");
                    }
                }
                System.out.println(line);
                send(ex, 200, reply(name, "Success"), null);
            } else {
                send(ex, 500, fault("soap:Client", "No method " + name + " at " + path), null);
            }
        }
    }

    /** The known session named by a Cookie header, or null. */
    private String session(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.contains(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The first element at or after n among its siblings, or null. */
    private static Element element(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String reply(String method, String status) {
        return envelope("<" + method + "Response xmlns=\"http://fihtdc.com/\"><" + method + "Result><Status>"
                + status + "</Status><Value /></" + method + "Result></" + method + "Response>");
    }

    private static String fault(String code, String text) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange ex, int code, String xml, String setCookie) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        if (setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Args: port userId password recordFile. Stops on Enter or end of input (or when killed). */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: RegistrationServer port userId password recordFile");
            System.exit(2);
        }
        RegistrationServer s = new RegistrationServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("RegistrationServer listening on http://127.0.0.1:" + s.getPort()
                + "/ (Login.asmx, Log.asmx); Enter stops it");
        int c;
        do {
            c = System.in.read();
        } while (c != -1 && c != '\n');
        System.exit(0);
    }
}
