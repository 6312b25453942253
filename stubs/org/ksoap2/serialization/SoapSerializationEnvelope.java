// Stand-in for the kSOAP2 SoapSerializationEnvelope, written for this project: writes a SoapObject
// request and reads the reply body into SoapObject / SoapPrimitive trees.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: properties are written in the method's namespace and without xsi:type. */
    public boolean dotNet;

    private final List<Object[]> mappings = new ArrayList<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
        mappings.add(new Object[] {namespace, name, clazz, marshal});
        if (marshal != null) {
            marshal.register(this);
        }
    }

    /** The first child of the response element (e.g. XResult), or null when there is none. */
    public Object getResponse() {
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    @Override
    protected void writeBody(XmlSerializer w) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject so = (SoapObject) bodyOut;
        String ns = so.getNamespace() == null ? "" : so.getNamespace();
        if (dotNet) {
            w.setPrefix("", ns);
        }
        // The method element is written bare, unlike kSOAP2, which by default adds id and c:root
        // attributes to it.
        w.startTag(ns, so.getName());
        writeProperties(w, so);
        w.endTag(ns, so.getName());
    }

    private void writeProperties(XmlSerializer w, SoapObject so) throws IOException {
        String childNs = dotNet && so.getNamespace() != null ? so.getNamespace() : "";
        for (int i = 0; i < so.getPropertyCount(); i++) {
            PropertyInfo p = so.getPropertyInfo(i);
            String ns = p.namespace != null ? p.namespace : childNs;
            w.startTag(ns, p.name);
            writeValue(w, p.value);
            w.endTag(ns, p.name);
        }
    }

    private void writeValue(XmlSerializer w, Object value) throws IOException {
        if (value == null) {
            w.attribute(xsi, "nil", "true");
            return;
        }
        if (value instanceof SoapObject) {
            writeProperties(w, (SoapObject) value);
            return;
        }
        for (Object[] m : mappings) {
            if (m[2] == value.getClass() && m[3] != null) {
                if (!dotNet) {
                    w.attribute(xsi, "type", w.getPrefix((String) m[0], true) + ":" + m[1]);
                }
                ((Marshal) m[3]).writeInstance(w, value);
                return;
            }
        }
        if (!dotNet) {
            String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Boolean ? "boolean" : "string";
            w.attribute(xsi, "type", "d:" + type);
        }
        w.text(value.toString());
    }

    @Override
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        while (p.nextTag() == XmlPullParser.START_TAG) {
            boolean fault = "Fault".equals(p.getName()) && env.equals(p.getNamespace());
            Object o = read(p);
            // A Fault throws here while the reply is being parsed, so the transport call itself
            // fails. kSOAP2 instead keeps the fault in bodyIn and throws it from getResponse().
            if (fault) {
                SoapObject f = o instanceof SoapObject ? (SoapObject) o : new SoapObject(env, "Fault");
                throw new SoapFault(String.valueOf(f.getProperty("faultcode")),
                        String.valueOf(f.getProperty("faultstring")));
            }
            if (bodyIn == null) {
                bodyIn = o;
            }
        }
    }

    /** Reads the element at the parser: with child elements a SoapObject, else a SoapPrimitive. */
    private Object read(XmlPullParser p) throws IOException, XmlPullParserException {
        String ns = p.getNamespace();
        String name = p.getName();
        boolean nil = "true".equals(p.getAttributeValue(xsi, "nil"));
        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(ns, name);
                }
                PropertyInfo info = new PropertyInfo(p.getName(), null);
                info.namespace = p.getNamespace();
                info.value = read(p);
                obj.addProperty(info);
            } else if (t == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (t == XmlPullParser.END_TAG) {
                break;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of reply");
            }
        }
        return obj != null ? obj : nil ? null : new SoapPrimitive(ns, name, text.toString());
    }
}
