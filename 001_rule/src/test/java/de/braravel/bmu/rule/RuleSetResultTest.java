/*
 * Tests RuleSet.execute on the example ENSN message with the ASYS configuration, then inspects the
 * result: status, highest Stufe, the Bezug rule, messages added afterwards, ZKS messages taken
 * from the document, and the receipt built by toQuittung. It also saves and loads a result,
 * serializes the parsed document with Java serialization, and checks JaMon timing per rule. The
 * rule set and the document are built once before all tests and shared by them. Tests that add
 * messages do so on results they create themselves.
 */
package de.braravel.bmu.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jamonapi.MonitorFactory;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.impl.RuleImpl;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checking a document with a configured rule set: the result, its receipt, and keeping both.
 */
class RuleSetResultTest {

	private static RuleSet _ruleSet;
	private static BMUDokument _beispiel;

	@BeforeAll
	static void check() throws Exception {
		RuleFactory rf = RuleFactory.getInstance();
		// The example is parsed with the same set that later checks it.
		_ruleSet = rf.createRuleSet(rf.loadRuleSetDef(RuleFactory.RuleConfig.ASYS));
		_beispiel = DocumentController.parseBMU(DocumentControllerTest.BEISPIEL_FILE, _ruleSet);
	}

	@Test
	void checksDocumentAndWritesReceiptInMessage() throws BMUException {
		RuleSetResult result = _ruleSet.execute(_beispiel);
		assertEquals(RuleSetResult.Status.OK, result.getStatus());
		// The result is passed as the failure message, so a failing check shows what the rules
		// found.
		assertTrue(result.getList().isEmpty(), result.toString());
		assertEquals(MeldungTyp.FehlerStufe.INFO, result.getHoechsteFehlerstufe());
		// With no finding, the Bezug result uses the no-error RuleDef and the highest Stufe stays
		// INFO.
		assertEquals(_ruleSet.getRuleDefBezugNoError(), result.getBezugResult().getRuleDef());
		assertTrue(result.getBezugResult().getMessage().contains("ENA1234567, Pr\u00fcfzeitpunkt"));
		assertTrue(result.getBezugResult().getMessage().endsWith("Version der Pr\u00fcfbibliothek: " + Version.getVersion()));

		// the checked message names a recipient: the receipt is a message back to its sender
		Element nachricht = result.toQuittung().getDocumentElement();
		assertEquals("Nachricht", nachricht.getLocalName());
		Element quittung = (Element) nachricht.getElementsByTagNameNS(Namespace.Nachricht.getUri(), "Quittung").item(0);
		// The receipt carries the fixed UUID expected here as BezugMsgUUID and reports Klasse
		// KEINFEHLER, since nothing was found.
		assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", quittung.getAttributeNS(Namespace.Nachricht.getUri(), "BezugMsgUUID"));
		assertEquals("KEINFEHLER", quittung.getElementsByTagNameNS(Namespace.Nachricht.getUri(), "Klasse").item(0).getTextContent());
	}

	@ParameterizedTest
	@EnumSource(RuleFactory.RuleConfig.class)
	void everyRuleConfigChecksTheExample(RuleFactory.RuleConfig config) throws BMUException {
		RuleFactory rf = RuleFactory.getInstance();
		RuleSetResult result = rf.createRuleSet(rf.loadRuleSetDef(config)).execute(_beispiel);
		assertTrue(result.getList().isEmpty(), result.toString());
		// only the viewer leaves the signatures unchecked
		assertEquals(config == RuleFactory.RuleConfig.BMUVIEWER ? RuleSetResult.Status.SIGNATURES_NOT_VERIFIED
				: RuleSetResult.Status.OK, result.getStatus());
	}

	@Test
	void addedMessageRaisesStufeSwapsBezugAndEntersBareReceipt() throws Exception {
		// the ENSN document alone, without the message around it
		Element ensn = (Element) DocumentController.parse(DocumentControllerTest.BEISPIEL_FILE)
				.getElementsByTagNameNS(Namespace.EN.getUri(), "ENSNDokument").item(0);
		// The imported ENSN element becomes the root of a new namespace-aware document, which is
		// serialized and parsed as a BMU document.
		Document ensnDoc = XmlUtils.newDocument(true);
		ensnDoc.appendChild(ensnDoc.importNode(ensn, true));
		RuleSetResult result = _ruleSet.execute(DocumentController.parseBMU(DocumentController.serialize(ensnDoc), _ruleSet));

		// The arguments run Klasse, Stufe, Beschreibung, Code, Abhilfe; a WARNUNG raises the
		// highest Stufe and swaps the Bezug to the error RuleDef.
		result.addMeldung("SONSTIGES", "WARNUNG", "Nachtrag", "N1", "Nichts");
		assertEquals(MeldungTyp.FehlerStufe.WARNUNG, result.getHoechsteFehlerstufe());
		assertEquals(_ruleSet.getRuleDefBezugError(), result.getBezugResult().getRuleDef());
		// a milder message leaves the Stufe
		result.addMeldung("SONSTIGES", "INFO", "Hinweis", "N2", null);
		assertEquals(MeldungTyp.FehlerStufe.WARNUNG, result.getHoechsteFehlerstufe());
		// The INFO message is still kept, giving two added messages.
		assertEquals(2, result.getMeldungList().size());
		// A ZKS message goes to its own list and leaves the highest Stufe at WARNUNG, even at
		// FEHLER.
		result.addZKSMeldung("INHALTFEHLT", "FEHLER", "ZKS", "Z1", null);
		assertEquals(MeldungTyp.FehlerStufe.WARNUNG, result.getHoechsteFehlerstufe());
		assertEquals("Z1", result.getZKSMeldungList().get(0).getCode());

		Element quittung = result.toQuittung().getDocumentElement();
		// Without the message around the document, the receipt root is Quittung itself, not a
		// Nachricht.
		assertEquals("Quittung", quittung.getLocalName());
		// Bezug and the two added messages, not the ZKS message
		assertEquals(3, quittung.getElementsByTagNameNS(Namespace.Nachricht.getUri(), "Meldung").getLength());
	}

	@Test
	void zksMessagesOfTheDocumentAreTaken() throws Exception {
		// Inserts a ZKS Meldung in the svc namespace after en:VE; the result picks up its Klasse
		// and Abhilfe, and the status stays OK.
		String xml = new String(DocumentControllerTest.beispiel(), "UTF-8")
				.replace("</en:VE>", "</en:VE><svc:Meldung xmlns:svc='" + Namespace.svc.getUri() + "'><svc:Klasse>INHALTFALSCH</svc:Klasse>"
						+ "<svc:Stufe>FEHLER</svc:Stufe><svc:Beschreibung>Adresse</svc:Beschreibung><svc:Code>Z7</svc:Code>"
						+ "<svc:Abhilfe>Korrigieren</svc:Abhilfe></svc:Meldung>");
		RuleSetResult result = _ruleSet.execute(DocumentController.parseBMU(xml.getBytes("UTF-8"), _ruleSet));
		MeldungTyp zks = result.getZKSMeldungList().get(0);
		assertEquals(MeldungTyp.FehlerKlasse.INHALTFALSCH, zks.getKlasse());
		assertEquals("Korrigieren", zks.getAbhilfe());
		assertEquals(RuleSetResult.Status.OK, result.getStatus());
	}

	@Test
	void savedResultLoadsBack() throws BMUException {
		RuleSetResult result = _ruleSet.execute(_beispiel);
		// The added FEHLER must survive saving and loading, while the loaded status still reads
		// OK.
		result.addMeldung("ANHANG", "FEHLER", "Anhang fehlt", "A1", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RuleFactory.getInstance().saveRuleSetResult(out, result);
		RuleSetResult loaded = RuleFactory.getInstance().loadRuleSetResult(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(BMUMessageTypeEnum.ENSNDokument, loaded.getBMUDokument().getMessageType().getEnumType());
		assertEquals("ENA1234567", loaded.getBMUDokument().getMessageType().getDocNr());
		assertEquals(result.getBezugResult().getRuleDef().getId(), loaded.getBezugResult().getRuleDef().getId());
		assertEquals(MeldungTyp.FehlerStufe.FEHLER, loaded.getHoechsteFehlerstufe());
		assertEquals(RuleSetResult.Status.OK, loaded.getStatus());
		assertEquals("A1", loaded.getMeldungList().get(0).getCode());
		// lists that were empty when saved come back empty
		assertTrue(loaded.getList().isEmpty());
		assertTrue(loaded.getBMUDokument().getMessageType().getSigIds().isEmpty());
		assertTrue(loaded.getBMUDokument().getMessageType().getSignatureVerificationResultList().isEmpty());
	}

	@Test
	void documentSurvivesJavaSerialization() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Java serialization must carry the DOM document and the size along with the message type.
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(_beispiel);
		}
		BMUDokument copy;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			copy = (BMUDokument) ois.readObject();
		}
		assertEquals("ENA1234567", copy.getMessageType().getDocNr());
		assertEquals("Nachricht", copy.getDocument().getDocumentElement().getLocalName());
		assertTrue(copy.getSize() > 0);
	}

	@Test
	void jamonTimesEveryRule() throws BMUException {
		// The monitors are reset first so the hit count comes only from this run; the static
		// switch is turned off in finally for the other tests.
		MonitorFactory.reset();
		RuleImpl.setJaMonEnabled(true);
		try {
			_ruleSet.execute(_beispiel);
		} finally {
			RuleImpl.setJaMonEnabled(false);
		}
		// The monitor label joins rule class, rule id and document type as class-ID:DocType,
		// measured in ms.
		assertTrue(MonitorFactory.getMonitor("de.braravel.bmu.rule.impl.RuleImplSchemaValidation104a-ID_042:ENSNDokument", "ms.").getHits() > 0);
	}
}
