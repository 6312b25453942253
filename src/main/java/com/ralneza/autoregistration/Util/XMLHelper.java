/*
 * Reads flat configuration values from XML: for a given element name, it collects each child
 * element's name and text into a map. The file under /system/etc is parsed when present; otherwise
 * the compiled XML resource given to the constructor is used. The constructor stores the context,
 * resource id and default file in static fields shared by every instance and by the static
 * methods, so one instance must be created before any lookup that can fall back to the resource.
 * getMCCList builds on getValues to fill a reject list in GetInfo, with a built-in default.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLHelper {
    public static String XML_PATH = "/system/etc/AutoRegConfig.xml";
    public static String BRAND_CONFIG_PATH = "/system/etc/BrandConfig.xml";
    /**
     * Comma-separated default used only when no config map can be read.
     */
    public static String DEFAULT_BLACK_LIST = "232,206,284,219,280,230,238,248,244,208,262,202,216,274,510,272,222,247,295,228,246,270,278,204,242,260,268,226,231,293,655,214,240,228,234,235,520";

    public static String BRAND_CONFIG_MCC_KEY = "MCCLIST";

    public static String TAG = ConfigManager.CAIVS_TAG + XMLHelper.class.getSimpleName();
    /**
     * Static state set by each constructor call; the last construction wins for all callers.
     */
    private static int mXmlResId;
    private static Context mContext;
    private static File mXmlFile;

    /**
     * Must run before getValues is called with an empty path or falls back to the resource, since
     * both read these statics.
     */
    public XMLHelper(Context context, int id) {
        XMLHelper.mXmlResId = id;
        XMLHelper.mContext = context;
        XMLHelper.mXmlFile = new File(XML_PATH);
    }

    /**
     * Uses the system config file, or the resource when that file is missing.
     */
    public static HashMap<String,String> getValues(String start_tag){
        return getValues(start_tag,XML_PATH);
    }

    /**
     * Returns null when start_tag never appears or parsing fails before reaching it. Parse errors
     * are printed and swallowed, so a map filled up to the error can also come back.
     */
    public static HashMap<String,String> getValues(String start_tag, String path) {
        HashMap<String,String> node_values = null;
        File xmlFile = null;

        // An empty path means the file set by the constructor, so the constructor must have run.
        if (path.isEmpty()) xmlFile = mXmlFile;
        else xmlFile = new File(path);

        XmlPullParser parser = null;
        FileInputStream xmlFileInputStream = null;
        try {
            if( xmlFile.exists() ) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                xmlFileInputStream = new FileInputStream( xmlFile ) ;
                InputStreamReader xmlInStream = new InputStreamReader(xmlFileInputStream) ;

                parser.setInput(xmlInStream);
            }else {
                // Resource fallback; needs mContext and mXmlResId from the constructor.
                parser= mContext.getResources().getXml(mXmlResId);
            }

            String curr_tag = null;
            String curr_value = null;
            boolean nest_child = false;
            int event_type = parser.getEventType();
            System.out.println( event_type );
            while( event_type != XmlPullParser.END_DOCUMENT ){
                curr_tag = parser.getName();
                switch( event_type ){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Each occurrence of start_tag starts a fresh map, so the last occurrence
                        // wins.
                        if ( curr_tag.equals(start_tag) ) {
                            nest_child = true;
                            node_values = new HashMap<String,String>();
                        }else if ( nest_child ){
                            // nextText leaves the parser on the child's end tag and throws if the
                            // child has nested elements; a repeated child name overwrites the
                            // earlier value.
                            curr_value = parser.nextText();
                            node_values.put( curr_tag, curr_value );
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Children after the closing start_tag are ignored.
                        if ( curr_tag.equals(start_tag) )
                            nest_child = false;
                        break;
                }
                event_type = parser.next();
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // closed on every path, a parse error included
            try {
                if (xmlFileInputStream != null)
                    xmlFileInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (parser instanceof XmlResourceParser)
                ((XmlResourceParser) parser).close();
        }
        return (node_values);
    }

    /**
     * Returns the REJECTMCCLIST value from the brand config file if it exists, else from the main
     * config under a fixed tag; a found map without that key yields null.
     */
    public static String getMCCList() {
        String bList = "";
        HashMap<String, String> HM = new HashMap<String, String>();

        if (new File(BRAND_CONFIG_PATH).exists()) {
            HM = getValues(BRAND_CONFIG_MCC_KEY, BRAND_CONFIG_PATH);
            Log.d(TAG, "getMCCList: from:" + BRAND_CONFIG_PATH);
        } else {
            HM = getValues("NOKIA");
            Log.d(TAG, "getMCCList: from:" + XMLHelper.XML_PATH);
        }

        // A found map also stores its value, even null, in GetInfo's reject list field.
        if (HM != null) {
            bList = HM.get("REJECTMCCLIST");
            GetInfo.NOKIA_REJ_MCC = bList;
            Log.d(TAG, "BList: " + bList);
        } else {
            bList = "";
            GetInfo.NOKIA_REJ_MCC = DEFAULT_BLACK_LIST;
            Log.d(TAG, "Can't read BList, read default value : " + GetInfo.NOKIA_REJ_MCC);
        }

        return bList;
    }

    /**
     * True if the system file exists; otherwise true only if the resource opens.
     */
    public boolean isXmlExist() {
        if (mXmlFile.exists()) {
            Log.i(TAG, "(" + XML_PATH + ") is existed.");
            return true;
        } else {
            Log.i(TAG, "mXmlResId is existed.");
            XmlResourceParser parser = mContext.getResources().getXml(mXmlResId);
            if (parser == null) {
                return false;
            }
            parser.close();
            return true;
        }
    }
}
