/*
 * A small in-memory XML tree node holding a name, a text value, named attributes and ordered child
 * nodes. XmlSettings builds these trees from index forms or from a parsed DOM, then turns them
 * back into DOM nodes. The constructor and setAttribute keep some rules: a value is never null,
 * attribute names are non-empty, and the first value set for a name wins. The getters return the
 * live lists, so callers can change the tree directly.
 */
package com.huawei.searchability.xml;

import com.huawei.searchability.searchengine.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * XmlElement
 *
 */
public class XmlElement {
    private static final int DEFAULT_CAPACITY = 10;

    private String elementName;

    private String elementValue;

    /**
     * Names in this list are unique and non-empty only when entries come through setAttribute;
     * adding to the list returned by getAttributeList skips that check.
     */
    private List<XmlAttribute> attributeList = new ArrayList<>(DEFAULT_CAPACITY);

    private List<XmlElement> childElements = new ArrayList<>(DEFAULT_CAPACITY);

    public XmlElement(String name, String value) {
        this.elementName = name;
        // A null or empty value is stored as an empty string, so the value can be null only after
        // setElementValue(null).
        if (TextUtils.isEmpty(value)) {
            this.elementValue = "";
        } else {
            this.elementValue = value;
        }
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementValue() {
        return elementValue;
    }

    public void setElementValue(String elementValue) {
        this.elementValue = elementValue;
    }

    public List<XmlAttribute> getAttributeList() {
        return attributeList;
    }

    /**
     * set property
     *
     * @param attrName  attribute name
     * @param attrValue attribute value
     */
    public void setAttribute(String attrName, String attrValue) {
        // Null or empty names are dropped without any error.
        if (TextUtils.isEmpty(attrName)) {
            return;
        }
        // The scan is linear, and an existing name keeps its first value: calling
        // setAttribute("version", "2") after setAttribute("version", "1") leaves "1".
        for (XmlAttribute attribute : attributeList) {
            if (attribute.getAttributeName().equals(attrName)) {
                return;
            }
        }
        XmlAttribute attribute = new XmlAttribute(attrName, attrValue);
        attributeList.add(attribute);
    }

    /**
     * Get the value of a attribute.
     *
     * @param attrName     attribute name
     * @param defaultValue default value
     * @return attribute's value
     */
    public String getAttribute(String attrName, String defaultValue) {
        // Returns the value of the first attribute whose name equals attrName; a null attrName
        // matches no name and yields defaultValue.
        for (XmlAttribute attribute : attributeList) {
            if (attribute.getAttributeName().equals(attrName)) {
                try {
                    return attribute.getAttributeValue();
                } catch (ClassCastException ex) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public List<XmlElement> getChildElements() {
        return childElements;
    }

    /**
     * Children keep insertion order, and createNode in XmlSettings writes them in that order.
     */
    public void addChildElement(XmlElement childElement) {
        this.childElements.add(childElement);
    }
}
