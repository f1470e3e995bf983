package de.braravel.bmu.rule.impl;

import static de.braravel.bmu.rule.impl.RuleTestSupport.assertMessages;
import static de.braravel.bmu.rule.impl.RuleTestSupport.parse;
import static de.braravel.bmu.rule.impl.RuleTestSupport.rule;
import static de.braravel.bmu.rule.impl.RuleTestSupport.run;
import static de.braravel.bmu.rule.impl.RuleTestSupport.xml;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class RuleImplSchemaTest {

	private static final String MSG = "<msg:Nachricht " + RuleTestSupport.NS
			+ " lib:Spezifikationsversion='1.04' msg:MsgUUID='12345678-1234-1234-1234-123456789abc'>"
			+ "<msg:Kopfdaten><msg:Absender lib:Zugangstyp='SONST'><lib:Text>A</lib:Text></msg:Absender></msg:Kopfdaten>"
			+ "<msg:Nutzdaten>";

	static Stream<Arguments> rules() {
		return Stream.of(
				Arguments.of("SchemaNachricht", xml("bgs:BGSDokument", ""), new String[] { null },
						MSG + "<bgs:BGSDokument/></msg:Nutzdaten></msg:Nachricht>"),
				Arguments.of("SchemaNoPrefix", xml("bgs:BGSDokument", "<bgs:Daten><Menge>1</Menge></bgs:Daten>"),
						new String[] { "../bgs:Daten/Menge" }, xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>1</bgs:Menge></bgs:Daten>")),
				Arguments.of("SchemaDefaultNS",
						xml("bgs:BGSDokument", "<Daten xmlns='uri:BMU_Waste_Interface/BGS'><Menge>1</Menge></Daten>"),
						new String[] { "../bgs:BGSDokument/Daten" },
						xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>1</bgs:Menge></bgs:Daten>")));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("rules")
	void reportsFaultOnlyWhereItIs(String name, String faulty, String[] expected, String clean) throws Exception {
		RuleImpl rule = rule(name);
		assertMessages(run(rule, parse(faulty)), expected);
		assertMessages(run(rule, parse(clean)));
	}
}
