/*
 * Saves a package's index forms as an XML file named after the package and reads them back. On
 * save, loadData turns version and indexForms into a template > properties > form tree. createNode
 * then builds a DOM from that tree, and transformXml writes it to "<pkgName>Tmp.xml" before
 * copying it over "<pkgName>.xml". On load, getElementFromFile parses "<pkgName>.xml" into
 * XmlElements through createXmlElement, and loadDataFromFile rebuilds version and indexForms from
 * them. Both directions share these two fields, and file paths are pkgName plus a suffix, so they
 * resolve against the working directory unless pkgName holds a directory.
 */
package com.huawei.searchability.xml;

import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XmlSettings
 *
 */
public class XmlSettings {
    private static final String TAG = "XmlSettings";

    /**
     * Root element name; loadDataFromFile expects the properties element as the first child of
     * this root.
     */
    private static final String ELEMENT_TEMPLATE_KEY = "template";

    private static final String ELEMENT_PROPERTIES_KEY = "properties";

    private static final String ELEMENT_FORM_KEY = "form";

    private static final String ATTRIBUTE_VERSION_KEY = "version";

    private static final String ATTRIBUTE_FORM_FIELDNAME_KEY = "fieldName";

    private static final String ATTRIBUTE_FORM_STORESTATUS_KEY = "storeStatus";

    private static final String ATTRIBUTE_FORM_INDEXSTATUS_KEY = "indexStatus";

    private static final String ATTRIBUTE_FORM_ISPRIMARY_KEY = "isPrimaryKey";

    private static final String ATTRIBUTE_FORM_INDEXTYPE_KEY = "indexType";

    private static final String TAIL_XML = ".xml";

    private static final String TAIL_TMP_XML = "Tmp.xml";

    /**
     * On a load this becomes -1 when the version attribute is absent or not an integer; it stays
     * unchanged when the file is missing or the root has no attributes.
     */
    private int version;

    /**
     * loadDataFromFile clears and refills this list in place, so a list given to setIndexForms
     * must support clear and add.
     */
    private List<IndexForm> indexForms = new ArrayList<>();

    private String pkgName;

    public XmlSettings(String appPkgName) {
        this.pkgName = appPkgName;
    }

    public void setIndexForms(List<IndexForm> indexForms) {
        this.indexForms = indexForms;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<IndexForm> getIndexForms() {
        return indexForms;
    }

    public String getPkgName() {
        return pkgName;
    }

    /**
     * Save indexform as xml file
     *
     * @throws IOException IO exception
     */
    public void persistSettings() throws IOException {
        // The DOM is written to the temp file first and only then copied over the real file, so a
        // failed transform leaves a previously saved file untouched.
        String saveTempPath = pkgName + TAIL_TMP_XML;
        File saveFile = new File(saveTempPath);
        // With isCreate true, getDocument returns a new empty document and reads nothing from
        // saveFile.
        Optional<Document> documentOptional = getDocument(saveFile, true);
        if (!documentOptional.isPresent()) {
            return;
        }
        Document document = documentOptional.get();
        document.setXmlStandalone(true);
        document.setXmlVersion("1.0");
        XmlElement element = loadData();
        Node root = createNode(document, element);
        // The converted tree becomes the document's single root element.
        document.appendChild(root);
        transformXml(document, saveFile);
    }

    private void transformXml(Document document, File saveFile) throws IOException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();

        try {
            // Do not allow DTD config and external style sheet
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException ex) {
            // Factories that lack these properties throw IllegalArgumentException; the write then
            // goes ahead without them.
            LogUtil.it(TAG, "transformerFactory implementation does not accessExternalDTD");
        }
        try {
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            // Sets four spaces per nesting level in the indented output.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // A transform failure drops the temp file and leaves the saved file as it was.
            transformer.transform(new DOMSource(document), new StreamResult(saveFile));
        } catch (TransformerException e) {
            LogUtil.et(TAG, "transformer failure, %{public}s", e.getMessage());
            Files.deleteIfExists(saveFile.toPath());
            // Rethrown as an IOException so callers see one exception type; only the message is
            // kept.
            throw new IOException(e.getMessage());
        }
        // This must match the temp path built in persistSettings, because the file written above
        // is copied by name here.
        String saveTempPath = pkgName + TAIL_TMP_XML;
        String savePath = pkgName + TAIL_XML;
        try {
            // REPLACE_EXISTING lets each save overwrite the earlier <pkgName>.xml.
            Files.copy(Paths.get(saveTempPath), Paths.get(savePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogUtil.et(TAG, "file copy failure.");
            throw e;
        } finally {
            try {
                // The temp file is removed whether or not the copy succeeded; a failed delete is
                // only logged, so the copy's own result or exception is what the caller sees.
                Files.deleteIfExists(Paths.get(saveTempPath));
            } catch (IOException e) {
                LogUtil.et(TAG, "delete file failure.");
            }
        }
    }

    private Node createNode(Document document, XmlElement element) {
        // Element text values are not written; only names, attributes and child elements reach the
        // DOM.
        Element node = document.createElementNS("", element.getElementName());
        for (XmlAttribute attribute : element.getAttributeList()) {
            node.setAttribute(attribute.getAttributeName(), attribute.getAttributeValue());
        }
        for (XmlElement childElement : element.getChildElements()) {
            // The recursion copies the XmlElement tree depth-first and keeps child order.
            node.appendChild(createNode(document, childElement));
        }
        return node;
    }

    private XmlElement createXmlElement(Node element) {
        // For an element node getNodeValue returns null, so the XmlElement constructor stores an
        // empty value.
        XmlElement xmlElement = new XmlElement(element.getNodeName(), element.getNodeValue());

        if (element.hasAttributes()) {
            NamedNodeMap namedNodeMap = element.getAttributes();
            for (int i = 0; i < namedNodeMap.getLength(); i++) {
                Node node = namedNodeMap.item(i);
                // A NamedNodeMap has no defined order, so attribute order here may differ from the
                // file.
                xmlElement.setAttribute(node.getNodeName(), node.getNodeValue());
            }
        }
        if (element.hasChildNodes()) {
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node childNode = nodeList.item(i);
                // Only element children are kept; text nodes such as the whitespace added by
                // indenting are skipped, so they do not become empty children.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    xmlElement.addChildElement(createXmlElement(childNode));
                }
            }
        }
        return xmlElement;
    }

    /**
     * Get xmlElements from indexforms
     *
     * @return xmlElements
     */
    public XmlElement loadData() {
        // The tree has the shape template(version) > properties > one form per IndexForm, and
        // every attribute is stored as a string.
        XmlElement rootElement = new XmlElement(ELEMENT_TEMPLATE_KEY, "");
        // Version is written as a decimal string; loadDataFromFile parses it back with -1 as
        // fallback.
        rootElement.setAttribute(ATTRIBUTE_VERSION_KEY, version + "");
        XmlElement propertiesElement = new XmlElement(ELEMENT_PROPERTIES_KEY, "");
        // With no forms, an empty properties element is still written, so a later load finds it
        // and yields an empty list.
        if (indexForms != null && !indexForms.isEmpty()) {
            for (IndexForm indexForm : indexForms) {
                XmlElement formElement = new XmlElement(ELEMENT_FORM_KEY, "");
                formElement.setAttribute(ATTRIBUTE_FORM_FIELDNAME_KEY, indexForm.getIndexFieldName());
                formElement.setAttribute(ATTRIBUTE_FORM_INDEXTYPE_KEY, indexForm.getIndexType());
                // Boolean.toString writes "true" or "false", which Boolean.parseBoolean in
                // loadDataFromFile reads back exactly.
                formElement.setAttribute(ATTRIBUTE_FORM_STORESTATUS_KEY, Boolean.toString(indexForm.isStore()));
                formElement.setAttribute(ATTRIBUTE_FORM_INDEXSTATUS_KEY, Boolean.toString(indexForm.isSearch()));
                formElement.setAttribute(ATTRIBUTE_FORM_ISPRIMARY_KEY, Boolean.toString(indexForm.isPrimaryKey()));
                propertiesElement.addChildElement(formElement);
            }
        }
        rootElement.addChildElement(propertiesElement);
        return rootElement;
    }

    /**
     * Get xmlElements from xml file
     *
     * @return xmlElement
     * @throws IOException IO exception
     */
    public Optional<XmlElement> getElementFromFile() throws IOException {
        String savePath = pkgName + TAIL_XML;
        File file = new File(savePath);
        // A missing or unreadable file is reported as empty rather than as an error, and
        // loadDataFromFile then clears indexForms.
        if (!file.exists() || !file.canRead()) {
            return Optional.empty();
        }
        Optional<Document> documentOptional = getDocument(file, false);
        if (!documentOptional.isPresent()) {
            return Optional.empty();
        }
        Document document = documentOptional.get();
        // The root's name is not checked against template; any root element is accepted.
        Element element = document.getDocumentElement();
        XmlElement xmlElement = createXmlElement(element);
        return Optional.ofNullable(xmlElement);
    }

    private Optional<Document> getDocument(File file, boolean isCreate) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document;
        try {
            // With DOCTYPE declarations refused, parse fails on any file that contains one; a
            // factory without this feature only logs and continues.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException exception) {
            LogUtil.it(TAG, "DocumentBuilderFactory setFeature failure disallow-doctype-decl");
        }
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Create mode ignores the file and read mode parses it; malformed XML comes out as an
            // IOException with the parser error attached as suppressed.
            if (isCreate) {
                document = builder.newDocument();
            } else {
                document = builder.parse(file);
            }
        } catch (ParserConfigurationException | SAXException ex) {
            IOException exception = new IOException("parser meta data-config error.");
            exception.addSuppressed(ex);
            throw exception;
        }
        return Optional.ofNullable(document);
    }

    /**
     * load data from file
     *
     * @throws IOException IO exception
     */
    public void loadDataFromFile() throws IOException {
        Optional<XmlElement> rootElement = getElementFromFile();
        // A root with no attributes counts as no data: the forms are cleared and version keeps its
        // current value.
        if (!rootElement.isPresent() || rootElement.get().getAttributeList() == null
                || rootElement.get().getAttributeList().isEmpty()) {
            indexForms.clear();
            return;
        }
        rootElement.ifPresent(xmlElement -> {
            try {
                // A missing version attribute gives "-1" through the default, and a non-numeric
                // value such as "v2" also ends at -1.
                version = Integer.parseInt(xmlElement.getAttribute(ATTRIBUTE_VERSION_KEY, "-1"));
            } catch (NumberFormatException e) {
                version = -1;
                LogUtil.et(TAG, "parse form version error");
            }
            List<XmlElement> propertiesElement = xmlElement.getChildElements();
            // Without a properties child this returns before the clear below, so indexForms keeps
            // its previous contents.
            if (propertiesElement.isEmpty()) {
                return;
            }
            // Only the first child is read as properties, whatever its name; any later children
            // are ignored.
            List<XmlElement> formElementList = propertiesElement.get(0).getChildElements();
            indexForms.clear();
            for (XmlElement formElement : formElementList) {
                // Missing attributes fall back to an empty field name and type and to false for
                // each flag.
                String fieldName = formElement.getAttribute(ATTRIBUTE_FORM_FIELDNAME_KEY,
                        "");
                boolean isPrimaryKey = Boolean.parseBoolean(
                        formElement.getAttribute(ATTRIBUTE_FORM_ISPRIMARY_KEY, "false"));
                String indexType = formElement.getAttribute(ATTRIBUTE_FORM_INDEXTYPE_KEY, "");
                boolean isStored = Boolean.parseBoolean(
                        formElement.getAttribute(ATTRIBUTE_FORM_STORESTATUS_KEY, "false"));
                boolean isSearched = Boolean.parseBoolean(
                        formElement.getAttribute(ATTRIBUTE_FORM_INDEXSTATUS_KEY, "false"));
                // The constructor takes fieldName, isPrimaryKey, indexType, isStored, isSearched,
                // an order that differs from the order loadData writes them in.
                IndexForm indexForm = new IndexForm(fieldName, isPrimaryKey, indexType, isStored, isSearched);
                indexForms.add(indexForm);
            }
        });
    }

    /**
     * Returns true when the file is absent or was deleted, and false only when the delete fails;
     * the temp file is not touched.
     */
    public boolean clearFile() {
        String savePath = pkgName + TAIL_XML;
        File file = new File(savePath);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

}
