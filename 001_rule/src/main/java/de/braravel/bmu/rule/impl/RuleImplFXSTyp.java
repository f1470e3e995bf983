/*
 * Checks that the child elements of certain free-XML-structure containers are allowed embedded
 * documents and that those documents are schema valid. FXSTyp pairs an XPath selecting the
 * container children with the FXSDoc kinds, each a local name plus namespace URI, accepted there
 * and with the message types for which that container is checked. execute walks every FXSTyp whose
 * message types include the document's type, runs its XPath, and for each child either reports one
 * result when no FXSDoc matches or validates a copy and reports each schema error. One running
 * counter numbers all results from 1.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.SchemaValidator;
import de.braravel.bmu.rule.util.XmlUtils;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Prüft, dass unter bestimmten Knoten innerhalb der Freien XML Struktur nur gültige Dokumente stehen.
 */
public final class RuleImplFXSTyp extends RuleImpl
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant names an allowed root element by local name and namespace URI; NTZ_G11 and
	 * VBF_G11 share the same pair, so both accept the same element.
	 */
	private enum FXSDoc {
		AGSBESCHEID("AGSBescheid", "uri:BMU_Waste_Interface/AGS"),
		DA("Deklarationsanalyse", "uri:BMU_Waste_Interface/DA"),
		NTZ("EUDINNotificationDocument", "usr:EUDINNotificationDocument:2:1"),
		VBF_WR("EUDINCertificateOfWasteReceiptDocument", "usr:EUDINCertificateOfWasteReceiptDocument:2:1"),
		VBF_WD("EUDINCertificateOfWasteRecoveryDisposalDocument", "usr:EUDINCertificateOfWasteRecoveryDisposalDocument:2:1"),
		VBF_WM("EUDINWasteMovementDocument", "usr:EUDINWasteMovementDocument:2:1"),
		COMR("EUDINConfirmationOfMessageReceipt", "usr:EUDINConfirmationOfMessageReceipt:2:1"),
		WTS ("EUDINWasteTransportStatement", "usr:EUDINWasteTransportStatement:2:1"),
		BTR_UM("Antragsobjekt", "urn:de:bmu:eanv:zks:ZKSBetriebUmhang:1:04"),
		NTZ_G11("Message", "Waste-WG-2018-Message"),
		VBF_G11("Message", "Waste-WG-2018-Message");

		private String _nodeName;
		private String _nsURI;

		private FXSDoc(final String nodeName, final String nsURI) {
			_nodeName = nodeName;
			_nsURI = nsURI;
		}
	};

	/**
	 * _parentTypes lists the message types for which the XPath is run; documents of any other type
	 * skip that entry entirely.
	 */
	private enum FXSTyp {
		AGSBESCHEID(
				"/descendant::en:AGSBescheid/*",
				new FXSDoc[]{FXSDoc.AGSBESCHEID},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.ENSNDokument }
				),
		DA(
				"/descendant::en:Deklarationsanalyse/*",
				new FXSDoc[]{FXSDoc.DA},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.ENSNDokument, BMUMessageTypeEnum.DADokument, BMUMessageTypeEnum.RegisterAuszug}
				),
		NTZ(
				"/descendant::ntz:Notifzierung/*",
				new FXSDoc[]{FXSDoc.NTZ, FXSDoc.NTZ_G11},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.Abfallverbringungsdokument,}
				),
		VBF(
				"/descendant::ntz:VersandBegleitformular/*",
		        new FXSDoc[]{FXSDoc.VBF_WR, FXSDoc.VBF_WD, FXSDoc.VBF_WM, FXSDoc.VBF_G11},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.Abfallverbringungsdokument,}
				),
		COMR(
				"/descendant::ntz:CoMR-Dokument/*",
		        new FXSDoc[]{FXSDoc.COMR},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.Abfallverbringungsdokument,}
				),
		WTS(
				"/descendant::ntz:WasteTransportStatement/*",
		        new FXSDoc[]{FXSDoc.WTS},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.Abfallverbringungsdokument,}
				),
		BTR_UM(
				"/descendant::zks:FreieXMLStruktur[parent::zks:Antrag]/*",
		        new FXSDoc[]{FXSDoc.BTR_UM},
				new BMUMessageTypeEnum[]{BMUMessageTypeEnum.Registrierungsantrag, BMUMessageTypeEnum.RegistrierungsantragZKS}
				);

		private String _xPath;
		private FXSDoc [] _fxsDocs;
		private BMUMessageTypeEnum [] _parentTypes;

		private FXSTyp(final String xPath, final FXSDoc [] fxsDocs, final BMUMessageTypeEnum [] parentTypes) {
			_xPath = xPath;
			_fxsDocs = fxsDocs;
			_parentTypes = parentTypes;
		}
	};

	private static final Log LOGGER = LogFactory.getLog(RuleImplFXSTyp.class);

	/**
	 * Konstruktor.
	 *
	 * @param ruleDef RuleDef
	 */
	public RuleImplFXSTyp(final RuleDef ruleDef)
	{
		super(ruleDef);
	}

	/**
	 * Copies node with all its descendants into a fresh document so the schema validator sees it
	 * as a standalone root, leaving the source document unchanged. i is the first result number to
	 * use; each SAXParseException gets the next number and the text "id, message", so the caller
	 * advances its counter by the size of the returned list.
	 */
	private List<RuleResult> validateSubDoc(final Node node, final int i, final String id) throws BMUException {
		LOGGER.debug("Validating sub-structure with id: "+id);
		int j = i;
		final List<RuleResult> resList = new ArrayList<RuleResult>();
		// Hier brauche ich ein gültiges Dokument
		final Document doc = XmlUtils.newDocument(true);
		final Node childNode = doc.importNode(node, true);
		doc.appendChild(childNode);
		doc.normalizeDocument();
		final SchemaValidator.ValidationErrorHandler handler = SchemaValidator.getInstance().validate(doc.getDocumentElement());
		// A null handler is treated as a failure of validation itself and aborts the whole rule,
		// unlike schema errors, which become results.
		if (handler == null) {
			LOGGER.error("Error validating document");
			throw new BMUException("Error validating document");
		} else {
			final List<SAXParseException> spexList = handler.getErrorList();
			if (!spexList.isEmpty()){
				for (final SAXParseException spex : spexList) {
					final RuleResult rr = new RuleResultImpl(getRuleDef(), j++, id + ", "  + spex.getMessage());
					resList.add(rr);
				}
			} 
		}
		return resList;
	}
	
	/* (non-Javadoc)
	 * @see de.braravel.bmu.rule.impl.RuleImpl#execute(de.braravel.bmu.rule.BMUDokument)
	 */
	@Override
	public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException
	{
		final List<RuleResult> ruleResultList = new ArrayList<RuleResult>();

		final Document doc = bmuDok.getDocument();

		NodeList elemList = null;
		Element elem = null;
		int i = 1;
		// i is shared across all FXSTyp entries, so results from different containers get
		// consecutive numbers; for example two schema errors under Deklarationsanalyse take 1 and
		// 2, and a following unaccepted child takes 3.
		for (final FXSTyp fxsTyp : FXSTyp.values()) {
			boolean matchesType = false;
			for (final BMUMessageTypeEnum type : fxsTyp._parentTypes) {
				// Compares against the enum behind the document's message type; when no listed
				// type matches, the entry's XPath is never evaluated.
				if (type.equals(bmuDok.getMessageType().getEnumType())) {
					matchesType = true;
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("type match: "+ type);
					}
				}

			}
			if (matchesType) {
				try {
					elemList = XPathFassade.getInstance().evaluateNodeList(doc, fxsTyp._xPath);
					for (int j = 0; j < elemList.getLength(); j++) {
						elem = (Element) elemList.item(j);
						// The id is read from the container, the parent of the selected child, so
						// all children of one container report the same id.
						final String id = XPathFassade.getInstance().evaluate(elem, "parent::*/@lib:id");

						// Prüfe, ob das Dokument zu einem der geforderten Dokument-Typen passt
						boolean matchesDoc = false;
						for (final FXSDoc fxsDoc : fxsTyp._fxsDocs) {
							// Both local name and namespace URI must match; a Message element in
							// another namespace, or an AGSBescheid root under a
							// Deklarationsanalyse container, is rejected.
							if (fxsDoc._nodeName.equals(elem.getLocalName()) &&
								fxsDoc._nsURI.equals(elem.getNamespaceURI())) {
								matchesDoc = true;
								if (LOGGER.isTraceEnabled()) {
									LOGGER.trace("doc match: " + fxsDoc);
								}
								break;
							}
						}

						if (matchesDoc) {
							// Passendes Dokument gegen das Schema validieren
							final List<RuleResult> resList = validateSubDoc(elem, i, id);
							i+=resList.size();
							ruleResultList.addAll(resList);
						} else {
							// Fehler
							final RuleResult ruleResult = new RuleResultImpl(getRuleDef(), i++, id);
							ruleResultList.add(ruleResult);
						}
					}
				} catch (final XPathExpressionException e) {
					throw new BMUException("Fehler beim Prüfen", e);
				}
			}
		}
		return ruleResultList;
	}


	/**
	 * Liefert Dokumentation der Prüfung.
	 * @return String
	 */
	public static String getTechDoc()
	{
		// Lists the XPath of every FXSTyp entry, one per line; the accepted document kinds and
		// message types are not included.
		final StringBuilder builder = new StringBuilder();
		builder.append("XPath für AGSBescheid: ");
		builder.append(FXSTyp.AGSBESCHEID._xPath);
		builder.append("\n");
		builder.append("XPath für Deklarationsanalyse: ");
		builder.append(FXSTyp.DA._xPath);
		builder.append("\n");
		builder.append("XPath für Notifizierung: ");
		builder.append(FXSTyp.NTZ._xPath);
		builder.append("\n");
		builder.append("XPath für Versandbegleitformular: ");
		builder.append(FXSTyp.VBF._xPath);
		builder.append("\n");
		builder.append("XPath für EUDINConfirmationOfMessageReceipt: ");
		builder.append(FXSTyp.COMR._xPath);
		builder.append("\n");
		builder.append("XPath für EUDINWasteTransportStatement: ");
		builder.append(FXSTyp.WTS._xPath);
		builder.append("\n");
		builder.append("XPath für FreieXMLStruktur in Registrierungsantrag: ");
		builder.append(FXSTyp.BTR_UM._xPath);

		return builder.toString();
	}

}
