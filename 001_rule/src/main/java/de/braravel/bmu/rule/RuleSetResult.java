package de.braravel.bmu.rule;

import de.braravel.bmu.rule.error.BMUException;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Das Ergebnis der Ausführung eines RuleSet.
 * 
 *
 */
public interface RuleSetResult {

    List<RuleResult> getList();

    BMUDokument getBMUDokument();

    RuleSet getRuleSet();

    /**
     * Adds a message to the list returned by getMeldungList.
     */
    void addMeldung(String code, String type, String message, String detail, String source);

    /**
     * ZKS messages are kept apart from the others and returned by getZKSMeldungList.
     */
    void addZKSMeldung(String code, String type, String message, String detail, String source);

    RuleResult getBezugResult();

    /**
     * Liefert die höchste Fehlerstufe der in diesem Ergebnis enthaltenen Meldungen.
     * Wenn keine Meldung enthalten ist, wird <code>null</code> zurückgeliefert.
     *
     * NB: nach Anwenden von {@link #setFehlerstufe(MeldungTyp.FehlerStufe)} wird die dort angegebene Fehlerstufe verwendet.
     *
     * @return FehlerStufe
     *
     */
    MeldungTyp.FehlerStufe getHoechsteFehlerstufe();

    void setFehlerstufe(MeldungTyp.FehlerStufe fehlerstufe);

    Document toQuittung() throws BMUException;

    /**
     * Definiert den Status, den der RuleSet als Ergebnis liefert.
     *
     */
    enum Status {
        PARSE_ERROR,
        SCHEMA_ERROR,
        SIGNATURE_ERROR,
        SIGNATURES_NOT_VERIFIED,
        OK;
    }

    /**
     * Liefert den Status, den der RuleSet als Ergebnis liefert.
     *
     * @return the status
     */
    Status getStatus();

    /**
     * Liefert die Liste von {@link MeldungTyp}e, die aktuell von der Ausführung generiert wurde.
     *
     * @return die Liste der Meldungen.
     */
    List<MeldungTyp> getMeldungList();

    List<MeldungTyp> getZKSMeldungList();

}
