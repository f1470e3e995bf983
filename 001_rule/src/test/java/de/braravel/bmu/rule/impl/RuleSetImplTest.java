/*
 * Builds rule sets from name, Stufe and abort-flag triples around fixed Bezug definitions and runs
 * them on a faulty and a clean BGS document. The assertions cover the order of results, the
 * highest Stufe, which Bezug definition is used and how its message starts, and where a run stops.
 * They also cover DEBUG results, the switch for the msg:Nachricht rule, the signature status, and
 * the error for a Rule that RuleImpl did not build.
 */
package de.braravel.bmu.rule.impl;

import static de.braravel.bmu.rule.impl.RuleTestSupport.def;
import static de.braravel.bmu.rule.impl.RuleTestSupport.parse;
import static de.braravel.bmu.rule.impl.RuleTestSupport.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.MeldungTyp.FehlerStufe;
import de.braravel.bmu.rule.Rule;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.RuleSetResult.Status;
import de.braravel.bmu.rule.error.BMUException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * RuleSetImpl.execute: Bezug, highest Stufe, abort flag, DEBUG results, the msg:Nachricht switch
 * and the signature status (ZKS messages and status OK: RuleSetResultTest).
 */
class RuleSetImplTest {

	/**
	 * Bezug definitions: the OK one is expected after a run without listed results, the error one
	 * after a faulty run.
	 */
	private static final RuleDef BEZUG_OK = def("BezugOK", FehlerStufe.INFO, false);
	private static final RuleDef BEZUG_ERR = def("BezugFehler", FehlerStufe.FEHLER, false);

	/** Quantity 0 (BGSMenge), numbers that differ (BGSNummer), index 1 missing (ListIndex). */
	private static final String FAULTY = xml("bgs:BGSDokument", "<bgs:BGSVorlageLayer><bgs:BGSNummer>"
			+ "<lib:PaginierNr>A1</lib:PaginierNr></bgs:BGSNummer></bgs:BGSVorlageLayer><bgs:BGSERZLayer>"
			+ "<bgs:BGSNummer><lib:PaginierNr>B1</lib:PaginierNr></bgs:BGSNummer></bgs:BGSERZLayer>"
			+ "<bgs:Daten><bgs:Menge>0</bgs:Menge></bgs:Daten><bgs:Fehler lib:Index='2'/>");
	/**
	 * Holds only quantity 1, so none of the rules used here reports on it.
	 */
	private static final String CLEAN = xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>1</bgs:Menge></bgs:Daten>");

	/**
	 * Reads rules as triples. A length that is not a multiple of three, or a wrong type at a
	 * position, throws before the set is built; a null flag fails on unboxing.
	 */
	private static RuleSetResult execute(String xml, Object... rules) throws Exception {
		List<Rule> list = new ArrayList<>();
		for (int i = 0; i < rules.length; i += 3) {
			list.add(RuleImpl.newRuleImpl(def((String) rules[i], (FehlerStufe) rules[i + 1], (Boolean) rules[i + 2])));
		}
		return new RuleSetImpl(list, BEZUG_OK, BEZUG_ERR).execute(parse(xml));
	}

	/**
	 * Rule names of the results, in list order.
	 */
	private static List<String> names(RuleSetResult rsr) {
		return rsr.getList().stream().map(r -> r.getRuleDef().getName()).toList();
	}

	@Test
	void bezugAndHighestStufe() throws Exception {
		// Each of the three rules reports here. The highest of WARNUNG, FEHLER and INFO is FEHLER,
		// and the Bezug message carries the Vorlage number A1.
		RuleSetResult rsr = execute(FAULTY, "BGSMenge", FehlerStufe.WARNUNG, false, "BGSNummer", FehlerStufe.FEHLER,
				false, "ListIndex", FehlerStufe.INFO, false);
		assertEquals(List.of("BGSMenge", "BGSNummer", "ListIndex"), names(rsr));
		assertEquals(FehlerStufe.FEHLER, rsr.getHoechsteFehlerstufe());
		assertSame(BEZUG_ERR, rsr.getBezugResult().getRuleDef());
		assertTrue(rsr.getBezugResult().getMessage().startsWith("Fachliche Nummer: A1,"));
		assertEquals(Status.SIGNATURES_NOT_VERIFIED, rsr.getStatus());

		// With no results, the highest Stufe falls back to INFO and the Bezug message shows k.A.
		// for the absent number.
		rsr = execute(CLEAN, "BGSMenge", FehlerStufe.WARNUNG, false, "BGSNummer", FehlerStufe.FEHLER, false);
		assertEquals(List.of(), rsr.getList());
		assertEquals(FehlerStufe.INFO, rsr.getHoechsteFehlerstufe());
		assertSame(BEZUG_OK, rsr.getBezugResult().getRuleDef());
		assertTrue(rsr.getBezugResult().getMessage().startsWith("Fachliche Nummer: k.A.,"));
	}

	@Test
	void abortStopsOnlyAfterARuleWithResults() throws Exception {
		// ENSVEName finds nothing here and lets the run go on
		RuleSetResult rsr = execute(FAULTY, "ENSVEName", FehlerStufe.FEHLER, true, "BGSMenge", FehlerStufe.WARNUNG, true,
				"BGSNummer", FehlerStufe.FEHLER, false);
		// BGSMenge reports and carries the abort flag, so BGSNummer never runs.
		assertEquals(List.of("BGSMenge"), names(rsr));
		assertEquals(FehlerStufe.WARNUNG, rsr.getHoechsteFehlerstufe());
	}

	@Test
	void debugResultsAreKeptOutButStillAbort() throws Exception {
		// The DEBUG result stays out of the list, so Bezug stays OK and INFO remains highest. The
		// abort still keeps BGSNummer from running.
		RuleSetResult rsr = execute(FAULTY, "BGSMenge", FehlerStufe.DEBUG, true, "BGSNummer", FehlerStufe.FEHLER,
				false);
		assertEquals(List.of(), rsr.getList());
		assertSame(BEZUG_OK, rsr.getBezugResult().getRuleDef());
		assertEquals(FehlerStufe.INFO, rsr.getHoechsteFehlerstufe());
	}

	@Test
	void nachrichtRuleRunsOnlyWhenAsked() throws Exception {
		BMUDokument doc = parse(CLEAN);
		RuleSetImpl ruleSet = new RuleSetImpl(
				List.of(RuleImpl.newRuleImpl(def("SchemaNachricht", FehlerStufe.FEHLER, true))), BEZUG_OK, BEZUG_ERR);
		// The one-argument execute runs SchemaNachricht on a document without msg:Nachricht and
		// gets one result; passing false skips that rule.
		List<RuleResult> results = ruleSet.execute(doc).getList();
		assertEquals(1, results.size());
		assertEquals(List.of(), ruleSet.execute(doc, false).getList());
	}

	@Test
	void signatureStatus() throws Exception {
		String sig = "<ds:Signature Id='S1'><xades:SigningTime>2020-06-14T12:00:00Z</xades:SigningTime></ds:Signature>";
		// A signature that cannot be verified gives status SIGNATURE_ERROR and a result whose
		// message is the signature id.
		RuleSetResult rsr = execute(xml("bgs:BGSDokument", sig), "SignatureVerification", FehlerStufe.FEHLER, false);
		assertEquals(Status.SIGNATURE_ERROR, rsr.getStatus());
		assertEquals("S1", rsr.getList().get(0).getMessage());
		// the RA rule verifies only a RegisterAuszug
		assertEquals(Status.SIGNATURES_NOT_VERIFIED,
				execute(CLEAN, "SignatureVerificationRA", FehlerStufe.FEHLER, false).getStatus());
	}

	@Test
	void ruleOutsideRuleImplStopsTheRun() {
		// A proxy that returns null from every method stands for a Rule not created by RuleImpl,
		// and execute rejects it with BMUException.
		Rule foreign = (Rule) java.lang.reflect.Proxy.newProxyInstance(Rule.class.getClassLoader(),
				new Class<?>[] { Rule.class }, (p, m, a) -> null);
		RuleSetImpl ruleSet = new RuleSetImpl(List.of(foreign), BEZUG_OK, BEZUG_ERR);
		assertThrows(BMUException.class, () -> ruleSet.execute(parse(CLEAN)));
	}
}
