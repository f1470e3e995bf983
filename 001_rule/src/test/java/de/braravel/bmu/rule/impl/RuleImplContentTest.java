/*
 * Checks the content rules one by one. For each row from rules(), the named rule runs on a body
 * that has the fault and must report the expected entries. It then runs on a body that differs in
 * the faulty value and must report nothing. Small builders produce the repeated fragments (paging
 * numbers, waste keys, attachments, free XML structures, layers with a role), so the faulty and
 * clean bodies stay side by side in one row.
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
 * Content rules of BGS, UNS, ENSN, EGF and FR documents, attachments and free XML structures: each
 * reports its fault on a document that has it and nothing on the same document without it.
 */
class RuleImplContentTest {

	/**
	 * Root elements with their prefix, passed to xml() together with a body fragment.
	 */
	private static final String BGS = "bgs:BGSDokument";
	private static final String ENSN = "en:ENSNDokument";

	/**
	 * Puts one number in the Vorlage layer and two numbers in the ERZ layer, with B1 first and erz
	 * last. The pair ("A1","C1") is reported and ("A1","A1") passes, so the leading B1 never
	 * causes a report and the Vorlage number is matched against the last ERZ number.
	 */
	private static String bgsNr(String vorlage, String erz) {
		return "<bgs:BGSVorlageLayer><bgs:BGSNummer><lib:PaginierNr>" + vorlage
				+ "</lib:PaginierNr></bgs:BGSNummer></bgs:BGSVorlageLayer>"
				+ "<bgs:BGSERZLayer><bgs:BGSNummer><lib:PaginierNr>B1</lib:PaginierNr>"
				+ "<lib:PaginierNr>" + erz + "</lib:PaginierNr></bgs:BGSNummer></bgs:BGSERZLayer>";
	}

	/**
	 * Wraps one waste key in the named en: element. The ENSConflictingContent rows give VE and AE
	 * the keys 2 and 3 against the Deckblatt key 1 for the fault, and key 1 to both for the clean
	 * body.
	 */
	private static String abfall(String in, String key) {
		return "<en:" + in + "><en:Abfallschluessel>" + key + "</en:Abfallschluessel></en:" + in + ">";
	}

	/**
	 * Builds an attachment with id, error detection method and base64 data. A null summe leaves
	 * out the Pruefsumme element, which gives the missing-sum case D3.
	 */
	private static String anhang(String id, String methode, String daten, String summe) {
		return "<bgs:Dateianhang lib:id='" + id + "'><lib:Fehlererkennung><lib:Methode>" + methode
				+ "</lib:Methode>" + (summe == null ? "" : "<lib:Pruefsumme>" + summe + "</lib:Pruefsumme>")
				+ "</lib:Fehlererkennung><lib:Binaerdaten>" + daten + "</lib:Binaerdaten></bgs:Dateianhang>";
	}

	/**
	 * Places content in x:Daten under a free XML structure with id F1 declared for urn:x. A bgs
	 * element inside is reported with F1; an element in urn:x passes.
	 */
	private static String fxs(String content) {
		return "<en:FreieXMLStruktur lib:NamespaceURI='urn:x' lib:id='F1'><x:Daten xmlns:x='urn:x'>" + content
				+ "</x:Daten></en:FreieXMLStruktur>";
	}

	/**
	 * Empty layer with role BEF and the given LayerID; the flag adds ATBBefLfdNummer='1'. In the
	 * BGS row only BEF1, built without it, is reported. In the UNS row both layers lack it, so
	 * both ids are reported.
	 */
	private static String lfdNr(String layer, String id, boolean lfdNr) {
		return "<bgs:" + layer + " lib:ATBRolle='BEF' lib:LayerID='" + id + "'"
				+ (lfdNr ? " lib:ATBBefLfdNummer='1'" : "") + "/>";
	}

	/**
	 * Lower-case hex sum that the clean ChecksumAttachment row also accepts in upper case, so the
	 * comparison ignores case. The faulty D1 replaces its first two digits with 00.
	 */
	private static final String MD5_HALLO = "598d4c200461b81522a3328565c25f7c";

	/**
	 * Each row holds the rule name, the root element, the faulty body, the expected entries and
	 * the clean body. For BGSMenge the faulty body ends with quantity 0, reported as 0.0, while
	 * the clean body ends with 2.5, so its leading 0 is ignored. In the EGF row the short file
	 * number A-1 is reported and the longer one passes.
	 */
	static Stream<Arguments> rules() {
		return Stream.of(
				// the quantity of the last position counts
				Arguments.of("BGSMenge", BGS,
						"<bgs:Daten><bgs:Menge>2</bgs:Menge></bgs:Daten><bgs:Daten><bgs:Menge>0</bgs:Menge></bgs:Daten>",
						new String[] { "0.0" },
						"<bgs:Daten><bgs:Menge>0</bgs:Menge></bgs:Daten><bgs:Daten><bgs:Menge>2.5</bgs:Menge></bgs:Daten>"),
				Arguments.of("BGSNummer", BGS, bgsNr("A1", "C1"), new String[] { null }, bgsNr("A1", "A1")),
				Arguments.of("RolleBefLfdNr", BGS,
						lfdNr("BGSErgaenzungsLayer", "BEF1", false) + lfdNr("BGSErgaenzungsLayer", "BEF2", true),
						new String[] { "BEF1" },
						lfdNr("BGSErgaenzungsLayer", "BEF2", true) + "<bgs:BGSErgaenzungsLayer lib:ATBRolle='ENT'/>"),
				Arguments.of("RolleBefLfdNr", "bgs:UNSDokument",
						lfdNr("UNSBasisLayer", "BEF1", false) + lfdNr("UNSErgaenzungsLayer", "BEF2", false),
						new String[] { "BEF1", "BEF2" },
						lfdNr("UNSBasisLayer", "BEF1", true) + lfdNr("UNSErgaenzungsLayer", "BEF2", true)),
				Arguments.of("EGFAktennummer", "en:EGFDokument",
						"<lib:NachweisNr>ENHXXXXXXXXX</lib:NachweisNr><en:AktenNummer>A-1</en:AktenNummer>",
						new String[] { null },
						"<lib:NachweisNr>ENHXXXXXXXXX</lib:NachweisNr><en:AktenNummer>"
								+ "A-123456789-123456789-123456789-1234</en:AktenNummer>"),
				Arguments.of("ENSVEName", ENSN,
						"<en:VE><en:VerantwortlicheErklaerung><lib:Name/></en:VerantwortlicheErklaerung></en:VE>",
						new String[] { null },
						"<en:VE><en:VerantwortlicheErklaerung><en:NameBev>Amt</en:NameBev></en:VerantwortlicheErklaerung></en:VE>"),
				// numbers inside en:DADokument do not count
				Arguments.of("ENSVorlNachweisNr", ENSN,
						"<en:A><en:VorlaeufigeENNr>1</en:VorlaeufigeENNr></en:A>"
								+ "<en:B><en:VorlaeufigeENNr>2</en:VorlaeufigeENNr></en:B>",
						new String[] { null },
						"<en:A><en:VorlaeufigeENNr>1</en:VorlaeufigeENNr></en:A>"
								+ "<en:DADokument><en:VorlaeufigeENNr>2</en:VorlaeufigeENNr></en:DADokument>"
								+ "<en:B><en:VorlaeufigeENNr>1</en:VorlaeufigeENNr></en:B>"),
				// a provisional number counts only in a layer
				Arguments.of("FRNummer", "en:FRDokument",
						"<en:FRVorlageLayer><en:VorlaeufigeFRNr>1</en:VorlaeufigeFRNr></en:FRVorlageLayer>",
						new String[] { null },
						"<en:FRVorlageLayer lib:LayerID='X1'><en:VorlaeufigeFRNr>1</en:VorlaeufigeFRNr></en:FRVorlageLayer>"),
				Arguments.of("ENSConflictingContent", ENSN,
						"<en:IndicatorEN>false</en:IndicatorEN><en:IndicatorMitBB>0</en:IndicatorMitBB>"
								+ "<en:Deckblatt><en:Abfallschluessel>1</en:Abfallschluessel><en:Abfallerzeugervermerke/></en:Deckblatt>"
								+ "<en:Abfallherkunft><en:Erzeuger/></en:Abfallherkunft><en:BB/>"
								+ abfall("VE", "2") + abfall("AE", "3"),
						new String[] { "Vermerke des Abfallerzeugers", "'Erzeuger'", "im Deckblatt", "in der AE", "'BB'" },
						"<en:IndicatorEN>true</en:IndicatorEN><en:IndicatorMitBB>true</en:IndicatorMitBB>"
								+ "<en:Deckblatt><en:Abfallschluessel>1</en:Abfallschluessel><en:Abfallerzeugervermerke/></en:Deckblatt>"
								+ "<en:Abfallherkunft><en:Erzeuger/></en:Abfallherkunft><en:BB/>"
								+ abfall("VE", "1") + abfall("AE", "1")),
				Arguments.of("ENSConflictingContent", ENSN,
						"<en:IndicatorEN>1</en:IndicatorEN><en:IndicatorMitBB>true</en:IndicatorMitBB>"
								+ "<en:Abfallherkunft><en:Sammler/></en:Abfallherkunft><en:Anordnung/>",
						new String[] { "'Sammler'", "'Anordnung'" },
						"<en:IndicatorEN>0</en:IndicatorEN><en:IndicatorMitBB>false</en:IndicatorMitBB>"
								+ "<en:Abfallherkunft><en:Sammler/></en:Abfallherkunft><en:Anordnung/>"),
				// an unknown method is counted, a known one between is not
				Arguments.of("ChecksumAlgorithm", BGS,
						anhang("D1", "XYZ-1", "", null) + anhang("D2", "MD5", "", null) + anhang("D3", "XYZ-2", "", null),
						new String[] { "D1", "D3" },
						anhang("D1", "SHA-256", "", null)),
				// wrong sum, unknown method, missing sum
				Arguments.of("ChecksumAttachment", BGS,
						anhang("D1", "MD5", "aGFsbG8=", "00" + MD5_HALLO.substring(2))
								+ anhang("D2", "XYZ-1", "aGFsbG8=", MD5_HALLO) + anhang("D3", "MD5", "aGFsbG8=", null),
						new String[] { "D1", "D2", "D3" },
						anhang("D1", "MD5", "aGFsbG8=", MD5_HALLO.toUpperCase())),
				Arguments.of("FXSBMU", ENSN, fxs("<bgs:Menge>1</bgs:Menge>"), new String[] { "F1" },
						fxs("<x:Menge>1</x:Menge>")));
	}

	@ParameterizedTest(name = "{0} in {1}")
	@MethodSource("rules")
	void reportsFaultOnlyWhereItIs(String name, String root, String faulty, String[] expected, String clean)
			throws Exception {
		RuleImpl rule = rule(name);
		assertMessages(run(rule, parse(xml(root, faulty))), expected);
		// No expected entries are given, so the clean body must yield no message.
		assertMessages(run(rule, parse(xml(root, clean))));
	}
}
