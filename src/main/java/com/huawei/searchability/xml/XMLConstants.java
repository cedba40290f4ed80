package com.huawei.searchability.xml;

/**
 * XMLConstants
 *
 */
public class XMLConstants {
    /**
     * External DTD property name
     */
    public static final String ACCESS_EXTERNAL_DTD = "http://javax.xml.XMLConstants/property/accessExternalDTD";

    /**
     * External style sheet property name
     */
    public static final String ACCESS_EXTERNAL_STYLESHEET = "http://javax.xml.XMLConstants/property/accessExternalStylesheet";

    /**
     * Private so this holder of constant names is never instantiated.
     */
    private XMLConstants() {
    }
}
