/*
 * Provides shared helpers for the rule tests in this package. They build rule definitions and
 * rules, wrap an XML body in a root that declares the BMU prefixes, and parse it as a BMU document
 * without validation. They also run a rule and check the numbering and messages of its results.
 * The class is final with a private constructor and holds no state, so its static methods can be
 * called in any order.
 */
package de.braravel.bmu.rule.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.MeldungTyp.FehlerKlasse;
import de.braravel.bmu.rule.MeldungTyp.FehlerStufe;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.def.MeldungTypImpl;
import de.braravel.bmu.rule.def.RuleDefImpl;
import de.braravel.bmu.rule.error.BMUException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Builds rules and small test documents for the rule tests.
 */
final class RuleTestSupport {

	/**
	 * Declares the prefixes lib, bgs, en, msg, ds and xades. xml() puts these declarations into
	 * the root start tag, so a test body can use any of the prefixes without declaring them
	 * itself.
	 */
	static final String NS = "xmlns:lib='uri:BMU_Waste_Interface/Bibliothek' xmlns:bgs='uri:BMU_Waste_Interface/BGS'"
			+ " xmlns:en='uri:BMU_Waste_Interface/EN' xmlns:msg='uri:BMU_Waste_Interface/Message'"
			+ " xmlns:ds='http://www.w3.org/2000/09/xmldsig#' xmlns:xades='http://uri.etsi.org/01903/v1.3.2#'";

	private RuleTestSupport() {
	}

	/** A document with the given root (with prefix) that declares the BMU prefixes. */
	static String xml(String root, String body) {
		return "<" + root + " " + NS + ">" + body + "</" + root + ">";
	}

	static RuleDefImpl def(String name, FehlerStufe stufe, boolean abbruch) {
		// The id becomes "ID_" plus the name, and the message code becomes "C_" plus the name. The
		// two dates passed are the epoch and the largest value a Date can hold.
		return new RuleDefImpl("ID_" + name, name, null, true, new Date(0), abbruch,
				new MeldungTypImpl(FehlerKlasse.INHALTFALSCH, stufe, name, "C_" + name, null), null,
				new Date(Long.MAX_VALUE), false);
	}

	static RuleImpl rule(String name) throws BMUException {
		// Always builds the rule at level FEHLER with abbruch false, so tests that need another
		// level must call def() themselves.
		return RuleImpl.newRuleImpl(def(name, FehlerStufe.FEHLER, false));
	}

	/** Parses without validation at parse. */
	static BMUDokument parse(String xml) throws Exception {
		// Saves the static validate-at-parse flag, clears it for this one parse and restores it in
		// finally. The restore runs even when parsing throws, so other tests keep the setting they
		// expect.
		boolean validate = BMUDokumentImpl.isValidateParse();
		BMUDokumentImpl.setValidateParse(false);
		try {
			// No rule set is passed to the parse.
			return DocumentController.parseBMU(xml.getBytes(StandardCharsets.UTF_8), null);
		} finally {
			BMUDokumentImpl.setValidateParse(validate);
		}
	}

	/** Runs the rule and checks that its results are numbered 1, 2, ... */
	static List<RuleResult> run(RuleImpl rule, BMUDokument doc) throws BMUException {
		// Calls executeInternal directly rather than execute.
		List<RuleResult> results = rule.executeInternal(doc);
		for (int i = 0; i < results.size(); i++) {
			// Result indexes must run 1, 2, 3 in list order, with no gap.
			assertEquals(i + 1, results.get(i).getIndex());
			assertEquals(rule.getRuleDef(), results.get(i).getRuleDef());
		}
		return results;
	}

	/** Checks that the rule's messages contain the given parts, in order (null: no message). */
	static void assertMessages(List<RuleResult> results, String... parts) {
		// The number of results must equal the number of expected parts.
		assertEquals(parts.length, results.size(), () -> "results: " + results);
		for (int i = 0; i < parts.length; i++) {
			String msg = results.get(i).getMessage();
			if (parts[i] == null) {
				assertEquals(null, msg);
			} else {
				// Each expected part only has to be a substring of the message, not the whole
				// message.
				assertTrue(msg != null && msg.contains(parts[i]), "'" + parts[i] + "' not in " + msg);
			}
		}
	}
}
