/*
 * Checks that list entries carrying a lib:Index attribute use every index from 1 up to their
 * highest value, never use 0, and never repeat an index among siblings. execute picks a NameXPath
 * array by message type and calls checkIndex once per entry, passing on a running result number.
 * checkIndex first tests for index 0. It then collects the sorted positive indexes with
 * getUsedIndexes and walks them to report gaps and duplicates. getTechDoc lists the names and the
 * XPaths that read the indexes.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Prüft, ob bei einem bestimmten Fragetyp alle Listindizes verwendet wurden. D.h. liegt z.B. die maximale
 * Fehleranzahl (lfdNummer) bei 5, so müssen im Dokument auch noch die Indize 2, 3 und 4 exisitieren.
 * 
 * 
 */
public final class RuleImplListIndex extends RuleImpl {

    private static final long serialVersionUID = 1L;

    // Hilfsklasse für Name und X-Path
    static class NameXPath {
	/**
	 * Label used in result messages.
	 */
	private String _name;
	/**
	 * Relative step with optional predicate; it is placed after "/descendant::" and after
	 * "preceding-sibling::", so it must be valid in both positions.
	 */
	private String _xPath;

	NameXPath(final String name, final String xPath) {

	    this._name = name;
	    this._xPath = xPath;
	}
    }

    /**
     * Each tag's indexes are gathered across the whole document, not per parent.
     */
    private static final NameXPath[] XPATH_BGS_INDEX = {

	    // Fehler
	    new NameXPath("Fehler", "bgs:Fehler"),

	    // Sortiment
	    new NameXPath("Sortiment", "bgs:Sortiment"),

	    // UNSNummer
	    new NameXPath("UNSNummer", "bgs:UNSNummer"),

	    // WeitereAbfallschluessel
	    new NameXPath("WeitereAbfgallschluessel", "bgs:WeitereAbfallschluessel"),

	    // PCBFraktion
	    new NameXPath("PCBFraktion", "bgs:PCBFraktion")

    };

    /**
     * Nebenbestimmung, Begruendung and Adressat appear twice, filtered by parent or ancestor BB or
     * Anordnung, so each context forms its own numbering sequence.
     */
    private static final NameXPath[] XPATH_ENS_INDEX = {

	    // BImSchG
	    new NameXPath("BImSchG", "en:BImSchG"),

	    // Kreis
	    new NameXPath("Kreis", "en:Kreis"),

	    // Bundesland
	    new NameXPath("Bundesland", "en:Bundesland"),

	    // Fehler
	    new NameXPath("Fehler", "en:Fehler"),

	    // NebenbestBB
	    new NameXPath("Nebenbestimmung BB", "en:Nebenbestimmung[parent::en:BB]"),

	    // BegruendungBB
	    new NameXPath("Begruendung BB", "en:Begruendung[parent::en:BB]"),

	    // Adressat BB
	    new NameXPath("Adressat BB", "en:Adressat[ancestor::en:BB]"),

	    // NebenbestANO
	    new NameXPath("Nebenbestimmung ANO", "en:Nebenbestimmung[parent::en:Anordnung]"),

	    // BegruendungANO
	    new NameXPath("Begruendung ANO", "en:Begruendung[parent::en:Anordnung]"),

	    // Adressat ANO
	    new NameXPath("Adressat ANO", "en:Adressat[ancestor::en:Anordnung]")

    };

    private static final NameXPath[] XPATH_FR_INDEX = {

	    // Abfall
	    new NameXPath("Abfall", "en:Abfall"),

	    // Nebenbestimmung
	    new NameXPath("Nebenbestimmung", "en:Nebenbestimmung[parent::en:BB]"),

	    // Begruendung
	    new NameXPath("Begruendung", "en:Begruendung[parent::en:BB]"),

	    // Adressat
	    new NameXPath("Adressat", "en:Adressat[ancestor::en:BB]")

    };

    private static final NameXPath[] XPATH_EGF_INDEX = {

	    // Bundesland (EGF)
	    new NameXPath("Bundesland", "en:Bundesland"),

    };

    private static final Log LOGGER = LogFactory.getLog(RuleImplListIndex.class);

    /**
     * @param ruleDef Definition der Regel
     */
    public RuleImplListIndex(final RuleDef ruleDef) {
	super(ruleDef);
    }

    /**
     * Parses each attribute's text as an int, so non-numeric text throws NumberFormatException out
     * of the rule. The TreeSet sorts ascending and drops repeats, so duplicates must be found by
     * XPath afterwards. Zero and negatives are skipped because index 0 is reported separately.
     */
    private SortedSet<Integer> getUsedIndexes(final NodeList nl) {
	final SortedSet<Integer> usedIndexes = new TreeSet<>();
	for (int i = 0; i < nl.getLength(); i++) {
	    final int indexValue = Integer.parseInt(nl.item(i).getTextContent());
	    if (indexValue > 0) {
		usedIndexes.add(indexValue);
	    }
	}
	return usedIndexes;
    }

    /**
     * Prüft, ob für einen Tag alle Indize benutzt wurden und keine Lücken existieren.
     * 
     * @param nx Name und XPath des zu prüfenden Tags
     * @param doc zu prüfendes Dokument
     * @param index Startindex für die Ergebnisse
     * @return gefundene Regelverstöße
     * @throws BMUException bei Fehlern in der XPath-Auswertung
     */
    private List<RuleResult> checkIndex(final NameXPath nx, final Document doc, int index) throws BMUException {
	// Results are numbered from the given index, incrementing once per violation found.
	final List<RuleResult> ruleResultList = new ArrayList<>();

	// Sonderfall Index 0
	final String xPathIndex0 = "count(/descendant::" + nx._xPath + "[@lib:Index=0]) > 0";

	try {
	    // Index 0 is reported once per tag, however many entries carry it.
	    if (XPathFassade.getInstance().evalBool(doc.getDocumentElement(), xPathIndex0)) {
		ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, nx._name + " mit Index 0"));
	    }

	    // 1) Ermittle die benutzten Indize
	    final NodeList nl;
	    nl = XPathFassade.getInstance().evaluateNodeList(doc, "/descendant::" + nx._xPath + "/@lib:Index");
	    final SortedSet<Integer> usedIndexes = getUsedIndexes(nl);

	    // 2) Prüfe von 1 bis max. ob Indize benutzt sind und keine doppelten existieren
	    int expected = 1;
	    // expected holds the next index that should follow. With used {1,2,5}, at 5 expected is 3
	    // and 4 ≠ 3, so "3 bis 4 fehlen" is reported. With {1,3}, at 3 expected is 2 = 3-1, so
	    // "Index 2 fehlt" is reported.
	    for (final int i : usedIndexes) {
		if (i > expected) {
		    if (i - 1 == expected) {
			ruleResultList.add(new RuleResultImpl(getRuleDef(), index++,
				nx._name + " mit Index " + expected + " fehlt"));
		    } else {
			ruleResultList.add(new RuleResultImpl(getRuleDef(), index++,
				nx._name + " mit Index " + expected + " bis " + (i - 1) + " fehlen"));
		    }
		}
		final String indexAttr = "[@lib:Index=" + i + "]";
		final String indexXPath = "/descendant::" + nx._xPath + indexAttr;
		// Index existiert: gibt es diesen eventuell auf dieser Ebene doppelt?
		final String multipleIndexXPath = indexXPath + "/preceding-sibling::" + nx._xPath + indexAttr;
		// Matches only an entry that has an earlier sibling of the same kind with the same index,
		// so the same index under different parents is allowed.
		if (XPathFassade.getInstance().evalBool(doc.getDocumentElement(), multipleIndexXPath)) {
		    ruleResultList.add(new RuleResultImpl(getRuleDef(), index++,
			    nx._name + " mit Index " + i + " gibt es auf dieser Ebene schon"));
		}
		// Moving past i means entries above the highest index are never expected.
		expected = i + 1;
	    }
	} catch (final XPathExpressionException e) {
	    throw new BMUException("Fehler beim Prüfen", e);
	}

	return ruleResultList;
    }

    /**
     * Führt die Prüfregel aus.
     */
    @Override
    public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
	final List<RuleResult> ruleResultList = new ArrayList<>();
	final Document doc = bmuDok.getDocument();
	BMUMessageType msgType = bmuDok.getMessageType();
	// Advanced by each tag's result count so numbers stay consecutive across tags.
	int index = 1;
	NameXPath[] nxp = null;

	switch (msgType.getEnumType()) {
	case ENSNDokument: // ENS(N)
	    nxp = XPATH_ENS_INDEX;
	    break;
	case BGSDokument: // BGS(N)
	    nxp = XPATH_BGS_INDEX;
	    break;
	case EGFDokument: // EGF
	    nxp = XPATH_EGF_INDEX;
	    break;
	case FRDokument: // FR
	    nxp = XPATH_FR_INDEX;
	    break;
	default:
	    // Other types leave nxp null, so an empty list is returned.
	    LOGGER.warn("unexpected message-type: " + msgType.getEnumType());
	}

	if (nxp != null) {
	    for (NameXPath nx : nxp) {
		List<RuleResult> rrl = checkIndex(nx, doc, index);
		index += rrl.size();
		ruleResultList.addAll(rrl);
	    }
	}

	return ruleResultList;
    }

    /**
     * For each document type, lists every name with the full XPath that checkIndex uses to read
     * its indexes.
     */
    public static String getTechDoc() {
	final StringBuilder builder = new StringBuilder();
	builder.append("Rollbereiche in Nachweisdokumenten:");
	builder.append("\n");
	for (NameXPath nx : XPATH_ENS_INDEX) {
	    builder.append(" Name: ");
	    builder.append(nx._name);
	    builder.append(", XPath: ");
	    builder.append("/descendant::" + nx._xPath + "/@lib:Index");
	    builder.append("\n");
	}
	builder.append(", Rollbereiche in Begleitscheinen:");
	builder.append("\n");
	for (NameXPath nx : XPATH_BGS_INDEX) {
	    builder.append("Name: ");
	    builder.append(nx._name);
	    builder.append(", XPath: ");
	    builder.append("/descendant::" + nx._xPath + "/@lib:Index");
	    builder.append("\n");
	}
	builder.append(", Rollbereiche in EGFDokumenten:");
	builder.append("\n");
	for (NameXPath nx : XPATH_EGF_INDEX) {
	    builder.append("Name: ");
	    builder.append(nx._name);
	    builder.append(", XPath: ");
	    builder.append("/descendant::" + nx._xPath + "/@lib:Index");
	    builder.append("\n");
	}
	builder.append(", Rollbereiche in Freistellungen:");
	builder.append("\n");
	for (NameXPath nx : XPATH_FR_INDEX) {
	    builder.append("Name: ");
	    builder.append(nx._name);
	    builder.append(", XPath: ");
	    builder.append("/descendant::" + nx._xPath + "/@lib:Index");
	    builder.append("\n");
	}

	return builder.toString();
    }
}
