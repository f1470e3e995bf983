/*
 * Runs the LayerID and ListIndex rules on faulty and corrected bodies for several message types.
 * The first body must yield the listed entries and the second none. layer() and idx() build empty
 * elements that carry a LayerID with an optional role, or a list index, so each row states its
 * layers and index sequences directly.
 */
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

/**
 * LayerID and ListIndex, per message type: the fault is reported, the document without it passes.
 */
class RuleImplLayerIndexTest {

	/**
	 * Indicator values that switch which prefixes an ENSN ERZ layer may carry. With true, BEF1 is
	 * reported and BVE1 passes; with false, ERZ1 is reported and BEF1 passes.
	 */
	private static final String EN = "<en:IndicatorEN>true</en:IndicatorEN>";
	private static final String SN = "<en:IndicatorEN>false</en:IndicatorEN>";

	/**
	 * A null role leaves out ATBRolle, so the id must fit the layer element itself, as ZWL1 in
	 * BGSERZLayer shows.
	 */
	private static String layer(String name, String rolle, String id) {
		return "<" + name + (rolle == null ? "" : " lib:ATBRolle='" + rolle + "'") + " lib:LayerID='" + id + "'/>";
	}

	/**
	 * Writes one empty element per index in the given order, keeping repeats and gaps; for
	 * example, idx("en:Kreis", 0, 1, 4) gives three elements.
	 */
	private static String idx(String name, int... indexes) {
		StringBuilder sb = new StringBuilder();
		for (int i : indexes) {
			sb.append("<").append(name).append(" lib:Index='").append(i).append("'/>");
		}
		return sb.toString();
	}

	/**
	 * In BGS, a Vorlage layer with role ERZ may not carry BEF1, but with role BEVERZ it carries
	 * BVE1. In UNS, an Ergaenzungslayer with role ENT may not be BEH1. Index lists start at 1, so
	 * a lone Sortiment 2 reports index 1 missing. In the FR row, an Anordnung list with Adressat 2
	 * passes after a BB list holding 1.
	 */
	static Stream<Arguments> rules() {
		return Stream.of(
				// ATBRolle of the layer, then the prefix fixed for the layer
				Arguments.of("LayerID", "bgs:BGSDokument",
						layer("bgs:BGSVorlageLayer", "ERZ", "BEF1") + layer("bgs:BGSERZLayer", null, "ZWL1")
								+ layer("bgs:BGSBEFLayer", null, "BEF1"),
						new String[] { "BEF1", "ZWL1" },
						layer("bgs:BGSVorlageLayer", "BEVERZ", "BVE1") + layer("bgs:BGSERZLayer", null, "ERZ1")),
				Arguments.of("LayerID", "bgs:UNSDokument",
						layer("bgs:UNSBasisLayer", "ENT", "ENT1") + layer("bgs:UNSErgaenzungsLayer", "ENT", "BEH1"),
						new String[] { "BEH1" },
						layer("bgs:UNSBasisLayer", "ENT", "ENT1") + layer("bgs:UNSErgaenzungsLayer", "BEH", "BEH1")),
				Arguments.of("LayerID", "en:ENSNDokument",
						EN + layer("en:ENSNVorlageLayer", "ERZ", "ERZ1") + layer("en:ENSNERZLayer", null, "BEF1"),
						new String[] { "BEF1" },
						EN + layer("en:ENSNERZLayer", null, "BVE1") + layer("en:ENSNENTLayer", null, "ENT1")),
				Arguments.of("LayerID", "en:ENSNDokument", SN + layer("en:ENSNERZLayer", null, "ERZ1"),
						new String[] { "ERZ1" }, SN + layer("en:ENSNERZLayer", null, "BEF1")),
				Arguments.of("LayerID", "en:FRDokument",
						layer("en:FRENTLayer", null, "ENT1") + layer("en:FRBEHLayer", null, "ENT2"),
						new String[] { "ENT2" },
						layer("en:FRENTLayer", null, "ENT1") + layer("en:FRBEHLayer", null, "BEH1")),
				// index 0, a gap of two, a repeat on one level, a gap of one; BB and Anordnung
				// count apart, a repeat on another level is no fault
				Arguments.of("ListIndex", "en:ENSNDokument",
						idx("en:Kreis", 0, 1, 4) + "<en:X>" + idx("en:Fehler", 1, 1, 3) + "</en:X>",
						new String[] { "Kreis mit Index 0", "Kreis mit Index 2 bis 3 fehlen",
								"Fehler mit Index 1 gibt es auf dieser Ebene schon", "Fehler mit Index 2 fehlt" },
						idx("en:Kreis", 1, 2) + "<en:X>" + idx("en:Fehler", 1) + "</en:X><en:Y>" + idx("en:Fehler", 1)
								+ "</en:Y><en:BB>" + idx("en:Nebenbestimmung", 1) + "</en:BB><en:Anordnung>"
								+ idx("en:Nebenbestimmung", 1) + "</en:Anordnung>"),
				Arguments.of("ListIndex", "bgs:BGSDokument", idx("bgs:Sortiment", 2),
						new String[] { "Sortiment mit Index 1 fehlt" }, idx("bgs:Sortiment", 1)),
				Arguments.of("ListIndex", "en:EGFDokument", idx("en:Bundesland", 2, 3),
						new String[] { "Bundesland mit Index 1 fehlt" }, idx("en:Bundesland", 1, 2)),
				Arguments.of("ListIndex", "en:FRDokument", "<en:BB>" + idx("en:Adressat", 2) + "</en:BB>",
						new String[] { "Adressat mit Index 1 fehlt" },
						"<en:BB>" + idx("en:Adressat", 1) + "</en:BB><en:Anordnung>" + idx("en:Adressat", 2)
								+ "</en:Anordnung>"));
	}

	@ParameterizedTest(name = "{0} in {1}")
	@MethodSource("rules")
	void reportsFaultOnlyWhereItIs(String name, String root, String faulty, String[] expected, String clean)
			throws Exception {
		RuleImpl rule = rule(name);
		assertMessages(run(rule, parse(xml(root, faulty))), expected);
		// No expected entries are given, so the clean body must give no message.
		assertMessages(run(rule, parse(xml(root, clean))));
	}
}
