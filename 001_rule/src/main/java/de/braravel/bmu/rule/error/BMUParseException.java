package de.braravel.bmu.rule.error;

import de.braravel.bmu.rule.RuleSetResult;

import org.w3c.dom.Document;

/**
 * Fehler, der beim Parsen eines <code>BMUDokument</code> Objekts auftreten
 * kann.
 * 
 * 
 */
public class BMUParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the result of the checks run during parsing and may be null if a caller passes null.
     * This class extends Exception, not BMUException, so a catch of BMUException does not
     * intercept it.
     */
    private RuleSetResult       _ruleSetResult;

    /**
     * Erstellt ein neues BMUParseException mit der beim Parsen erzeugten
     * Meldung.
     * 
     * @param meldung
     *            Ergebnis der Prüfung
     */
    public BMUParseException(RuleSetResult meldung) {
        // No message or cause is set, so getMessage() returns null; only the result carries
        // information.
        super();
        _ruleSetResult = meldung;
    }

    /**
     * Erstellt ein neues BMUParseException. Enthält spezielle Informationen
     * aber keine BMU konformen Regelergebnisse.
     * 
     * @param message
     *            Meldung für Fehlerstack >>{@link Exception}<<
     * @param cause
     *            Ursache
     * @param meldung
     *            Meldung wie sie ins Meldesystem einfliesst
     */
    public BMUParseException(String message, Throwable cause, RuleSetResult meldung) {
        super(message, cause);
        _ruleSetResult = meldung;
    }

    /**
     * Erstellt ein neues BMUParseException. Enthält spezielle Informationen
     * aber keine BMU konformen Regelergebnisse.
     * 
     * @param cause
     *            Ursache
     * @param meldung
     *            Meldung wie sie ins Meldesystem einfliesst
     */
    public BMUParseException(Throwable cause, RuleSetResult meldung) {
        super(cause);
        _ruleSetResult = meldung;
    }

    /**
     * Erstellt ein neues BMUParseException. Enthält spezielle Informationen
     * aber keine BMU konformen Regelergebnisse.
     * 
     * @param msg
     *            Meldung für Fehlerstack >>{@link Exception}<<
     * @param meldung
     *            Meldung wie sie ins Meldesystem einfliesst
     */
    public BMUParseException(String msg, RuleSetResult meldung) {
        super(msg);
        _ruleSetResult = meldung;
    }

    /**
     * Liefert die Meldung, die ins Meldesystem einfliessen soll. Diese
     * Meldung enthält nur das Ergebnis der im Rahmen des Parsens durchgeführten Prüfungen.
     * 
     * @return Meldung, die ins Meldesystem einfliessen soll.
     */
    public final RuleSetResult getRuleSetResult() {
        return _ruleSetResult;
    }

    /**
     * Liefert die Quittung zum enthaltenen RuleSetResult
     * 
     * @return Quittung zum RuleSetResult
     * @throws BMUException
     *             Keine Quittung möglich (kein RuleSetResult)
     */
    public final Document toQuittung() throws BMUException {
        // Without a result there is nothing to acknowledge, so this throws instead of returning
        // null.
        if (_ruleSetResult != null) {
            return _ruleSetResult.toQuittung();
        } else {
            throw new BMUException("Kein RuleSetResult !");
        }
    }

}
