/*
 * Classifies a parsed XML DOM document and records what kind of document it is. It records the
 * message type, spec version, message UUID, document number, whether embedded sub-documents are
 * present, the EN/SN classification, the signature IDs with one result entry each, the earliest
 * signing time, and any configured free XML structures. The static factory getMessageType drives
 * everything: it reads the type name, version and UUID through the shared XPathFassade singleton
 * and builds an instance from the resolved enum. It then fills the remaining state by calling
 * check4SubDocs, checkENSN, checkSignatures and checkFXS, which branch on the enum already set.
 * The nested Adapter and the field annotations let JAXB marshal instances through the
 * BMUMessageType interface.
 */
package de.braravel.bmu.rule.schema;

import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.BMUVersion;
import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.SignatureVerificationResult;
import de.braravel.bmu.rule.config.schema.fxs.FXSConfig;
import de.braravel.bmu.rule.config.schema.fxs.FXSConfigHelper;
import de.braravel.bmu.rule.config.schema.fxs.FXSSCHEMATYPE;
import de.braravel.bmu.rule.config.schema.fxs.FXSTYPE;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.impl.FXSDokument;
import de.braravel.bmu.rule.impl.SignatureVerificationResultImpl;
import de.braravel.bmu.rule.util.CertUtils;
import de.braravel.bmu.rule.util.DateUtils;
import de.braravel.bmu.rule.util.XmlUtils;
import de.braravel.bmu.rule.xpath.XPathFassade;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.Serializable;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementierung von {@link BMUMessageType}.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "messagetype", propOrder =
{"_bmuMsgTypeEnum", "_isMessage", "_version", "_msgUUID", "_docNr", "_hasSubDocs", "_sigIds", "_signTime", "_en",
        "_signatureVerificationResultList", "_fxsDokumentList"})
@XmlRootElement(name = "MessageType")
public class BMUMessageTypeImpl implements BMUMessageType, Serializable
{
	// JAXB adapter that maps the BMUMessageType interface to this class, so properties typed with
	// the interface can be marshalled using this class's field layout.
	public static class Adapter extends XmlAdapter<BMUMessageTypeImpl, BMUMessageType>
	{

		/**
		 * @see jakarta.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
		 * @param msgTypeImpl       marshalled message type implementation
		 * @return the BMU message type
		 */
		@Override
		public final BMUMessageType unmarshal(final BMUMessageTypeImpl msgTypeImpl)
		{
			return msgTypeImpl;
		}

		/**
		 * @see jakarta.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
		 * @param msgType       un-marshalled message type
		 * @return unmarshalled message type implementation
		 */
		@Override
		public final BMUMessageTypeImpl marshal(final BMUMessageType msgType)
		{
			// The cast requires the interface value to be an instance of this class; any other
			// implementation raises ClassCastException here.
			return (BMUMessageTypeImpl) msgType;
		}
	}

	private static final long serialVersionUID = 1L;

	// Parent element local names that mark template-layer signatures; checkSignatures leaves
	// signatures under these parents out of the earliest-signing-time calculation but still
	// records their IDs and results.
	private static final String ENSN_VORLAGELAYER_NAME = "ENSNVorlageLayer";
	private static final String BGS_VORLAGELAYER_NAME = "BGSVorlageLayer";
	private static final String UNS_VORLAGELAYER_NAME = "UNSVorlageLayer";

	private static final Log LOGGER = LogFactory.getLog(BMUMessageTypeImpl.class);

	// Most getters delegate to this enum, so toString, getName, getNS and similar calls need it
	// set; the no-argument constructor leaves it null until JAXB fills it.
	@XmlElement(name = "MessageTypeEnum", type = BMUMessageTypeEnum.class)
	private BMUMessageTypeEnum _bmuMsgTypeEnum;

	@XmlElement(name = "Nachricht")
	private boolean _isMessage;
	@XmlElement(name = "Version")
	private BMUVersion _version;
	@XmlElement(name = "MsgUUID")
	private String _msgUUID;
	@XmlElement(name = "DocNr")
	private String _docNr;
	@XmlElement(name = "SubDocs")
	private boolean _hasSubDocs;
	// IDs of every ds:Signature element with a non-empty Id attribute, in document order; rebuilt
	// from scratch by checkSignatures.
	@XmlElement(name = "SignaturID")
	private List<String> _sigIds;
	// Earliest signing time of the non-layer signatures, or the moment the instance was set up
	// when no such signing time exists.
	@XmlElement(name = "SigningTime")
	private Date _signTime;
	@XmlElement(name = "EN")
	private ENStatus _en;
	@XmlElement(name = "SignatureVerificationResult")
	private List<SignatureVerificationResult> _signatureVerificationResultList;
	// Filled by checkFXS with one entry per matching configured free XML structure.
	@XmlElement(name = "FXSDokument")
	private List<FXSDokument> _fxsDokumentList;

	/**
	 * Default ctor.
	 */
	public BMUMessageTypeImpl()
	{
		// Used by JAXB, which then fills the fields from XML; the lists are created here so the
		// getters return empty lists rather than null before unmarshalling adds entries.
		_sigIds = new ArrayList<>();
		_signatureVerificationResultList = new ArrayList<>();
		_fxsDokumentList = new ArrayList<>();
	}

	/**
	 * Ctor.
	 *
	 * @param bmuMsgTypeEnum Nachrichtentyp
	 */
	public BMUMessageTypeImpl(final BMUMessageTypeEnum bmuMsgTypeEnum)
	{
		_bmuMsgTypeEnum = bmuMsgTypeEnum;
		// Defaults for a freshly classified message: a message wrapper, the current spec version
		// and unknown EN status; getMessageType overwrites the message flag, version, UUID,
		// document number and signing time afterwards.
		_isMessage = true;
		_version = BMUVersion.V104;
		_msgUUID = null;
		_docNr = null;
		_hasSubDocs = false;
		_sigIds = new ArrayList<>();
		// Creation time serves as the fallback signing time when no usable signature time is
		// found.
		_signTime = new Date();
		_en = BMUMessageType.ENStatus.Unknown;
		_signatureVerificationResultList = new ArrayList<>();
		_fxsDokumentList = new ArrayList<>();
	}

	/**
	 * aktuelle Spezifikationsversion für das Erzeugen von Nachrichten.
	 */
	public static final BMUVersion BMU_SPEC_VERSION_CURRENT = BMUVersion.V104;

	// The first expression reads the version from a Nachricht wrapper; the second reads it from
	// whatever the root element is, for bare payload documents.
	private static final String BMU_SPEC_VERSION_XPATH = "/msg:Nachricht/@lib:Spezifikationsversion";
	private static final String BMU_SPEC_VERSION_NO_MSG_XPATH = "/*/@lib:Spezifikationsversion";

	/**
	 * Prüft, ob das Dokument ein Element vom Typ <tt>Nachricht</tt> enthält. Bei mehreren wird kein Fehler geworfen, es
	 * wird dann nur die erste gefundene Nachricht verwendet.
	 */
	private static final String XPATH_BMU_MSG = "count(/msg:Nachricht) > 0";
	/**
	 * Name des Nachrichtentyps
	 */
	private static final String XPATH_MSG_TYPE_NAME = "local-name(/msg:Nachricht/msg:Nutzdaten/*)";
	// Primary search for free XML structure containers by local name; the G11 expression below is
	// used only when this one finds nothing, and it also requires the given namespace URI.
	private static final String XPATH_MSG_TYPE_NAME_FXS = "descendant::*[local-name()='FreieXMLStruktur']";
	private static final String XPATH_MSG_TYPE_NAME_FXS_G11 = "descendant::*[local-name()='AnyXml' and namespace-uri()='Waste-WG-2018-Message']";
	// For documents without a Nachricht wrapper the root element's local name is taken as the
	// message type name.
	private static final String XPATH_NUTZDATEN_MSG_TYPE_NAME = "local-name(/*)";
	private static final String XPATH_MSGUUID = "/msg:Nachricht/@msg:MsgUUID";

	/**
	 * @see java.lang.Object#toString()
	 * @return Namensrepräsentation (ohne Prefix)
	 */
	@Override
	public final String toString()
	{
		return _bmuMsgTypeEnum.toString();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getEnumType()
	 */
	@Override
	public final BMUMessageTypeEnum getEnumType()
	{
		return _bmuMsgTypeEnum;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getNS()
	 */
	@Override
	public final Namespace getNS()
	{
		return _bmuMsgTypeEnum.getNS();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getXPathNummer()
	 */
	@Override
	public final String[] getXPathNummer()
	{
		return _bmuMsgTypeEnum.getXPathNummer();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getBMUType()
	 */
	@Override
	public final String getBMUType()
	{
		return _bmuMsgTypeEnum.getBMUType();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#isLayerDoc()
	 */
	@Override
	public final boolean isLayerDoc()
	{
		return _bmuMsgTypeEnum.isLayerDoc();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#isMessage()
	 */
	@Override
	public final boolean isMessage()
	{
		return _isMessage;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getVersion()
	 */
	@Override
	public final BMUVersion getVersion()
	{
		return _version;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getMsgUUID()
	 */
	@Override
	public final String getMsgUUID()
	{
		return _msgUUID;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getName()
	 */
	@Override
	public final String getName()
	{
		// Builds a qualified name from the namespace prefix and the enum name; for a prefix p and
		// the constant Mitteilung the result is "p:Mitteilung".
		return _bmuMsgTypeEnum.getNS().getPrefix() + ":" + _bmuMsgTypeEnum.toString();
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getDocNr()
	 */
	@Override
	public final String getDocNr()
	{
		return _docNr;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getSigIds()
	 */
	@Override
	public final List<String> getSigIds()
	{
		// Returns the internal list itself, so changes by the caller are visible in this instance.
		return _sigIds;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getFirstSignTime()
	 */
	@Override
	public final Date getFirstSignTime()
	{
		return _signTime;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getLastSignTime()
	 */
	@Override
	public final Date getLastSignTime()
	{
		// This starts from the epoch, so an empty result list returns the 1970 date rather than
		// null. Unlike getFirstSignTime, template-layer signatures count here; a result without
		// signing time is skipped.
		Date retVal = new Date(0L);
		for (SignatureVerificationResult svr : _signatureVerificationResultList)
		{
			if (svr.getSigningTime() != null && svr.getSigningTime().after(retVal))
			{
				retVal = svr.getSigningTime();
			}
		}
		return retVal;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getENStatus()
	 */
	@Override
	public final ENStatus getENStatus()
	{
		return _en;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#isIntern()
	 */
	@Override
	public final boolean isIntern()
	{
		// Only the two ZKS registration types count as internal; every other type, including a
		// null enum, yields false.
		if (BMUMessageTypeEnum.RegistrierungsantragZKS.equals(_bmuMsgTypeEnum)
	      || BMUMessageTypeEnum.RegistrierungsauftragZKS.equals(_bmuMsgTypeEnum))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#hasSubDocs()
	 */
	@Override
	public final boolean hasSubDocs()
	{
		return _hasSubDocs;
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getSignatureVerificationResultList()
	 */
	@Override
	public final List<SignatureVerificationResult> getSignatureVerificationResultList()
	{
		return _signatureVerificationResultList;
	}
	
	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getSignatureVerificationResult(java.lang.String)
	 */
	@Override
	public final SignatureVerificationResult getSignatureVerificationResult(final String sigID)
	{
		SignatureVerificationResult result = null;
		// Linear search by signature ID that returns the first match, or null if none matches;
		// sigID must be non-null because equals is called on it.
		for (final SignatureVerificationResult svr : _signatureVerificationResultList)
		{
			if (sigID.equals(svr.getSignatureID()))
			{
				result = svr;
				break;
			}
		}
		return result;
	}
	
	/**
	 * statische Factory-Methode. Ermittelt den konkreten {@link BMUMessageTypeEnum}-Typ und liefert das
	 * abgeleitete {@link BMUMessageType}-Objekt zurück.
	 *
	 * <p>Verarbeitung:
	 * <ul>
	 * <li>Ermittlung des Nachrichtentyps anhand des Namens des Nutzdaten-Elements bzw. des Wurzelelements</li>
	 * <li>Ermittlung der Nummer des Dokuments anhand der XPath-Ausdrücke aus
	 * {@link BMUMessageTypeEnum#getXPathNummer()}</li>
	 * <li>Ermittlung, ob integrierte Dokumente vorliegen.</li>
	 * <li>Ermittlung, ob ENSN.</li>
	 * <li>Ermittlung der Elemente <tt>ds:Signature</tt> und Extrahieren des frühesten Signaturzeitpunkts</li>
	 * <li>Ermittlung konfigurierter freier XML-Strukturen.</li>
	 * </ul>
	 * </p>
	 *
	 * @param doc dokument, für welches der Nachrichtentyp zu bestimmen ist.
	 * @return {@link BMUMessageType}
	 * @throws BMUException Fehler beim Verarbeiten des Dokuments:
	 * <ul>
	 * <li>Fehler bei XPath-Auswertungen</li>
	 * <li>unbekannter Nachrichtentyp</li>
	 * <li>Fehler beim Verarbeiten der Signaturen</li>
	 * </ul>
	 */
	public static BMUMessageTypeImpl getMessageType(final Document doc) throws BMUException
	{
		BMUMessageTypeImpl bmt = null;
		try
		{
			// The count test decides which set of XPath expressions applies; in the non-message
			// branch no UUID is read, so _msgUUID stays null.
			final boolean isMessage = XPathFassade.getInstance().evalBool(doc.getDocumentElement(), XPATH_BMU_MSG);
			String msgTypeName = null;
			String version = null;
			String msgUUID = null;
			if (isMessage)
			{
				msgTypeName = XPathFassade.getInstance().evaluate(doc, XPATH_MSG_TYPE_NAME);
				version = XPathFassade.getInstance().evaluate(doc, BMU_SPEC_VERSION_XPATH);
				msgUUID = XPathFassade.getInstance().evaluate(doc, XPATH_MSGUUID);
			}
			else
			{
				LOGGER.debug("Document ist keine BMU-Nachricht, prüfe auf Nutzdaten..");
				msgTypeName = XPathFassade.getInstance().evaluate(doc, XPATH_NUTZDATEN_MSG_TYPE_NAME);
				version = XPathFassade.getInstance().evaluate(doc, BMU_SPEC_VERSION_NO_MSG_XPATH);
			}
			LOGGER.debug("BMU-Nachrichtentyp: " + msgTypeName + ", version=" + version);
			//bestimme MessageTypeEnum
			BMUMessageTypeEnum bmte;
			try
			{
				// valueOf needs the element's local name to match an enum constant exactly,
				// including case; a name with no matching constant is reported as an unknown
				// message type.
				bmte = BMUMessageTypeEnum.valueOf(msgTypeName);
			}
			catch (final IllegalArgumentException e)
			{
				throw new BMUException("Unbekannter Nachrichtentyp: '" + msgTypeName + "'", e);
			}
			// A Mitteilung is reclassified as ENSNDokument when the first ENSN number expression
			// yields a non-empty string, because XPath string evaluation of a missing node returns
			// the empty string.
			if (BMUMessageTypeEnum.Mitteilung.equals(bmte))
			{
				final String testEN = 
				        XPathFassade.getInstance().evaluate(doc, BMUMessageTypeEnum.ENSNDokument.getXPathNummer()[0]);
				if ((testEN != null) && !testEN.isEmpty())
				{
					bmte = BMUMessageTypeEnum.ENSNDokument;
				}
			}
			// The constructor receives the final enum, so later checks that branch on
			// _bmuMsgTypeEnum see the reclassified type.
			bmt = new BMUMessageTypeImpl(bmte);
			bmt._isMessage = isMessage;
			bmt._version = BMUVersion.lookupVersion(version);
			bmt._msgUUID = msgUUID;
			//Nummer holen: XPath-Ausdrücke der Reihe nach, bis eine Nummer gefunden oder die Liste erschöpft ist
			String docNr = null;
			// Tries the type's number expressions in order and stops at the first non-empty
			// result, which is trimmed; a failing expression is logged and skipped. If the first
			// yields "" and the second " 4711 ", docNr becomes "4711". If every expression yields
			// "", the last empty string is kept, and only an empty expression array leaves docNr
			// null.
			final String [] xPathNummer = bmte.getXPathNummer();
			for (int i = 0; i < xPathNummer.length; i++)
			{
				try
				{
					docNr = 
					    XPathFassade.getInstance().evaluate(doc.getDocumentElement(), xPathNummer[i]);
					if ((docNr != null) && (docNr.length() > 0))
					{
						docNr = docNr.trim();
						LOGGER.debug("Nr ermittelt: " + docNr);
						break;
					}
				}
				catch (final XPathExpressionException ex)
				{
					LOGGER.debug("Nr konnte nicht ermittelt werden: " + ex.getMessage());
				}
			}
			bmt._docNr = docNr;

			// Sets the fallback signing time before the checks run; the checks then run in a fixed
			// order (sub-documents, EN/SN, signatures, free XML structures), and checkSignatures
			// replaces this value only when it finds a non-layer signing time.
			bmt._signTime = new Date();
			//prüfe evtl. vorhandene integrierte Dokumente
			bmt.check4SubDocs(doc);
			//ENSN-Klassifikation
			bmt.checkENSN(doc);
			//durchsuche Elemente "ds:Signature" nach Attribut "Id" und bestimme ersten Signaturzeitpunkt. Wenn keine
			//Signaturzeiten vorhanden sind, bleibt das aktuelle Datum/Zeit gesetzt.
			bmt.checkSignatures(doc);
			//Freie XML-Strukturen
			bmt.checkFXS(doc);
		}
		catch (final XPathExpressionException e)
		{
			// Only XPath failures from type and number detection arrive here; each check method
			// wraps its own failures in BMUException.
			throw new BMUException("Fehler beim Auswerten des XPath-Ausdrucks", e);
		}
		return bmt;
	}

	private void checkFXS(final Document doc) throws BMUException
	{
		try
		{
			// Collects free XML structure containers anywhere in the document, falling back to the
			// G11 AnyXml form when none are found.
			NodeList nlFXS = XPathFassade.getInstance().evaluateNodeList(doc, XPATH_MSG_TYPE_NAME_FXS);
			if (nlFXS.getLength() == 0)
			{
				nlFXS = XPathFassade.getInstance().evaluateNodeList(doc, XPATH_MSG_TYPE_NAME_FXS_G11);
			}
			// Without a configuration no free XML structures are recorded, even when containers
			// exist in the document.
			final FXSConfig fxsConfig = RuleFactory.getInstance().getFXSConfig();
			if (fxsConfig != null)
			{
				LOGGER.debug("Pruefe auf konfigurierte freie XML-Strukturen im Dokument");
				for (int i = 0; i < nlFXS.getLength(); i++)
				{
					final Element elemFXS = (Element) nlFXS.item(i);
					// The container's first child element is treated as the payload; its namespace
					// URI and local name are what the configuration entries are matched against.
					final Element elemData = XmlUtils.getFirstChildElement(elemFXS);
					final String rootElementName = elemData.getLocalName();
					final String nsURI = elemData.getNamespaceURI();
					LOGGER.debug("Pruefe auf Element: " + nsURI + ":" + rootElementName);
					String fxsName = null;
					// An entry matches when its schema, looked up by ID, exists and has the
					// payload's namespace URI, and its root element names contain the payload's
					// local name. The first match fixes fxsName for this container, and each later
					// match with the same name adds another FXSDokument. For example, matches
					// named A, A and B add two entries and log one warning for B.
					for (final FXSTYPE fxs : fxsConfig.getFXS())
					{
						final FXSSCHEMATYPE fxsSchema = FXSConfigHelper.getSchemaByID(fxsConfig, fxs.getSchemaID());
						if (fxsSchema != null && fxsSchema.getNSUri().equals(nsURI) && fxs.getRootElementName().contains(rootElementName))
						{
							if (fxsName == null)
							{
								fxsName = fxs.getName();
							}
							if (fxsName.equals(fxs.getName()))
							{
								// Both attributes are read in the TypenBibliothek namespace; DOM
								// returns an empty string when an attribute is absent.
								final String id = elemFXS.getAttributeNS(Namespace.TypenBibliothek.getUri(), "id");
								final String uri =
						          elemFXS.getAttributeNS(Namespace.TypenBibliothek.getUri(), "NamespaceURI");
								final FXSDokument fxsDok = new FXSDokument(fxs, id, uri, elemData);
								LOGGER.debug("Freie XML-Struktur gefunden: " + fxsDok);
								_fxsDokumentList.add(fxsDok);
							}
							else
							{
								LOGGER.warn("Konfigurierte freie Xml-Strukturen unterschiedlicher Typen gefunden: " + fxsName + ", " + fxs.getName());
							}
						}
					}
				}
			}
			else
			{
				LOGGER.debug("Keine Konfiguration von freien XML-Strukturen vorhanden");
			}
		}
		catch (final XPathExpressionException e)
		{
			LOGGER.error("Fehler beim Prüfen auf bekannte freie XML-Strukturen.", e);
			throw new BMUException("Fehler beim Prüfen auf bekannte freie XML-Strukturen.", e);
		}
	}

	/**
	 * Prüft, ob das Dokument integrierte Dokumente hat, abhängig vom Dokumenttyp:
	 * <ul>
	 * <li>{@link BMUMessageTypeEnum#ENSNDokument}: Elemente <tt>en:EGFDokument</tt>, <tt>ags:AGSBescheid</tt> oder
	 * <tt>en:DADokument</tt></li>
	 * <li>{@link BMUMessageTypeEnum#DiWaSSRegAntrag}: Elemente <tt>//wsr:MasterUserRegistration</tt> und
	 * <tt>//wsr:ListOfSites/@wsr:SiteRegistration</tt></li>
	 * </ul>
	 * @param doc Document
	 * @throws BMUException fehler beim durchsuchen des Dokuments
	 */
	private void check4SubDocs(final Document doc) throws BMUException
	{
		// ENSN documents have sub-documents when any of the three element types occurs; the ||
		// chain stops evaluating at the first hit. Types other than these two keep the false
		// default.
		if (BMUMessageTypeEnum.ENSNDokument.equals(_bmuMsgTypeEnum))
		{
			try
			{
				_hasSubDocs = 
				        XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "count(descendant::en:EGFDokument) > 0")
				     || XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "count(descendant::ags:AGSBescheid) > 0")
					|| XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "count(descendant::en:DADokument) > 0");
				LOGGER.debug("Integrierte Dokumente gefunden: " + _hasSubDocs);
			}
			catch (final XPathExpressionException e)
			{
				LOGGER.error("Fehler beim Prüfen auf integrierte Dokumente.", e);
				throw new BMUException("Fehler beim Prüfen auf integrierte Dokumente.", e);
			}
		}
		else if (BMUMessageTypeEnum.DiWaSSRegAntrag.equals(_bmuMsgTypeEnum))
		{
			try
			{
				// A DiWaSS registration has sub-documents only when a master user registration
				// exists and the ListOfSites flag SiteRegistration is 'true' or '1'.
				_hasSubDocs = 
				        XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "count(descendant::wsr:MasterUserRegistration) > 0")
				     && XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "//wsr:ListOfSites/@wsr:SiteRegistration='true' or //wsr:ListOfSites/@wsr:SiteRegistration='1'");
				LOGGER.debug("Integrierte Dokumente gefunden: " + _hasSubDocs);
			}
			catch (final XPathExpressionException e)
			{
				LOGGER.error("Fehler beim Prüfen auf integrierte Dokumente.", e);
				throw new BMUException("Fehler beim Prüfen auf integrierte Dokumente.", e);
			}
		}
	}

	/**
	 * Ermittelt die Id's und den frühesten Signaturzeitpunkt aller <tt>ds:Signature</tt>-Elemente des
	 * Eingabedokuments.
	 *
	 * @param doc Document
	 * @throws BMUException wenn ein Fehler beim Verarbeiten der XML-Signatur auftritt.
	 */
	private void checkSignatures(final Document doc) throws BMUException
	{
		// Clearing first keeps IDs and results from doubling if the method runs again on the same
		// instance.
		_signatureVerificationResultList.clear();
		_sigIds.clear();
		try
		{
			final XPathFassade xf = XPathFassade.getInstance();
			// Finds every ds:Signature in the whole document in document order, including nested
			// ones inside layers.
			final NodeList nl = xf.evaluateNodeList(doc, "/descendant::ds:Signature");
			XMLGregorianCalendar signingCal = null;
			for (int i = 0; i < nl.getLength(); i++)
			{
				final Element sigNode = (Element) nl.item(i);
				// getAttribute returns an empty string when Id is absent; such signatures are only
				// warned about and add no ID or result entry.
				final String sigID = sigNode.getAttribute("Id");
				if ((sigID != null) && !sigID.isEmpty())
				{
					_sigIds.add(sigID);
					String subjectDN = null;
					final NodeList certNodeList = sigNode.getElementsByTagNameNS(Namespace.xmldsig.getUri(), "X509Certificate");
					// A subject DN is recorded only when the signature holds exactly one
					// X509Certificate element; with none or several it stays null.
					if (certNodeList.getLength() == 0)
					{
						LOGGER.warn("Kein Zertifikat in der Signatur mit der ID '" + sigID + "' vorhanden");
					}
					else if (certNodeList.getLength() > 1)
					{
						LOGGER.warn("Mehr als 1 Zertifikat in der Signatur mit der ID '" + sigID + "' vorhanden");
					}
					else
					{
						final Element elemCert = (Element) certNodeList.item(0);
						// Certificate decoding failures surface as CertificateException or
						// NoSuchProviderException and are rethrown below as BMUException.
						X509Certificate x509Cert = CertUtils.getX509CertificateFromBase64(elemCert.getTextContent());
						subjectDN = x509Cert.getSubjectX500Principal().getName();
					}
					boolean vorlageLayer = false;
					//Prüfe auf Signaturen der Vorlagenlayer und lasse diese bei der Ermittlung der Signaturzeitpunkte aus
					final String sigNodeParentLocalName = xf.evaluate(sigNode, "local-name(parent::*)");
					if (ENSN_VORLAGELAYER_NAME.equals(sigNodeParentLocalName) ||
							BGS_VORLAGELAYER_NAME.equals(sigNodeParentLocalName) ||
							UNS_VORLAGELAYER_NAME.equals(sigNodeParentLocalName))
					{
						LOGGER.debug("skipping SigningTime for Signature in Layer: " + sigNodeParentLocalName);
						vorlageLayer = true;
					}
					Date signingTime = null;
					// Only the first xades:SigningTime under the signature is used; its text is
					// parsed as an XML Schema dateTime.
					final NodeList signingTimeNodeList = sigNode.getElementsByTagNameNS(Namespace.xades.getUri(), "SigningTime");
					if (signingTimeNodeList.getLength() > 0)
					{
						final Node signingTimeNode = signingTimeNodeList.item(0);
						final XMLGregorianCalendar actSigningCal =
							DatatypeFactory.newInstance().newXMLGregorianCalendar(signingTimeNode.getTextContent());
						signingTime = actSigningCal.toGregorianCalendar().getTime();
						// Template-layer times still go into the result entry but never affect the
						// earliest time.
						if (!vorlageLayer)
						{
							if (signingCal == null)
							{
								signingCal = actSigningCal;
							}
							else if (actSigningCal.compare(signingCal) == DatatypeConstants.LESSER)
							{
								signingCal = actSigningCal;
							}
						}
					}
					// The presence of xades:SigningCertificateV2 alone sets the eIDAS flag on the
					// result entry.
					boolean eIDAS = false;
					final NodeList nlCertV2 = sigNode.getElementsByTagNameNS(Namespace.xades.getUri(), "SigningCertificateV2");
					if (nlCertV2.getLength() > 0)
					{
						LOGGER.debug("Element 'SigningCertificateV2' vorhanden!");
						eIDAS = true;
					}
					// Each signature with an Id gets a result entry, even when subject DN or
					// signing time is null.
					_signatureVerificationResultList.add(new SignatureVerificationResultImpl(sigID, subjectDN, signingTime, eIDAS));
				}
				else
				{
					LOGGER.warn("Die Signatur im Element '" +
					        xf.evaluate(sigNode, "local-name(parent::*)") + "' hat kein ID-Attribut!");
				}
			}
			// If no non-layer signature had a signing time, the fallback set in getMessageType
			// remains.
			if (signingCal != null)
			{
				_signTime = signingCal.toGregorianCalendar().getTime();
				LOGGER.debug("SigningTime: " + DateUtils.toDateTimeString(_signTime));
			}
		}
		catch (final XPathExpressionException e)
		{
			LOGGER.error("Fehler beim Verarbeiten der Signaturen.", e);
			throw new BMUException("Fehler beim Verarbeiten der Signaturen.", e);
		}
		catch (final DOMException e)
		{
			LOGGER.error("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
			throw new BMUException("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
		}
		catch (final DatatypeConfigurationException e)
		{
			LOGGER.error("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
			throw new BMUException("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
		}
		catch (CertificateException e)
		{
			LOGGER.error("Fehler beim Verarbeiten der Signatur.", e);
			throw new BMUException("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
		}
		catch (NoSuchProviderException e)
		{
			LOGGER.error("Fehler beim Verarbeiten der Signatur.", e);
			throw new BMUException("Fehler beim Ermitteln des Signaturzeitpunkts.", e);
		}
	}

	// Sets the EN/SN status for ENSN documents only; other types, and ENSN documents without any
	// IndicatorEN element, keep the Unknown status.
	private void checkENSN(final Document doc) throws BMUException
	{
		if (BMUMessageTypeEnum.ENSNDokument.equals(_bmuMsgTypeEnum))
		{
			try
			{
				final XPathFassade xpf = XPathFassade.getInstance();
				final Element docElem = doc.getDocumentElement();
				final boolean indicatorENSet = xpf.evalBool(docElem, "count(/descendant::en:IndicatorEN) > 0");
				if (indicatorENSet)
				{
					// The last IndicatorEN in document order decides: 'true' or 1 gives EN, any
					// other value gives SN.
					final boolean indicatorEN =
					    xpf.evalBool(docElem, "/descendant::en:IndicatorEN[last()]='true' or /descendant::en:IndicatorEN[last()]=1");
					if (indicatorEN)
					{
						_en = ENStatus.EN;
					}
					else
					{
						_en = ENStatus.SN;
					}
				}
				else
				{
					LOGGER.error("IndicatorEN ist nicht gesetzt, Klassifikation in EN/SN nicht möglich!");
				}
			}
			catch (final XPathExpressionException e)
			{
				LOGGER.error("Fehler bei der Klassifizierung auf EN/SN", e);
				throw new BMUException("Fehler bei der Klassifizierung auf EN/SN", e);
			}
		}
	}

	/**
	 * @see de.braravel.bmu.rule.BMUMessageType#getFXSDokumentList()
	 */
	@Override
	public List<FXSDokument> getFXSDokumentList()
	{
		// Returns the internal list that checkFXS appends to, so changes by the caller are visible
		// in this instance.
		return _fxsDokumentList;
	}
}
