/*
 * Static helpers for BMU waste-interface XML messages and their fixed-width subject strings.
 * createSubject packs recipient, sender, a document number and an optional file name at fixed
 * offsets, and SubjectEntry, getSubjectValue and getFileName cut those fields back out. The layer
 * methods select layer elements by local-name XPath per message type. They label each layer
 * through getLayerName or getBGFName, using a two-digit number counted back from the last layer in
 * document order, and return maps sorted in reverse key order. getAttachmentList, getRegAuszug and
 * getSignatureParentNodePath read further parts of a parsed BMUDokument, and their prefixed XPath
 * depends on the namespace context set up by the static block.
 */
package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.schema.Namespace;
import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;
import de.prinelix.xmlsec.FileSignInfo;
import de.prinelix.xmlsec.XmlSecException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BMUUtils
{
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade
    private static final Logger _logger = LogManager.getLogger(BMUUtils.class);

    /**
     * Fixed-width subject layout as start offset and length. The fields lie back to back from
     * offset 0 to 60, and AsysFileName covers offsets 60 to 130.
     */
    public static enum SubjectEntry
    {
        Empfaenger(0,10),
        EmpfRolle(10,6),
        Absender(16,10),
        AbsRolle(26,6),
        DokTyp(32,3),
        DokNummer(35,15),
        KFZ(50,10),
        AsysFileName(60,70);

        private final int _startPos;
        private final int _length;

        private SubjectEntry(int startPos, int length)
        {
            _startPos = startPos;
            _length = length;
        }

        /**
         * Returns the trimmed field, cut short when the subject ends inside it. It returns null
         * when the subject is null or no longer than the start offset. Example: for a 40-character
         * subject, DokNummer (35,15) gives the trimmed characters 35 to 39, and AsysFileName gives
         * null.
         */
        public String getEntry(String subject)
        {
            String entry = null;
            if (subject != null && subject.length() > _startPos)
            {
                entry = subject.substring(_startPos, Math.min(_startPos + _length, subject.length())).trim();
            }
            _logger.debug("<getEntry> " + toString() + ": subject=" + subject + ", entry=" + entry + ", start=" + _startPos + ", length=" + _length);
            return entry;
        }
    }

    /**
     * Builds a subject in the SubjectEntry layout: empfaenger at offset 0 padded with blanks to
     * 16, so EmpfRolle stays blank; sender padded to 32; the fixed DokTyp ASY at 32; and nummer
     * from 35. Blanks up to offset 60 are added only before a file name, so without one the
     * subject ends right after nummer. Padding only fills up, so a value longer than its slot
     * pushes every later field past its offset.
     */
    public static String createSubject(String empfaenger, String nummer, String sender, String filename)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(empfaenger);
        while (buf.length() < 16)
        {
            buf.append(' ');
        }
        buf.append(sender);
        while (buf.length() < 32)
        {
            buf.append(' ');
        }
        buf.append("ASY");
        buf.append(nummer);
        if (filename != null)
        {
            while (buf.length() < 60)
            {
                buf.append(' ');
            }
            buf.append(filename);
        }
        return buf.toString();
    }

    /**
     * Works like SubjectEntry.getEntry but does not trim, so padding blanks stay in the value. An
     * unusable subject also logs a warning before null is returned.
     */
    public static String getSubjectValue(String subject, SubjectEntry entry)
    {
        String value = null;
        if (subject != null && subject.length() > entry._startPos)
        {
            value = subject.substring(entry._startPos, Math.min(subject.length(), entry._startPos + entry._length));
        }
        else
        {
            _logger.warn("invalid subject: " + subject);
        }
        return value;
    }

    /**
     * Uses the file name at offset 60 when the subject is longer than 60 characters. Otherwise it
     * joins DokTyp, Absender, AbsRolle, Empfaenger, EmpfRolle and DokNummer with underscores, and
     * blank fields become empty parts. Either way a dot and the current time in milliseconds
     * follow. Example: a createSubject result without a file name gives
     * ASY_sender__recipient__number.millis.
     */
    public static String getFileName(String subject)
    {
        StringBuffer fileNameBuf = new StringBuffer();
        String asysFileName = SubjectEntry.AsysFileName.getEntry(subject);
        if (asysFileName != null)
        {
            fileNameBuf.append(asysFileName);
        }
        else
        {
            fileNameBuf.append(SubjectEntry.DokTyp.getEntry(subject));
            fileNameBuf.append("_");
            fileNameBuf.append(SubjectEntry.Absender.getEntry(subject));
            fileNameBuf.append("_");
            fileNameBuf.append(SubjectEntry.AbsRolle.getEntry(subject));
            fileNameBuf.append("_");
            fileNameBuf.append(SubjectEntry.Empfaenger.getEntry(subject));
            fileNameBuf.append("_");
            fileNameBuf.append(SubjectEntry.EmpfRolle.getEntry(subject));
            fileNameBuf.append("_");
            String docNr = SubjectEntry.DokNummer.getEntry(subject);
            // Every character other than letters, digits, underscore and dot becomes an
            // underscore, so 12/34 A turns into 12_34_A.
            docNr = docNr.replaceAll("[^A-Za-z0-9_.]", "_");
            _logger.debug("Dok-Nr,:" + docNr);
            fileNameBuf.append(docNr);
        }
        fileNameBuf.append(".");
        fileNameBuf.append(new Date().getTime());
        return fileNameBuf.toString();
    }

    /**
     * Labels a layer. layerNum counts from 0 and is shown one higher, padded to two digits,
     * followed by the local name. A Rolle suffix is added when lib:ATBRolle is non-empty, and the
     * lib:ATBBefLfdNummer value is appended directly. Both attributes are looked up by qualified
     * name, so they match only when the document uses the lib prefix. Example: layerNum 0 on an
     * element without these attributes gives 01. followed by the local name.
     */
    private static String getLayerName(Element layerElem, int layerNum)
    {
        String index = String.valueOf(layerNum +1);
        // Only indexes 1 to 9 get a leading zero, so two-digit labels keep numeric order when
        // compared as strings.
        if(layerNum<9)  index = "0"+index;
        String layerName = index+". "+layerElem.getLocalName();
        String rolle = layerElem.getAttribute("lib:ATBRolle");
        if (rolle != null && rolle.length() > 0)
        {
            layerName = layerName + " Rolle:" + rolle;
        }
        String lfdNr = layerElem.getAttribute("lib:ATBBefLfdNummer");
        if (lfdNr != null)
        {
            layerName = layerName + lfdNr;
        }
        return layerName;
    }

    /**
     * Skips text, comments and any other non-element children, and returns null when the parent
     * has no element child.
     */
    private static Element getFirstChildElement(Element parent)
    {
        Element retVal = null;
        Node childNode = parent.getFirstChild();
        while (childNode != null && !(childNode instanceof Element))
        {
            childNode = childNode.getNextSibling();
        }
        if (childNode instanceof Element)
        {
            retVal = (Element) childNode;
        }

        return retVal;
    }

    /**
     * Labels a Begleitformular. The number is built as in getLayerName. The name comes from the
     * first child element when it is one of three known document types, and from the element's own
     * local name otherwise. The parent's local name is added in brackets. Example: layerNum 1 with
     * first child EUDINWasteMovementDocument gives 02. Transportanmeldung and then the parent name
     * in brackets.
     */
    private static String getBGFName(Element layerElem, int layerNum) throws Exception
    {
        String index = String.valueOf(layerNum +1);
        if(layerNum<9)  index = "0"+index;
        Element child = getFirstChildElement(layerElem);
        String layerName = index+". "+layerElem.getLocalName();
        if (child != null)
        {
            String childName = child.getLocalName();
            _logger.debug("getChildName: " + childName);
            if ("EUDINCertificateOfWasteRecoveryDisposalDocument".equals(childName))
            {
                layerName = index+". Entsorgungsbestätigung";
            }
            else if ("EUDINCertificateOfWasteReceiptDocument".equals(childName))
            {
                layerName = index+". Empfangsbestätigung";
            }
            else if ("EUDINWasteMovementDocument".equals(childName))
            {
                layerName = index+". Transportanmeldung";
            }
        }
        layerName = layerName+" ("+layerElem.getParentNode().getLocalName()+")";
        return layerName;
    }

    public static SortedMap<String, String> getBMULayer(BMUDokument doc) throws Exception
    {
        BMUMessageType bmt = doc.getMessageType();
        return getBMULayer(doc.getDocument().getDocumentElement(), bmt);
    }

    public static SortedMap<String, String> getBMULayer(Element elem, BMUMessageType bmt) throws Exception
    {
        return getBMULayer(elem, bmt.getEnumType());
    }

    /**
     * Maps one label per layer to that layer's ID. For the four layer types it matches elements
     * below elem whose local name starts with the type prefix and contains Layer, and the ID is
     * the lib:LayerID attribute. For Abfallverbringungsdokument every ntz:VersandBegleitformular
     * counts, and the ID is its 1-based position. Any other type logs an error and yields an empty
     * map. Layers with equal labels overwrite each other.
     */
    public static SortedMap<String, String> getBMULayer(Element elem, BMUMessageTypeEnum bmt) throws Exception
    {
        TreeMap<String, String> layerMap = new TreeMap<>();
        NodeList nl = null;
        boolean bgf = false;
        switch (bmt)
        {
            case ENSNDokument:
                nl = XPathFacade.getInstance().evaluateNodeList(elem, "descendant::*[starts-with(local-name(),'ENSN') and contains(local-name(),'Layer')]");
                break;
            case BGSDokument:
                nl = XPathFacade.getInstance().evaluateNodeList(elem, "descendant::*[starts-with(local-name(),'BGS') and contains(local-name(),'Layer')]");
                break;
            case FRDokument:
                nl = XPathFacade.getInstance().evaluateNodeList(elem, "descendant::*[starts-with(local-name(),'FR') and contains(local-name(),'Layer')]");
                break;
            case UNSDokument:
                nl = XPathFacade.getInstance().evaluateNodeList(elem, "descendant::*[starts-with(local-name(),'UNS') and contains(local-name(),'Layer')]");
                break;
            case Abfallverbringungsdokument:
                // The leading // searches from the document root, not only below elem.
                nl = XPathFacade.getInstance().evaluateNodeList(elem, "//ntz:VersandBegleitformular");
                bgf = true;
                break;
        }
        if (nl != null)
        {
            if (bgf)
            {
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element layerNode = (Element) nl.item(i);
                    String layerID = Integer.toString(i + 1);
                    // The numbers run backwards: with three matches, the first in document order
                    // is labelled 03 and the last 01.
                    String layerName = getBGFName(layerNode, nl.getLength() - i - 1);
                    _logger.debug("id=" + layerID + ", Name=" + layerName);
                    layerMap.put(layerName, layerID);
                }
            }
            else
            {
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element layerNode = (Element) nl.item(i);
                    String layerID = layerNode.getAttribute("lib:LayerID");
                    // Same backward numbering as the Begleitformular branch, so with three layers
                    // the outermost in document order is labelled 03.
                    String layerName = getLayerName(layerNode, nl.getLength() - i - 1);
                    _logger.debug("layerID=" + layerID + ", layerName=" + layerName);
                    layerMap.put(layerName, layerID);
                }
            }
        }
        else
        {
            _logger.error("Dokument ist kein Layer-Dokument: " + bmt);
        }
        // Reverse key order puts the highest layer number first, so the three-layer example
        // iterates 03, 02, 01.
        TreeMap<String, String> reverseLayerMap = new TreeMap<>(Collections.reverseOrder());
        reverseLayerMap.putAll(layerMap);
        return reverseLayerMap;
    }

    /**
     * Collects one FileSignInfo per signature, keyed by a label. For ENSN, BGS, FR and UNS layer
     * documents it reads the Signature children of the layers. A layerPos of 1 or more picks one
     * layer counted in document order, and 0 or less takes all layers. Other documents and
     * register extracts take every XML-DSig Signature anywhere in the document. A missing file, a
     * layerPos beyond the layer count, or any other layer type gives an empty result.
     */
    public static SortedMap<String, FileSignInfo> verifyLayerSignature(File xmlFile, BMUDokument doc, int layerPos) throws XmlSecException, XmlException
    {
        TreeMap<String, FileSignInfo> sigInfoMap = new TreeMap<>();
        if (xmlFile.exists())
        {
            BMUMessageType bmt = doc.getMessageType();
            if (bmt.isLayerDoc() && !BMUMessageTypeEnum.RegisterAuszug.equals(bmt.getEnumType()))
            {
                NodeList nl = null;
                switch (bmt.getEnumType())
                {
                    case ENSNDokument:
                        nl = XPathFacade.getInstance().evaluateNodeList(doc.getDocument(), "//*[starts-with(local-name(),'ENSN') and contains(local-name(),'Layer')]");
                        break;
                    case BGSDokument:
                        nl = XPathFacade.getInstance().evaluateNodeList(doc.getDocument(), "//*[starts-with(local-name(),'BGS') and contains(local-name(),'Layer')]");
                        break;
                    case FRDokument:
                        nl = XPathFacade.getInstance().evaluateNodeList(doc.getDocument(), "//*[starts-with(local-name(),'FR') and contains(local-name(),'Layer')]");
                        break;
                    case UNSDokument:
                        nl = XPathFacade.getInstance().evaluateNodeList(doc.getDocument(), "//*[starts-with(local-name(),'UNS') and contains(local-name(),'Layer')]");
                        break;
                }
                if (nl != null)
                {
                    if (layerPos > 0)
                    {
                        if (layerPos > nl.getLength())
                        {
                            _logger.error("Layerposition ungültig: " + layerPos);
                        }
                        else
                        {
                            Element layerElem = (Element) nl.item(layerPos - 1);
                            // Uses the same backward numbering as getBMULayer: with four layers,
                            // layerPos 1 is labelled 04.
                            String layerName = getLayerName(layerElem, nl.getLength() - layerPos);
                            NodeList childNodes = layerElem.getChildNodes();
                            int sigIndex = 1;
                            for (int i = 0; i < childNodes.getLength(); i++)
                            {
                                Node childNode = childNodes.item(i);
                                // Only direct children count, and the test is on the local name
                                // alone. sigIndex numbers the matches within this layer from 1,
                                // giving keys such as 04. name(1) and 04. name(2).
                                if ("Signature".equals(childNode.getLocalName()))
                                {
                                    Element sigElem = (Element) childNode;
                                    FileSignInfo fsi = new FileSignInfo(xmlFile, doc, sigElem, layerName);
                                    sigInfoMap.put(layerName + "(" + sigIndex + ")", fsi);
                                    sigIndex++;
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < nl.getLength(); i++)
                        {
                            Element layerElem = (Element) nl.item(i);
                            String layerName = getLayerName(layerElem, nl.getLength() - i - 1);
                            NodeList childNodes = layerElem.getChildNodes();
                            int sigIndex = 1;
                            for (int j = 0; j < childNodes.getLength(); j++)
                            {
                                Node childNode = childNodes.item(j);
                                if ("Signature".equals(childNode.getLocalName()))
                                {
                                    Element sigElem = (Element) childNode;
                                    FileSignInfo fsi = new FileSignInfo(xmlFile, doc, sigElem, layerName);
                                    sigInfoMap.put(layerName + "(" + sigIndex + ")", fsi);
                                    sigIndex++;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                NodeList nl = doc.getDocument().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element sigElem = (Element) nl.item(i);
                    // Each signature is labelled with the local name of its containing element and
                    // keyed Signature 1, Signature 2 and so on, in document order.
                    FileSignInfo fsi = new FileSignInfo(xmlFile, doc, sigElem, sigElem.getParentNode().getLocalName());
                    sigInfoMap.put("Signature " + (i + 1), fsi);
                }
            }
        }
        else
        {
            _logger.error("Datei nicht gefunden: " + xmlFile.getAbsolutePath());
        }
        // Returned in reverse key order, as in getBMULayer.
        TreeMap<String, FileSignInfo> reverseSigInfoMap = new TreeMap<>(Collections.reverseOrder());
        reverseSigInfoMap.putAll(sigInfoMap);
        return reverseSigInfoMap;
    }


    /**
     * Builds a BMUAttachment for each Dateianhang whose namespace starts with one of the two
     * accepted prefixes; any other is only logged. Attributes and the Pruefsumme and Methode
     * children are read in the library namespace, which is aevlib for the abfaev namespace and
     * TypenBibliothek otherwise. A missing or non-numeric dateigroesse makes Integer.parseInt
     * throw, which ends the whole call.
     */
    public static List<BMUAttachment> getAttachmentList(BMUDokument bmuDok) throws Exception
    {
        List<BMUAttachment> attachmentList = new ArrayList<BMUAttachment>();

        // Counts every element carrying lib:LayerID. The count turns nesting depth into the same
        // backward number that getLayerName produces.
        int layerCount = Integer.valueOf(XPathFacade.getInstance().evaluate(bmuDok.getDocument(),"count(descendant::*[@lib:LayerID])"));
        NodeList nl = XPathFacade.getInstance().evaluateNodeList(bmuDok.getDocument(), "//*[local-name()='Dateianhang']");
        for(int i=0; i<nl.getLength(); i++)
        {
            Element attachment = (Element)nl.item(i);
            String nsURI = attachment.getNamespaceURI();
            if(nsURI != null && (nsURI.startsWith("uri:BMU_Waste_Interface/") ||
                                 nsURI.startsWith("uri:AnzeigeErlaubnis/")))
            {
                String nsBibURI = Namespace.TypenBibliothek.getUri();
                if(Namespace.abfaev.getUri().equals(nsURI))
                    nsBibURI = Namespace.aevlib.getUri();

                String id = attachment.getAttributeNS(nsBibURI, "id");
                String fileName = attachment.getAttributeNS(nsBibURI, "dateiname");
                int fileSize = Integer.parseInt(attachment.getAttributeNS(nsBibURI, "dateigroesse"));
                String contentType = attachment.getAttributeNS(nsBibURI, "inhaltsTyp");
                String checksum="";
                NodeList nlPS = attachment.getElementsByTagNameNS(nsBibURI, "Pruefsumme");
                if(nlPS.getLength()>0)
                {
                    // Only the first matching descendant is used. Without one, the value stays
                    // empty.
                    checksum = nlPS.item(0).getTextContent();
                }
                String checksumMethod="";
                nlPS = attachment.getElementsByTagNameNS(nsBibURI, "Methode");
                if(nlPS.getLength()>0)
                {
                    checksumMethod = nlPS.item(0).getTextContent();
                }
                // section is the local name of the element that directly contains the attachment.
                String section = attachment.getParentNode().getLocalName();
                // Only ENSN layer ancestors are considered, so an attachment outside them gets an
                // empty layer name.
                NodeList layerList = XPathFacade.getInstance().evaluateNodeList(attachment, "ancestor::*[starts-with(local-name(), 'ENSN') and contains(local-name(), 'Layer')]");
                String layerName="";
                if(layerList.getLength()>0)
                {
                    // The last node of the ancestor list is taken as the enclosing layer, and the
                    // list length as its nesting depth.
                    Element layer = (Element)layerList.item(layerList.getLength()-1);
                    // With three layers, an attachment inside only the outermost layer gets 03,
                    // and one nested inside all three gets 01.
                    int reverseIndex = layerCount-layerList.getLength()+1; // Reverse
                    String index = String.valueOf(reverseIndex);
                    if(reverseIndex<10)  index = "0"+index;
                    layerName = index+". "+layer.getLocalName();
                    String rolle = layer.getAttribute("lib:ATBRolle");
                    if(rolle != null && rolle.length() > 0)
                    {
                        layerName = layerName + " Rolle:"+rolle;
                    }
                    String lfdNr = layer.getAttribute("lib:ATBBefLfdNummer");
                    if(lfdNr != null)
                    {
                        layerName = layerName + lfdNr;
                    }
                    String layerID = layer.getAttributeNS("uri:BMU_Waste_Interface/Bibliothek", "LayerID");
                	_logger.debug("layerID=" + layerID +", layerName=" + layerName);
                }
                BMUAttachment ba = new BMUAttachment(id, fileName, fileSize, contentType, layerName, section, checksum, checksumMethod);
                attachmentList.add(ba);
            }
            else
            {
            	_logger.warn("Dateianhang nicht aus BMU-Namensraum: "+nsURI);
            }
        }

        return attachmentList;
    }

    /**
     * Wraps the reg:Auszug element in a BMURegAuszug for register extracts and returns null for
     * any other type. Errors inside the try are logged and also give null, while a failure in
     * getMessageType propagates.
     */
    public static BMURegAuszug getRegAuszug(BMUDokument doc) throws Exception
    {
        BMURegAuszug retVal = null;
        BMUMessageType bmt = doc.getMessageType();
        try
        {
            if (BMUMessageTypeEnum.RegisterAuszug.equals(bmt.getEnumType()))
            {
                Node regAuszug = XPathFacade.getInstance().evaluateNode(doc.getDocument(), "//reg:Auszug");
                retVal = new BMURegAuszug((Element) regAuszug);
            }
        }
        catch (Exception e)
        {
            _logger.error("Fehler", e);
        }
        return retVal;
    }

    /**
     * Lowercases text, turns each blank into an underscore and spells out umlauts and ß with two
     * letters. specials2 holds two letters for each character of specials1, so the character at
     * position pos maps to offsets 2·pos and 2·pos+1. For example, ß at position 6 reads sz from
     * offsets 12 and 13, and Groß Ärger becomes grosz_aerger. text must not be null.
     */
    public static String normalize(String text)
    {
        String specials1 = "äöüÄÖÜß";
        String specials2 = "aeoeueaeoeuesz";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int pos = specials1.indexOf(c);
            if (pos >= 0)
            {
                buf.append(specials2.charAt(pos + pos));
                buf.append(specials2.charAt(pos + pos + 1));
            }
            else if (c == ' ')
            {
                buf.append('_');
            }
            else
            {
                buf.append(Character.toLowerCase(c));
            }
        }
        return buf.toString();
    }

    /**
     * Returns an XPath, free of namespace prefixes, that finds the element to be signed, or null
     * after logging an error when a lookup fails. The element searched for is named by the message
     * type's enum name with its namespace prefix. For layer documents other than register
     * extracts, the path names the first element directly under that element's prefix:Layer by
     * local name and LayerID value. For all other types it matches the element's local name alone.
     */
    public static String getSignatureParentNodePath(BMUDokument bmuDok) throws XmlException
    {
        String nodePath = null;
        BMUMessageType bmt = bmuDok.getMessageType();
        BMUMessageTypeEnum bmte = bmt.getEnumType();
        String prefix = bmte.getNS().getPrefix();
        String name = prefix + ":" + bmte.name();
        if(bmte.isLayerDoc() && !BMUMessageTypeEnum.RegisterAuszug.equals(bmte))
        {
        	// Layer-Dokument
            String xPathSigNode = "/descendant::" + name + "/" + prefix + ":Layer/*";
    		_logger.debug("XPath Signature-Node: " + xPathSigNode);
            Node layerNode = XPathFacade.getInstance().evaluateNode(bmuDok.getDocument(), xPathSigNode);
            if(layerNode != null)
            {
            	String layerNodeName = prefix + ":" + layerNode.getLocalName();
            	_logger.debug("Zu signierender Layer: " + layerNodeName);
            	String layerIDName = "descendant::" + layerNodeName + "/@lib:LayerID";
                Node layerIDNode = XPathFacade.getInstance().evaluateNode(bmuDok.getDocument(), layerIDName);
                if(layerIDNode != null)
                {
                	String layerIDNodeName = layerIDNode.getNodeName();
                	// A second query reads the value using the attribute's qualified name as found
                	// in the document. When several elements match, the first one's value is used.
                	String layerID = XPathFacade.getInstance().evaluate(bmuDok.getDocument(), "descendant::" + layerNodeName + "/@" + layerIDNodeName);
                	_logger.debug("ID des zu signierenden Layers: " + layerID);
                    // Example: a layer with local name X whose LayerID is 7 gives
                    // descendant::*[local-name()='X'][@*[local-name()='LayerID']='7'].
                    nodePath = "descendant::*[local-name()='" + layerNode.getLocalName() + "'][@*[local-name()='" + layerIDNode.getLocalName() + "']='" + layerID + "']";
            		_logger.debug("nodePath: " + nodePath);
                }
                else
                {
                	_logger.error("Layer ID nicht gefunden: " + layerIDName);
                }
            }
        	else
        	{
            	_logger.error("Layer-Element nicht gefunden: " + xPathSigNode);
        	}
        }
        else
        {
            String xPathSigNode = "/descendant::" + name;
    		_logger.debug("XPath Signature-Node: " + xPathSigNode);
            Element sigNode = (Element) XPathFacade.getInstance().evaluateNode(bmuDok.getDocument(), xPathSigNode);
            if (sigNode != null)
            {
            	nodePath = "descendant::*[local-name()='" + sigNode.getLocalName() + "']";
            }
        	else
        	{
            	_logger.error("Element nicht gefunden: " + xPathSigNode);
        	}
        }
		_logger.debug("returning nodePath: " + nodePath);
        return nodePath;
    }
}
