/*
 * Checks the two schema sets of SchemaValidator, 104a and Dt, on sample documents from the schema
 * test resources. Each error list is joined into one string of SAX messages, so an empty string
 * means the element was accepted. The tests accept a valid sample of each namespace and make one
 * change to a sample to trigger a specific error code. The last test checks the text that
 * RuleSetResultImpl writes into a Quittung.
 */
package de.braravel.bmu.rule.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.MeldungTyp.FehlerKlasse;
import de.braravel.bmu.rule.MeldungTyp.FehlerStufe;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.def.MeldungTypImpl;
import de.braravel.bmu.rule.def.RuleDefImpl;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.impl.RuleResultImpl;
import de.braravel.bmu.rule.impl.RuleSetResultImpl;
import de.braravel.bmu.rule.util.XmlUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

class SchemaValidatorTest {

	private static Element load(String name) throws BMUException {
		// The named sample is parsed from the resource path of the schema tests, and only its root
		// element is validated.
		return DocumentController.parse("/de/braravel/bmu/rule/schema/" + name).getDocumentElement();
	}

	private static String errors104a(Element elem) throws BMUException {
		return messages(SchemaValidator.getInstance().validate104a(elem).getErrorList());
	}

	private static String errorsDt(Element elem) throws BMUException {
		return messages(SchemaValidator.getInstance().validateDt(elem).getErrorList());
	}

	/**
	 * Each message is followed by a newline. So an empty list gives "", and one error gives its
	 * message plus a newline.
	 */
	private static String messages(List<SAXParseException> errors) {
		StringBuilder sb = new StringBuilder();
		for (SAXParseException e : errors) {
			sb.append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	private static Element first(Element elem, Namespace ns, String localName) {
		// Returns the first matching descendant, or null if none matches, in which case the
		// callers' setTextContent would throw.
		return (Element) elem.getElementsByTagNameNS(ns.getUri(), localName).item(0);
	}

	@ParameterizedTest
	@ValueSource(strings = {"quittung.xml", "nachricht-ensn.xml", "bgs.xml", "adressantwort.xml", "regantrag.xml",
			"registerauszug.xml", "abfallverbringung.xml", "diwass.xml"})
	void bothSetsAcceptValidDocumentOfEachNamespace(String name) throws BMUException {
		Element doc = load(name);
		// Both sets must report nothing on every sample.
		assertEquals("", errors104a(doc));
		assertEquals("", errorsDt(doc));
	}

	@Test
	void dtSetRejectsNameOutsideDinSpec91379() throws BMUException {
		Element doc = load("adressantwort.xml");
		// The name gets a character outside the character set of DIN SPEC 91379. 104a still
		// accepts it, while Dt fails on a pattern facet.
		first(doc, Namespace.TypenBibliothek, "Name1").setTextContent("M\u30abller");
		assertEquals("", errors104a(doc));
		assertTrue(errorsDt(doc).contains("cvc-pattern-valid"), errorsDt(doc));
	}

	@Test
	void reportsUndeclaredRootWrongTypeAndMissingPart() throws BMUException {
		Document undeclared = XmlUtils.newDocument(true);
		undeclared.appendChild(undeclared.createElementNS(Namespace.EN.getUri(), "en:Unbekannt"));
		// A root element that no schema declares gives cvc-elt.1.
		assertTrue(errors104a(undeclared.getDocumentElement()).contains("cvc-elt.1"));

		Element bgs = load("bgs.xml");
		// A non-numeric quantity gives the decimal datatype error.
		first(bgs, Namespace.Begleitschein, "Menge").setTextContent("viel");
		assertTrue(errors104a(bgs).contains("'viel' is not a valid value for 'decimal'"), errors104a(bgs));

		Element quittung = load("quittung.xml");
		Node klasse = first(quittung, Namespace.Nachricht, "Klasse");
		// Removing the required msg:Klasse breaks the content model and gives
		// cvc-complex-type.2.4.
		klasse.getParentNode().removeChild(klasse);
		assertTrue(errors104a(quittung).contains("cvc-complex-type.2.4"), errors104a(quittung));
	}

	@Test
	void quittungWrittenByToQuittungIsValid() throws BMUException {
		MeldungTypImpl meldung = new MeldungTypImpl(FehlerKlasse.KEINSCHEMA, FehlerStufe.FEHLER, "Schemafehler", "S1", null);
		RuleDefImpl ruleDef = new RuleDefImpl("ID_043", "SchemaValidationDT", null, true, null, false, meldung, null, null, false);
		RuleResult bezug = new RuleResultImpl(ruleDef, 1, null);
		// The message text carries the same character that the Dt set rejects.
		List<RuleResult> results = List.of(new RuleResultImpl(ruleDef, 2, "Wert 'M\u30abller'"));
		// The result set is at level FEHLER and refers to the result with index 1. toQuittung
		// writes it as a DOM document.
		Document doc = new RuleSetResultImpl(null, null, results, bezug, FehlerStufe.FEHLER, null).toQuittung();
		Element root = doc.getDocumentElement();
		assertEquals("Quittung", root.getLocalName());
		// The character outside the set is written as X, so the text becomes 'MXller'.
		assertEquals("Wert 'MXller'", first(root, Namespace.Nachricht, "Text").getTextContent());
	}
}
