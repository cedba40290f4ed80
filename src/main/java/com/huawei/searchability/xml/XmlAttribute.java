/*
 * Holds one XML attribute's name and value, both fixed by the constructor and only read
 * afterwards.
 */
package com.huawei.searchability.xml;

/**
 * XmlAttribute
 *
 */
public class XmlAttribute {
    private final String attributeName;

    private final String attributeValue;

    public XmlAttribute(String name, String value) {
        this.attributeName = name;
        this.attributeValue = value;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
