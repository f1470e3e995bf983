/*
 * Tests DocumentController against one example ENSN message. It covers plain parsing from bytes,
 * file, stream and classpath path, a serialization round trip, and refusal of DOCTYPE and
 * malformed input. It also covers BMU parsing, whose failures arrive as BMUParseException carrying
 * a RuleSetResult with a status and a receipt. The default rule set is built once before all tests
 * and handed to every parseBMU call. One test flips the global parse validation switch and
 * restores it in finally.
 */
package de.braravel.bmu.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.error.BMUParseException;
import de.braravel.bmu.rule.impl.BMUDokumentImpl;
import de.braravel.bmu.rule.impl.RuleSetResultImpl;
import de.braravel.bmu.rule.schema.Namespace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parsing plain XML and BMU documents, with the parse and schema error paths.
 */
class DocumentControllerTest {

	/**
	 * The same string serves as the classpath resource path and, prefixed with src/test/resources,
	 * as the file path, so both point at one file.
	 */
	static final String BEISPIEL = "/de/braravel/bmu/rule/beispiel-ensn.xml";
	static final File BEISPIEL_FILE = new File("src/test/resources" + BEISPIEL);

	static RuleSet _ruleSet;

	@BeforeAll
	static void ruleSet() throws BMUException {
		RuleFactory rf = RuleFactory.getInstance();
		_ruleSet = rf.createRuleSet(rf.getDefaultRuleSetDef());
	}

	static byte[] beispiel() throws Exception {
		return Files.readAllBytes(BEISPIEL_FILE.toPath());
	}

	@Test
	void parsesPlainXmlFromEverySourceAndSerializes() throws Exception {
		byte[] data = beispiel();
		// Four sources of the same bytes (array, File, stream and resource path) must each yield a
		// Nachricht root.
		Document[] docs = { DocumentController.parse(data), DocumentController.parse(BEISPIEL_FILE),
				DocumentController.parse(new ByteArrayInputStream(data)), DocumentController.parse(BEISPIEL) };
		for (Document doc : docs) {
			assertEquals("Nachricht", doc.getDocumentElement().getLocalName());
		}
		// Serializing and parsing again must keep namespaced content, checked on the first
		// NachweisNr.
		Document again = DocumentController.parse(DocumentController.serialize(docs[0]));
		assertEquals("ENA1234567", again.getElementsByTagNameNS(Namespace.TypenBibliothek.getUri(), "NachweisNr")
				.item(0).getTextContent());
	}

	@Test
	void refusesDoctypeAndBrokenXml() {
		// An internal entity declaration is refused as BMUException, as are mismatched tags and a
		// file that does not exist.
		byte[] doctype = "<!DOCTYPE a [<!ENTITY x 'y'>]><a>&x;</a>".getBytes(StandardCharsets.UTF_8);
		assertThrows(BMUException.class, () -> DocumentController.parse(doctype));
		assertThrows(BMUException.class, () -> DocumentController.parse("<a><b></a>".getBytes(StandardCharsets.UTF_8)));
		assertThrows(BMUException.class, () -> DocumentController.parse(new File("gibt-es-nicht.xml")));
	}

	@Test
	void parsesBmuDocumentFromEverySource() throws Exception {
		byte[] data = beispiel();
		BMUDokument[] docs = { DocumentController.parseBMU(data, _ruleSet),
				DocumentController.parseBMU(new ByteArrayInputStream(data), _ruleSet),
				DocumentController.parseBMU(new ByteArrayInputStream(data), data.length, _ruleSet),
				DocumentController.parseBMU(BEISPIEL_FILE, _ruleSet), DocumentController.parseBMU(BEISPIEL, _ruleSet) };
		for (BMUDokument doc : docs) {
			assertEquals(BMUMessageTypeEnum.ENSNDokument, doc.getMessageType().getEnumType());
			assertEquals("ENA1234567", doc.getMessageType().getDocNr());
		}
		// Only sources with a known length report it as size: the byte array gives data.length,
		// while the resource path at index 4 gives -1.
		assertEquals(data.length, docs[0].getSize());
		assertEquals(-1, docs[4].getSize());
	}

	@Test
	void brokenXmlGivesParseErrorWithReceipt() throws BMUException {
		// For an unclosed start tag, the exception carries a result with status PARSE_ERROR, the
		// ParseError rule as first entry and FATAL as highest Stufe.
		BMUParseException e = assertThrows(BMUParseException.class,
				() -> DocumentController.parseBMU("<msg:Nachricht".getBytes(StandardCharsets.UTF_8), _ruleSet));
		RuleSetResult result = e.getRuleSetResult();
		assertEquals(RuleSetResult.Status.PARSE_ERROR, result.getStatus());
		assertEquals("ParseError", result.getList().get(0).getRuleDef().getName());
		assertEquals(MeldungTyp.FehlerStufe.FATAL, result.getHoechsteFehlerstufe());
		Element quittung = assertReceipt(result);
		// With no message readable, the receipt refers to the fixed UUID_FEHLER instead of a
		// message UUID.
		assertEquals(RuleSetResultImpl.UUID_FEHLER, quittung.getAttributeNS(Namespace.Nachricht.getUri(), "BezugMsgUUID"));
		// a missing file takes the same path
		assertEquals(RuleSetResult.Status.PARSE_ERROR, assertThrows(BMUParseException.class,
				() -> DocumentController.parseBMU(new File("gibt-es-nicht.xml"), _ruleSet)).getRuleSetResult().getStatus());
	}

	@Test
	void schemaErrorGivesSchemaErrorUnlessValidationIsOff() throws Exception {
		// Putting a non-boolean word into IndicatorEN keeps the XML well formed but breaks the
		// schema, which the SchemaValidation104a rule reports.
		byte[] invalid = new String(beispiel(), StandardCharsets.UTF_8)
				.replace("<en:IndicatorEN>true", "<en:IndicatorEN>vielleicht").getBytes(StandardCharsets.UTF_8);
		BMUParseException e = assertThrows(BMUParseException.class, () -> DocumentController.parseBMU(invalid, _ruleSet));
		assertEquals(RuleSetResult.Status.SCHEMA_ERROR, e.getRuleSetResult().getStatus());
		assertEquals("SchemaValidation104a", e.getRuleSetResult().getList().get(0).getRuleDef().getName());
		assertReceipt(e.getRuleSetResult());

		// The switch is static, so it is reset in finally to keep other tests validating; with
		// validation off, the invalid bytes parse and the ENStatus is still read.
		BMUDokumentImpl.setValidateParse(false);
		try {
			assertEquals(BMUMessageType.ENStatus.SN, DocumentController.parseBMU(invalid, _ruleSet).getMessageType().getENStatus());
		} finally {
			BMUDokumentImpl.setValidateParse(true);
		}
	}

	@Test
	void osciEnvelopeParsesWithoutValidation() throws Exception {
		// A minimal envelope in the osci namespace with an empty Body is recognized as Envelope
		// instead of raising a schema error.
		byte[] envelope = ("<osci:Envelope xmlns:osci='" + Namespace.osci.getUri() + "'><osci:Body/></osci:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		BMUDokument doc = DocumentController.parseBMU(envelope, _ruleSet);
		assertEquals(BMUMessageTypeEnum.Envelope, doc.getMessageType().getEnumType());
	}

	private static Element assertReceipt(RuleSetResult result) throws BMUException {
		Element quittung = result.toQuittung().getDocumentElement();
		assertEquals("Quittung", quittung.getLocalName());
		return quittung;
	}
}
