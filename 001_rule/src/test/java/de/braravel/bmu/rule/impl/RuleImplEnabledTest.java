/*
 * Builds one BGSMenge rule per row from a definition with the given document types, enabled flag,
 * key date range and UseSignatureDate switch. It then asks that rule about a BGS document with
 * quantity 0 and two signatures. The row's expected value must match isEnabled and also decide
 * whether a run gives one result or none.
 */
package de.braravel.bmu.rule.impl;

import static de.braravel.bmu.rule.impl.RuleTestSupport.parse;
import static de.braravel.bmu.rule.impl.RuleTestSupport.run;
import static de.braravel.bmu.rule.impl.RuleTestSupport.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.MeldungTyp.FehlerStufe;
import de.braravel.bmu.rule.def.RuleDefImpl;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * RuleImpl.isEnabled: enabled flag, document types, key dates against the first signing time or,
 * with UseSignatureDate, against the newest and oldest signature.
 */
class RuleImplEnabledTest {

	/**
	 * Signing times placed around the key date: one day before, the key day itself, and one day
	 * after.
	 */
	private static final Date FIRST_SIG = day("2020-06-14");
	private static final Date KEY = day("2020-06-15");
	private static final Date LAST_SIG = day("2020-06-16");
	/**
	 * EPOCH and MAX leave the range open on one side.
	 */
	private static final Date EPOCH = new Date(0);
	private static final Date MAX = new Date(Long.MAX_VALUE);

	/**
	 * Noon UTC keeps the calendar day unchanged in any zone within twelve hours of UTC.
	 */
	private static Date day(String day) {
		return Date.from(Instant.parse(day + "T12:00:00Z"));
	}

	/**
	 * SigningTime in the ISO-8601 form of Instant, for example 2020-06-16T12:00:00Z.
	 */
	private static String sig(String id, Date time) {
		return "<ds:Signature Id='" + id + "'><xades:SigningTime>" + time.toInstant()
				+ "</xades:SigningTime></ds:Signature>";
	}

	/**
	 * Null document types match any type, as the date rows show, while a list holding only
	 * UNSDokument excludes the BGS document. With key date 2020-06-17, the newest signature
	 * (06-16) is too early. With end date 2020-06-13, the oldest signature and the first signing
	 * time (both 06-14) are already past it.
	 */
	static Stream<Arguments> defs() {
		List<String> uns = List.of("UNSDokument");
		return Stream.of(
				Arguments.of(null, false, EPOCH, MAX, false, false),
				Arguments.of(uns, true, EPOCH, MAX, false, false),
				Arguments.of(List.of("UNSDokument", "BGSDokument"), true, EPOCH, MAX, false, true),
				// the newest signature is on or after the key date, the first is not
				Arguments.of(null, true, KEY, MAX, true, true),
				Arguments.of(null, true, KEY, MAX, false, false),
				Arguments.of(null, true, day("2020-06-17"), MAX, true, false),
				Arguments.of(null, true, EPOCH, day("2020-06-13"), true, false),
				Arguments.of(null, true, EPOCH, day("2020-06-13"), false, false));
	}

	@ParameterizedTest
	@MethodSource("defs")
	void honoursFlagTypesAndDates(List<String> docTypes, boolean enabled, Date keyDate, Date keyToDate,
			boolean useSignatureDate, boolean expected) throws Exception {
		RuleDefImpl def = RuleTestSupport.def("BGSMenge", FehlerStufe.FEHLER, false);
		def.setDocTypes(docTypes);
		def.setEnabled(enabled);
		def.setKeyDate(keyDate);
		def.setKeyToDate(keyToDate);
		def.setUseSignatureDate(useSignatureDate);
		RuleImpl rule = RuleImpl.newRuleImpl(def);
		// quantity 0: the rule finds its fault whenever it applies
		BMUDokument doc = parse(xml("bgs:BGSDokument", "<bgs:Daten><bgs:Menge>0</bgs:Menge></bgs:Daten>"
				+ sig("S2", LAST_SIG) + sig("S1", FIRST_SIG)));
		// S2 comes first in the document, so the first signing time is the earliest one, not the
		// first in document order.
		assertEquals(FIRST_SIG, doc.getMessageType().getFirstSignTime());
		assertEquals(expected, rule.isEnabled(doc));
		// Quantity 0 makes the rule report once when it applies; a disabled rule gives no result.
		assertEquals(expected ? 1 : 0, run(rule, doc).size());
	}
}
