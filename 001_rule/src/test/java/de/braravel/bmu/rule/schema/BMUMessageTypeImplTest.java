/*
 * Checks how BMUMessageTypeImpl classifies a parsed DOM document. It reads the document type,
 * version and message UUID from a bare root or from an msg:Nachricht wrapper. It also reads the
 * document number, sub-documents, EN status and signature data from the content. Further tests
 * cover free XML structures from a configuration loaded into the RuleFactory, and BMUKopfdaten.
 * BMUKopfdaten reads the header of a message and writes it back with sender and recipient swapped.
 * Documents are built as strings around root() or read from test resources.
 */
package de.braravel.bmu.rule.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.BMUVersion;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Message type, header and signature data found in a document.
 */
class BMUMessageTypeImplTest {

	/**
	 * Declares every prefix these test documents use except the root's own prefix p, which root()
	 * binds itself.
	 */
	private static final String NS = " xmlns:msg='uri:BMU_Waste_Interface/Message' xmlns:lib='uri:BMU_Waste_Interface/Bibliothek'"
			+ " xmlns:en='uri:BMU_Waste_Interface/EN' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'"
			+ " xmlns:xades='http://uri.etsi.org/01903/v1.3.2#'";

	private static Document parse(String xml) throws BMUException {
		return DocumentController.parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String root(BMUMessageTypeEnum type, String content) {
		// The root element is named after the enum constant, and prefix p is bound to that type's
		// namespace URI. Spezifikationsversion is fixed at 1.03, which the bare case expects back
		// as V103.
		return "<p:" + type + " xmlns:p='" + type.getNS().getUri() + "'" + NS + " lib:Spezifikationsversion='1.03'>" + content
				+ "</p:" + type + ">";
	}

	@ParameterizedTest
	@EnumSource(BMUMessageTypeEnum.class)
	void classifiesEveryTypeBareAndWrapped(BMUMessageTypeEnum type) throws BMUException {
		BMUMessageType bare = BMUMessageTypeImpl.getMessageType(parse(root(type, "")));
		assertEquals(type, bare.getEnumType());
		assertFalse(bare.isMessage());
		assertEquals(BMUVersion.V103, bare.getVersion());
		assertNull(bare.getMsgUUID());
		// The name uses the namespace's own prefix, not p from the document. For example, a type
		// whose namespace prefix is en gives "en:" plus the type, even though the document wrote
		// p.
		assertEquals(type.getNS().getPrefix() + ":" + type, bare.getName());

		BMUMessageType wrapped = BMUMessageTypeImpl.getMessageType(parse("<msg:Nachricht" + NS
				+ " lib:Spezifikationsversion='1.04' msg:MsgUUID='u-1'><msg:Nutzdaten>" + root(type, "")
				+ "</msg:Nutzdaten></msg:Nachricht>"));
		assertEquals(type, wrapped.getEnumType());
		assertTrue(wrapped.isMessage());
		assertEquals(BMUVersion.V104, wrapped.getVersion());
		assertEquals("u-1", wrapped.getMsgUUID());
	}

	@Test
	void messageWithoutPayloadIsAFormatError() {
		// A message with no msg:Nutzdaten, and so no payload to classify, throws BMUException
		// instead of giving a type.
		assertThrows(BMUException.class, () -> BMUMessageTypeImpl.getMessageType(parse("<msg:Nachricht" + NS + "/>")));
	}

	@Test
	void eudinDocumentPrefixFindsTheDocument() throws Exception {
		Document doc = parse("<c:EUDINConfirmationOfMessageReceipt xmlns:c='usr:EUDINConfirmationOfMessageReceipt:2:1'/>");
		// The document binds prefix c, but the XPath uses userrsm. The count is 1, so XPathFassade
		// binds userrsm to the same namespace URI.
		assertTrue(XPathFassade.getInstance().evalBool(doc.getDocumentElement(), "count(/userrsm:EUDINConfirmationOfMessageReceipt) = 1"));
	}

	@Test
	void mitteilungWithNachweisNrCountsAsEnsn() throws BMUException {
		String nr = "<en:Nachweisnummer><lib:NachweisNr>ENA1</lib:NachweisNr></en:Nachweisnummer>";
		assertEquals(BMUMessageTypeEnum.Mitteilung,
				BMUMessageTypeImpl.getMessageType(parse(root(BMUMessageTypeEnum.Mitteilung, ""))).getEnumType());
		BMUMessageType type = BMUMessageTypeImpl.getMessageType(parse(root(BMUMessageTypeEnum.Mitteilung, nr)));
		// With a lib:NachweisNr inside en:Nachweisnummer, the type becomes ENSNDokument, and that
		// number is the document number.
		assertEquals(BMUMessageTypeEnum.ENSNDokument, type.getEnumType());
		assertEquals("ENA1", type.getDocNr());
	}

	@Test
	void readsNumberSubDocumentsEnStatusAndSignatures() throws BMUException {
		// The placeholders are the signature Id, the signing time and extra content inside
		// ds:Object.
		String sig = "<ds:Signature Id='%s'><ds:Object><xades:SigningTime>%s</xades:SigningTime>%s</ds:Object></ds:Signature>";
		Document doc = parse(root(BMUMessageTypeEnum.ENSNDokument, "<en:Layer>"
				+ "<en:ENSNVorlageLayer lib:LayerID='VOR1'>" + String.format(sig, "VOR1-Sig", "2020-01-01T00:00:00Z", "") + "</en:ENSNVorlageLayer>"
				+ "<en:ENSNERZLayer lib:LayerID='ERZ1'><en:NachweisID><en:VorlaeufigeENNr> V-42 </en:VorlaeufigeENNr></en:NachweisID>"
				+ "<en:IndicatorEN>true</en:IndicatorEN><en:IndicatorEN>false</en:IndicatorEN><en:EGFDokument/>"
				+ String.format(sig, "ERZ1-Sig", "2024-03-01T10:00:00Z", "<xades:SigningCertificateV2/>")
				+ String.format(sig, "ERZ2-Sig", "2024-02-01T10:00:00Z", "") + "<ds:Signature Id='ERZ3-Sig'/><ds:Signature/>"
				+ "</en:ENSNERZLayer></en:Layer>"));
		BMUMessageType type = BMUMessageTypeImpl.getMessageType(doc);
		// The number " V-42 " is read with its blanks trimmed.
		assertEquals("V-42", type.getDocNr());
		// The en:EGFDokument element is the only nested document here, and the type reports
		// sub-documents.
		assertTrue(type.hasSubDocs());
		// the last IndicatorEN decides
		assertEquals(BMUMessageType.ENStatus.SN, type.getENStatus());
		// The Ids are listed in document order across layers. ERZ3-Sig has no ds:Object and is
		// still listed, but the last ds:Signature has no Id and is not.
		assertEquals(List.of("VOR1-Sig", "ERZ1-Sig", "ERZ2-Sig", "ERZ3-Sig"), type.getSigIds());
		// Only ERZ1-Sig has xades:SigningCertificateV2, and only it counts as eIDAS.
		assertTrue(type.getSignatureVerificationResult("ERZ1-Sig").isEIDAS());
		assertFalse(type.getSignatureVerificationResult("ERZ2-Sig").isEIDAS());
		// the template layer's signature counts for the last signing time only; one without time counts for neither
		assertEquals("2024-02-01T10:00:00Z",
				type.getFirstSignTime().toInstant().toString());
		// The latest of all three times is ERZ1's 2024-03-01.
		assertEquals("2024-03-01T10:00:00Z", type.getLastSignTime().toInstant().toString());
	}

	@Test
	void findsConfiguredFreeXmlStructures(@TempDir File dir) throws Exception {
		// A minimal schema with target namespace uri:test/fxs that declares only the element
		// Daten.
		Files.writeString(new File(dir, "t.xsd").toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
				+ " targetNamespace='uri:test/fxs'><xs:element name='Daten'/></xs:schema>");
		File config = new File(dir, "fxs.xml");
		// Registers one free structure of schema 1: it is recognized by its root element name, and
		// its document number is found with DokNrXPath.
		Files.writeString(config.toPath(), "<FXSConfig id='T2' name='Test'><Version>1.04</Version>"
				+ "<FXSSchema id='1'><NSUri>uri:test/fxs</NSUri><Location>t.xsd</Location><Prefix>t</Prefix></FXSSchema>"
				+ "<FXS schemaID='1'><Version>1.04</Version><Id>DATEN</Id><Name>Testdaten</Name>"
				+ "<DokNrXPath>/descendant::t:Daten</DokNrXPath><RootElementName>Daten</RootElementName></FXS></FXSConfig>");
		// The schema Location t.xsd is given relative to the directory passed as the second
		// argument. The configuration is loaded on the RuleFactory singleton.
		RuleFactory.getInstance().loadFXSConfig(config, dir);
		// The first free structure has lib:id and lib:NamespaceURI and a t:Daten root. The second
		// has neither attribute and an unregistered root, t:Anderes.
		Document doc = parse(root(BMUMessageTypeEnum.ENSNDokument, "<en:FreieXMLStruktur lib:id='F1' lib:NamespaceURI='uri:test/fxs'>"
				+ "<t:Daten xmlns:t='uri:test/fxs'/></en:FreieXMLStruktur><en:FreieXMLStruktur><t:Anderes xmlns:t='uri:test/fxs'/>"
				+ "</en:FreieXMLStruktur>"));
		BMUMessageType type = BMUMessageTypeImpl.getMessageType(doc);
		// Only the structure with the configured root element is listed.
		assertEquals(1, type.getFXSDokumentList().size());
		// The string form carries the configured name and the document's lib:id.
		assertTrue(type.getFXSDokumentList().get(0).toString().contains("Testdaten, Id: F1"));
	}

	@Test
	void readsHeaderAndWritesItSwapped() throws Exception {
		Document doc = DocumentController.parse(new File("src/test/resources/de/braravel/bmu/rule/beispiel-ensn.xml"));
		BMUKopfdaten kopf = BMUKopfdaten.getKopfdaten(doc);
		// The sender address in the sample file is a text address, so the cast to BMUZugangText
		// holds.
		assertEquals("erzeuger@example.org", ((BMUKopfdaten.BMUZugangText) kopf.getAbsender()).getText());
		assertEquals(BMUKopfdaten.Zugangstyp.OSCI, kopf.getEmpfaenger().getZugangstyp());
		assertNull(kopf.getAntwort());

		// toXml only uses doc to create the new elements. The result has sender and recipient
		// swapped.
		Element swapped = kopf.toXml(doc);
		Element absender = (Element) swapped.getFirstChild();
		assertEquals("Absender", absender.getLocalName());
		assertEquals("B12345678", absender.getElementsByTagNameNS(Namespace.TypenBibliothek.getUri(), "BehoerdlicheNr")
				.item(0).getTextContent());
		assertEquals("erzeuger@example.org", absender.getNextSibling().getTextContent());
		// a bare document has no header
		assertNull(BMUKopfdaten.getKopfdaten(parse(root(BMUMessageTypeEnum.BGSDokument, ""))).toXml(doc));
	}

	@Test
	void headerRoleMayBeMissingButNotUnknown() throws Exception {
		String xml = new String(Files.readAllBytes(new File("src/test/resources/de/braravel/bmu/rule/beispiel-ensn.xml").toPath()),
				StandardCharsets.UTF_8);
		// The sender's ATBRolle attribute is removed before the header is read.
		BMUKopfdaten kopf = BMUKopfdaten.getKopfdaten(parse(xml.replace(" lib:ATBRolle=\"BEH\"", "")));
		Element absender = (Element) kopf.toXml(parse(xml)).getFirstChild();
		// With no role read, the written number element two levels below Absender gets no ATBRolle
		// attribute.
		assertFalse(((Element) absender.getFirstChild().getFirstChild()).hasAttributeNS(Namespace.TypenBibliothek.getUri(), "ATBRolle"));
		// Every "BEH" value is replaced by "BVE", which is not a known role, and reading the
		// header throws BMUException.
		assertThrows(BMUException.class, () -> BMUKopfdaten.getKopfdaten(parse(xml.replace("\"BEH\"", "\"BVE\""))));
	}
}
