// Stand-in for the kSOAP2 AndroidHttpTransport, written for this project: posts a SOAP envelope
// and parses the reply into it.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Unlike kSOAP2's AndroidHttpTransport, this class has no Transport superclass, so it has no debug
 * flag, requestDump or responseDump.
 */
public class AndroidHttpTransport {
    protected String url;

    public AndroidHttpTransport(String url) {
        this.url = url;
    }

    /** Sends the envelope's request and fills its reply; a SOAP Fault throws SoapFault. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] requestData = createRequestData(envelope);
        ServiceConnection connection = getServiceConnection();
        connection.setRequestProperty("User-Agent", "kSOAP/2.0");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("Content-Length", String.valueOf(requestData.length));
        connection.setRequestMethod("POST");
        connection.connect();
        try {
            OutputStream os = connection.openOutputStream();
            os.write(requestData);
            os.close();
            InputStream is;
            try {
                is = connection.openInputStream();
            } catch (IOException e) {
                is = connection.getErrorStream();
                if (is == null) {
                    throw e;
                }
            }
            if (is == null) {
                throw new IOException("No SOAP reply from " + url);
            }
            try {
                parseResponse(envelope, is);
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            XmlSerializer w = factory().newSerializer();
            w.setOutput(bos, "UTF-8");
            envelope.write(w);
            w.flush();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is)
            throws IOException, XmlPullParserException {
        XmlPullParser p = factory().newPullParser();
        p.setInput(is, null);
        envelope.parse(p);
    }

    protected ServiceConnection getServiceConnection() throws IOException {
        return new AndroidServiceConnection(url);
    }

    private static XmlPullParserFactory factory() throws XmlPullParserException {
        XmlPullParserFactory f = XmlPullParserFactory.newInstance();
        f.setNamespaceAware(true);
        return f;
    }
}
