/*
 * Supplies shared XML tools: two lookup tables that pair each WBXML prefix with its namespace,
 * plus factory methods for a kXML pull parser and a serializer. Each call to a factory method
 * returns a new instance, so there is no shared state between callers.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The two tables are parallel: both have ten entries, and index i in one matches index i in the
 * other, so index 2 pairs "email" with "Email:". Adding or reordering an entry in one table needs
 * the same change in the other.
 */
public abstract class XmlHelper {

    // Prefixes used in wbxml
    public final static String[] PREFIX_TABLE = new String[] {
        "air_sync",           //0
        "contacts",           //1
        "email",              //2
        "cal",                //3
        "tasks",              //4
        "contacts2",          //5
        "search",             //6
        "gal",                //7
        "air_sync_base",      //8
        "document_library",   //9
    };

    // Namespaces used in wbxml
    public final static String[] NAMESPACE_TABLE = new String[] {
        "AirSync:",           //0
        "Contacts:",          //1
        "Email:",             //2
        "Calendar:",          //3
        "Tasks:",             //4
        "Contacts2:",         //5
        "Search:",            //6
        "Gal:",               //7
        "AirSyncBase:",       //8
        "DocumentLibrary:",   //9
    };

    /**
     * Creates an XML parser.
     * @param enableMapping true to turn on namespace processing in the parser.
     */
    static public KXmlParser createParser(boolean enableMapping) {
        KXmlParser parser = new KXmlParser();
        try {
            // If setting the feature fails, the exception is swallowed and the parser is still
            // returned, with namespace processing left as it was.
            parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, enableMapping);
        } catch (XmlPullParserException e) {
            // ignore
        }
        return parser;
    }

    static public KXmlSerializer createSerializer(boolean identOn) {
        KXmlSerializer serializer = new KXmlSerializer();
        // Turns indentation on or off through the standard XmlPull feature name; unlike
        // createParser, this method catches no exception.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", identOn);
        return serializer;
    }

}
