/*
 * Serializes an Object array for kSOAP2 as consecutive <string> elements with an empty namespace.
 * Reading is not supported (readInstance returns null), and register adds no mapping to the
 * envelope.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalArray implements Marshal{
    public void register(SoapSerializationEnvelope cm) {
    }    
    public Object readInstance(XmlPullParser parser,String namespace,String name,PropertyInfo expected)
    throws IOException, XmlPullParserException{
        return null;
    } 
    public void writeInstance(XmlSerializer writer,Object obj)  
    throws IOException {    
        // obj must be an Object[]; any other type fails this cast.
        Object[] array = (Object[]) obj;
        for(int i=0;i<array.length;i++){
            // Only elements whose class is exactly String are written; any other type throws after
            // the earlier elements have already been written.
            if(array[i].getClass()==String.class){
                String element = array[i].toString();
                writer.startTag("", "string"); 
                writer.text(element);
                writer.endTag("", "string");           
            }else{
                throw new RuntimeException("Cannot serialize: " +     array[i].getClass().getName());
            }
        }
    }    
}
