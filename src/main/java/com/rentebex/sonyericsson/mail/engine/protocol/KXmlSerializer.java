package com.rentebex.sonyericsson.mail.engine.protocol;

/**
 * The XML text serializer of XmlHelper: kXML's serializer, which supports the indent-output
 * feature.
 */
public class KXmlSerializer extends org.kxml2.io.KXmlSerializer {
}
