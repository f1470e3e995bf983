package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility-Methoden zur Handhabung von XML-Dokumenten und Nodes
 */
public final class XmlUtils {
	private static final Log LOGGER = LogFactory
			.getLog(XmlUtils.class);
	
	private XmlUtils() {
	}
	
	
	/**
	 * Schreibt ein Dokument in eine Datei.
	 * 
	 * @param doc
	 *            Dokument
	 * @param filename
	 *            Dateiname
	 * @throws BMUException
	 */
	public static void writeToFile(Document doc, String filename) throws BMUException {
		// Without an encoding, the transformer's default is used.
		writeToFile(doc, filename, null);
	}

	/**
	 * Schreibt ein Dokument in eine Datei.
	 * 
	 * @param doc
	 *            Dokument
	 * @param filename
	 *            Dateiname
	 * @param encoding
	 *            encoding
	 * @throws BMUException
	 */
	public static void writeToFile(Document doc, String filename,
			String encoding) throws BMUException {
		File f = new File(filename);
		
		// Any failure, such as a missing directory, surfaces as BMUException naming the absolute
		// path.
		try (FileOutputStream fos = new FileOutputStream(f)) {
			writeToStream(doc, fos, encoding);
		} catch (Exception ex) {
			LOGGER.error("error writing to file: " + f.getAbsolutePath(), ex);
			throw new BMUException("error writing to file: "	+ f.getAbsolutePath(), ex);
		}
	}

	/**
	 * Schreibt ein Dokument in einen Stream.
	 * 
	 * @param doc
	 *            Dokument
	 * @param outStream
	 *            OutputStream
	 * @throws BMUException
	 */
	public static void writeToStream(Document doc, OutputStream outStream, String encoding) throws BMUException {
		// With an encoding, the same name goes into the XML declaration and into the writer, so
		// declared and actual encoding agree. An unknown name fails inside the try and becomes
		// BMUException. Without one, bytes go straight to the stream. The stream is left open.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			DOMSource source = new DOMSource(doc);
			// A transformer without a stylesheet copies the tree unchanged.
			Transformer transformer = tFactory.newTransformer();
			StreamResult result = null;
			if (encoding != null) {
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				result	= new StreamResult(new OutputStreamWriter(outStream, encoding)); 	
			} else {
				result = new StreamResult(outStream);
			}
			transformer.transform(source, result);
		} catch (Exception ex) {
			LOGGER.error("error writing to stream", ex);
			throw new BMUException("error writing to stream", ex);
		}
	}

	/**
	 * Serialisiert das Dokument und liefert ein byte-Array zurück.
	 * 
	 * @param doc
	 *            Dokument
	 * @return byte-Array
	 * @throws BMUException
	 */
	public static byte[] serialize(Document doc) throws BMUException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Always UTF-8, matching the declaration writeToStream writes.
		writeToStream(doc, bos, "UTF-8");
		return bos.toByteArray();
	}
	
	/**
	 * Lesen des Dokuments aus einer Datei und aufbau des Document-Baums
     * @param filename Dateiname der Datei, die gelesen werden soll
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	public static Document readFromFile(String filename) throws BMUException {
		return readFromFile(filename, null);
	}
	
	/**
	 * Ermitteln der Resource als Document
	 * 
	 * @param name Resource-Name
	 * @return Document
	 * @throws BMUException
	 */
	public static Document readFromResource(String name, String encoding) throws BMUException {
		// encoding is ignored, and the parser takes it from the document itself. Names without a
		// leading slash resolve relative to this class's package.
		Document doc = null;
		InputStream is = XmlUtils.class.getResourceAsStream(name);
		// A missing resource throws instead of returning null.
		if (is == null) {
			LOGGER.error("error loading resource: " + name);
			throw new BMUException("error loading resource: " + name);
		} else {
			doc = readFromStream(is);
		}
		return doc;
	}

	/**
	 * Lesen des Dokuments aus einer Datei und aufbau des Document-Baums
	 * 
	 * @param filename
	 *            Dateiname der Datei, die gelesen werden soll
	 * @param encoding
	 *            encoding
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	public static Document readFromFile(String filename, String encoding)
			throws BMUException {
		Document doc = null;
		File f = new File(filename);
		// A missing file is reported before any parsing starts.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				// ignore encoding
				doc = readFromStream(in);
			} catch (Exception ex) {
				LOGGER.error("error reading Document from file: "
						+ f.getAbsolutePath());
				throw new BMUException("error reading Document from file: "
						+ f.getAbsolutePath(), ex);
			}
		} else {
			LOGGER.error("File not found: " + f.getAbsolutePath());
			throw new BMUException("File not found: " + f.getAbsolutePath());
		}

		return doc;
	}
	
	/**
	 * Lesen des Dokuments aus einem Stream und Aufbau des Document-Baums.
	 * @deprecated encoding wird ignoriert, stattdessen readFromStream(InputStream) verwenden
	 * @param in InputStream, aus dem das Document gelesen wird
	 * @param encoding encoding
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	@Deprecated
	public static Document readFromStream(InputStream in, String encoding) throws BMUException {
		return readFromStream(in);
	}
	
	/**
	 * Lesen des Dokuments aus einem Stream und Aufbau des Document-Baums.
	 * @param in InputStream, aus dem das Document gelesen wird
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	public static Document readFromStream(InputStream in) throws BMUException {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Namespace awareness is what getChildElement relies on for documents read here. The
			// stream is not closed.
			dbf.setNamespaceAware(true);
			// keine externen Entities auflösen
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reaching here means both entity features were accepted. A parser that rejects one
			// throws, and the call ends in BMUException instead of parsing.
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(in);
			doc = db.parse(is);
		} catch (Exception ex) {
			LOGGER.error("error reading Document from stream", ex);
			throw new BMUException("error reading Document from stream", ex);
		}
		return doc;
	}

	/**
	 * Lesen des Dokuments aus einer Source und Aufbau des Document-Baums.
	 * @param in InputSource, aus dem das Document gelesen wird
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	public static Document readFromSource(InputSource in) throws BMUException {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Same parser settings as readFromStream, for callers that already hold an
			// InputSource.
			dbf.setNamespaceAware(true);
			// keine externen Entities auflösen
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(in);
		} catch (Exception ex) {
			LOGGER.error("error reading Document from source", ex);
			throw new BMUException("error reading Document from source", ex);
		}
		return doc;
	}	

	/**
	 * Erzeugt ein neues Dokument.
	 * @param nsAware true: Dokument ist namespace-aware
	 * @return document Dokument Ergebnis des Lesevorgangs
	 * @throws BMUException
	 */
	public static Document newDocument(boolean nsAware) throws BMUException {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// No entity features are set, since nothing is parsed.
			dbf.setNamespaceAware(nsAware);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (Exception ex) {
			LOGGER.error("error creating Document", ex);
			throw new BMUException("error creating Document", ex);
		}
		return doc;
	}
	
	/**
	 * Zeigt den kurzen Pfad eines Knotens und seiner Vorgänger bis zur Ebene 2 
	 * @param node Knoten
	 * @return Pfad Pfad des Knotens
	 * @throws BMUException
	 */
	public static String getNodePathShort(Node node) throws BMUException {
		// Keeps at most the node and its parent. For example, element c under b under a gives
		// "../b/c", and null gives "..".
		String path = "";
		int depth = 2;
		while (node != null && depth > 0) {
			depth--;
			path = "/"+node.getNodeName()+path;
			node = node.getParentNode();
		}
		path = ".."+path;
		return path;
	}

	/**
	 * Ermittelt das erste Kind-Element.
	 * 
	 * @param parent
	 *            Eltern-Element
	 * @return erstes Kind-Element 
	 * 			
	 */
	public static Element getFirstChildElement(Element parent) {
		Element retVal = null;
		// Text, comment and processing-instruction nodes are skipped. Returns null when there is
		// no element child.
		Node childNode = parent.getFirstChild();
		while (childNode != null && !(childNode instanceof Element)) {
			childNode = childNode.getNextSibling();
		}
		if (childNode instanceof Element) {
			retVal = (Element) childNode;
		}
		return retVal;
	}
	
	/** 
	 * Ermittelt das erste Nachfahren-Element mit dem benannten Namen.
	 * 
	 * @param parent Eltern-Element
	 * @param namespace namespace des Kind-Elements
	 * @param localName lokaler Name des Kind-Elements
	 * @return gesuchtes Kind-Element
	 */
	public static Element getChildElement(Element parent, String namespace, String localName)
    {
		// Searches all descendants in document order, not only direct children, so a nested match
		// can come before a later direct child. Returns null if none.
		NodeList namedElements = parent.getElementsByTagNameNS(namespace, localName);
        if (namedElements.getLength() < 1)
            return null;
        else
            return (Element)namedElements.item(0);
    }
	
	/**
	 * Ermittelt den Attributwert zum Attribut mit dem übergebenen Namen.
	 * 
	 * @param elem
	 *            Element, für das der Attributwert zum angegebenen Attributnamen
	 *            ermittelt werden soll
	 * @param name
	 *            Attributname
	 * @return Attributwert
	 */
	public static String getAttributeValue(Element elem, String name) {
		// Finds only an attribute without a namespace, so a prefixed attribute with the same name
		// is not found. Returns null, not an empty string, when absent.
		Attr attr = elem.getAttributeNodeNS(null, name);
        return (attr == null) ? null  : attr.getValue();
	}

	/**
	 * Ermittelt das nächste Geschwister, das ein Element darstellt.
	 * 
	 * @param node
	 *            Knoten, der geprüft wird
	 * @return
	 */
	public static Element getNextSiblingElement(Node node) {
		// Returns null when no element follows.
		Node sibling = node.getNextSibling();
		while ((sibling != null) && (sibling.getNodeType() != Node.ELEMENT_NODE))
			sibling = sibling.getNextSibling();
		return (Element) sibling;
	}

	/**
	 * Ermittelt die absolute XPath vom Document-Element zum End-Knoten.
	 * 
	 * @param endNode
	 *            Endknoten, für den die XPath ermittelt werden soll
	 * @return XPath
	 */
	public static String getFullXPath(Node endNode) {
		return getFullXPath(null, endNode);
	}
	
	/**
	 * Ermittelt die absolute XPath vom start-Knoten zum End-Knoten oder bis
	 * zum Document-Knoten, wenn der start-Knoten null ist.
	 * 
	 * @param startNode
	 *            Startknoten
	 * @param endNode
	 *            Endknoten, für den die XPath ermittelt werden soll
	 * @return XPath
	 */
	public static String getFullXPath(Node startNode, Node endNode)
    {
        // The path begins at the root element, or below startNode, and has no leading slash.
        // startNode itself is left out, and if it is not an ancestor the path runs to the root.
        // Example: attribute x of the third b under a gives "a[1]/b[3]/@x". Any node type besides
        // element, attribute and document throws, and a document node yields an empty string.
        if (endNode == null)
            throw new IllegalArgumentException("Node must not be null");

        Node parent = null;
        Stack<Node> hierarchy = new Stack<Node>();
        StringBuffer buffer = new StringBuffer();

        //push the starting node onto the stack
        hierarchy.push(endNode);

        switch (endNode.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                // An attribute's getParentNode is null in DOM, so the owner element is the way up.
                parent = ((Attr) endNode).getOwnerElement();
                break;
            case Node.ELEMENT_NODE:
                parent = endNode.getParentNode();
                break;
            case Node.DOCUMENT_NODE:
                parent = endNode.getParentNode();
                break;
            default:
                throw new IllegalStateException("Unexpected Node type" + endNode.getNodeType());
        }

        while (parent != null
                && parent.getNodeType() != Node.DOCUMENT_NODE
                && !parent.equals(startNode)) {
            hierarchy.push(parent);
            parent = parent.getParentNode();
        }

        Object obj = null;
        // Nodes were pushed from the end node upward, so popping yields the outermost ancestor
        // first.
        while (!hierarchy.isEmpty() && null != (obj = hierarchy.pop())) {
            Node node = (Node) obj;
            boolean handled = false;

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;

                // is this the root element?
                if (buffer.length() > 0) {
                    buffer.append("/");
                }
                buffer.append(node.getNodeName());

                // check for id or name attribute
                if (node.hasAttributes()) {
                    // An id attribute wins over name, and either one replaces the positional
                    // index.
                    if (e.hasAttribute("id")) {
                        String value = e.getAttribute("id");
                        buffer.append("[@id='" + value + "']");
                        handled = true;
                    } else if (e.hasAttribute("name")) {
                        String value = e.getAttribute("name");
                        buffer.append("[@name='" + value + "']");
                        handled = true;
                    }
                }
                // this part will make sure an index is placed on all
                // of the nodes in the tree structure.
                if (!handled) {
                    // The index is 1-based and counts earlier siblings of the same name, case
                    // included as in XPath. For example, in <b/><B/><b/> the last gets [2].
                    int prev_siblings = 1;
                    Node prev_sibling = node.getPreviousSibling();
                    while (null != prev_sibling) {
                        if (prev_sibling.getNodeType() == node.getNodeType()) {
                            if (prev_sibling.getNodeName().equals(
                                    node.getNodeName())) {
                                prev_siblings++;
                            }
                        }
                        prev_sibling = prev_sibling.getPreviousSibling();
                    }
                    buffer.append("[" + prev_siblings + "]");
                }
            }
            // attributes next...
            else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                buffer.append("/@");
                buffer.append(node.getNodeName());
            }
        }
        return buffer.toString();
    }

}
