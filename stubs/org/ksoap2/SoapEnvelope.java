// Stand-in for the kSOAP2 SoapEnvelope, written for this project: SOAP envelope framing only.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    /** SOAP 1.1, the only version this stand-in speaks. */
    public static final int VER11 = 110;

    public final int version;
    public String env = "http://schemas.xmlsoap.org/soap/envelope/";
    public String enc = "http://schemas.xmlsoap.org/soap/encoding/";
    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer w) throws IOException {
        w.startDocument("utf-8", null);
        w.setPrefix("i", xsi);
        w.setPrefix("d", xsd);
        w.setPrefix("c", enc);
        w.setPrefix("v", env);
        w.startTag(env, "Envelope");
        w.startTag(env, "Header").endTag(env, "Header");
        w.startTag(env, "Body");
        writeBody(w);
        w.endTag(env, "Body");
        w.endTag(env, "Envelope");
        w.endDocument();
    }

    /** Reads a whole reply; the parser must be namespace aware. A SOAP Fault throws SoapFault. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, null, "Envelope");
        if (p.nextTag() == XmlPullParser.START_TAG && "Header".equals(p.getName())) {
            // Header children are skipped here, whereas kSOAP2 keeps them in headerIn.
            skip(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, null, "Body");
        bodyIn = null;
        parseBody(p);
        p.require(XmlPullParser.END_TAG, null, "Body");
        p.nextTag();
        p.require(XmlPullParser.END_TAG, null, "Envelope");
    }

    protected void writeBody(XmlSerializer w) throws IOException {
    }

    /** Called on the Body start tag; must leave the parser on the Body end tag. */
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        // In this stub the base class skips the body and leaves bodyIn null, unlike kSOAP2, which
        // parses the body into a kdom Node.
        skip(p);
    }

    protected static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                depth++;
            } else if (t == XmlPullParser.END_TAG) {
                depth--;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of reply");
            }
        }
    }
}
