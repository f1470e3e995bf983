package de.braravel.bmu.rule.impl;

import static de.braravel.bmu.rule.impl.RuleTestSupport.assertMessages;
import static de.braravel.bmu.rule.impl.RuleTestSupport.def;
import static de.braravel.bmu.rule.impl.RuleTestSupport.parse;
import static de.braravel.bmu.rule.impl.RuleTestSupport.rule;
import static de.braravel.bmu.rule.impl.RuleTestSupport.run;
import static de.braravel.bmu.rule.impl.RuleTestSupport.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.MeldungTyp.FehlerStufe;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.def.RuleDefImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Schema rules and FXSTyp against the schema sets: each reports its fault; the document without
 * it passes validation at parse and gets no result.
 */
class RuleImplSchemaTest {

	/**
	 * Wrapper with header data. A bare BGSDokument fails SchemaNachricht, and the same document
	 * inside this wrapper passes.
	 */
	private static final String MSG = "<msg:Nachricht " + RuleTestSupport.NS
			+ " lib:Spezifikationsversion='1.04' msg:MsgUUID='12345678-1234-1234-1234-123456789abc'>"
			+ "<msg:Kopfdaten><msg:Absender lib:Zugangstyp='SONST'><lib:Text>A</lib:Text></msg:Absender></msg:Kopfdaten>"
			+ "<msg:Nutzdaten>";
	private static final String BGS_OK = xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>1</bgs:Menge></bgs:Daten>");
	/** Valid in the 1.04a set; the dt set refuses text outside DIN SPEC 91379. */
	private static final String OMEGA = xml("en:ENSNDokument", "<en:Abfallbezeichnung>" + "\u03a9".repeat(80) + "</en:Abfallbezeichnung>");

	/**
	 * Container A1 holding an AGS document. more goes before the nested element, and indicator
	 * ends up in its IndicatorEN.
	 */
	private static String ags(String indicator, String more) {
		return "<en:AGSBescheid lib:id='A1'>" + more + "<ags:AGSBescheid xmlns:ags='uri:BMU_Waste_Interface/AGS'>"
				+ "<en:IndicatorEN>" + indicator + "</en:IndicatorEN></ags:AGSBescheid></en:AGSBescheid>";
	}

	/**
	 * OMEGA is the passing document for SchemaValidation104a and the faulty one for
	 * SchemaValidationDT. FXSTyp messages carry the container id before the error code.
	 */
	static Stream<Arguments> rules() {
		return Stream.of(
				Arguments.of("SchemaValidation104a",
						xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>viel</bgs:Menge></bgs:Daten>"),
						new String[] { "cvc-datatype-valid", "cvc-type" }, OMEGA),
				Arguments.of("SchemaValidationDT", OMEGA, new String[] { "cvc-pattern-valid", "cvc-type" },
						xml("en:ENSNDokument", "<en:Abfallbezeichnung>M\u00fcller</en:Abfallbezeichnung>")),
				Arguments.of("SchemaNachricht", xml("bgs:BGSDokument", ""), new String[] { null },
						MSG + "<bgs:BGSDokument/></msg:Nutzdaten></msg:Nachricht>"),
				Arguments.of("SchemaNoPrefix", xml("bgs:BGSDokument", "<bgs:Daten><Menge>1</Menge></bgs:Daten>"),
						new String[] { "../bgs:Daten/Menge" }, BGS_OK),
				// one result for the declaration, none for the elements in its scope
				Arguments.of("SchemaDefaultNS",
						xml("bgs:BGSDokument", "<Daten xmlns='uri:BMU_Waste_Interface/BGS'><Menge>1</Menge></Daten>"),
						new String[] { "../bgs:BGSDokument/Daten" }, BGS_OK),
				// a foreign element in the container, then the schema errors of the allowed one;
				// a container of another message type is not checked
				Arguments.of("FXSTyp", xml("en:ENSNDokument", ags("vielleicht", "<x:Foo xmlns:x='urn:x'/>")),
						new String[] { "A1", "A1, cvc-datatype-valid", "A1, cvc-type" },
						xml("en:ENSNDokument", ags("true", "") + "<ntz:Notifzierung xmlns:ntz='uri:BMU_Waste_Interface/Ntz'>"
								+ "<x:Foo xmlns:x='urn:x'/></ntz:Notifzierung>")));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("rules")
	void reportsFaultOnlyWhereItIs(String name, String faulty, String[] expected, String clean) throws Exception {
		RuleImpl rule = rule(name);
		List<RuleResult> results = run(rule, parse(faulty));
		assertMessages(results, expected);
		// The long text makes the message exceed the limit, so it is cut to exactly MAX_MSG_LEN.
		if (rule instanceof RuleImplSchemaValidationDT) { // a long message is cut
			assertEquals(RuleImplSchemaValidationDT.MAX_MSG_LEN, results.get(0).getMessage().length());
		}
		// validation at parse through ID_042
		RuleDefImpl id042 = def("SchemaValidation104a", FehlerStufe.FATAL, true);
		id042.setId("ID_042");
		// No Bezug defs are given, since only parsing uses this set.
		RuleSetImpl ruleSet = new RuleSetImpl(List.of(RuleImpl.newRuleImpl(id042)), null, null);
		// UTF-8 keeps the non-ASCII characters intact for validation.
		assertMessages(run(rule, DocumentController.parseBMU(clean.getBytes(StandardCharsets.UTF_8), ruleSet)));
	}
}
