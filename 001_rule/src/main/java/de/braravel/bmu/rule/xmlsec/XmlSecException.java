package de.braravel.bmu.rule.xmlsec;

import de.braravel.bmu.rule.error.BMUException;

/**
 * Checked exception type for XML security failures, so callers can catch it separately from other
 * BMUException errors while still handling it as one.
 */
public class XmlSecException extends BMUException {
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Erzeugt eine neue Instanz der Exception.
     * 
     * @param message
     *            fehlerbeschreibung
     * @param previous
     *            ggf. vorangehende Fehlermeldung
     */
    public XmlSecException(String message, Throwable previous) {
        super(message, previous);
    }

    /**
     * Erzeugt eine neue Instanz der Exception.
     * 
     * @param message
     *            fehlerbeschreibung
     */
    public XmlSecException(String message) {
        super(message);
    }

    /**
     * Erzeugt eine neue Instanz der Exception.
     * 
     * @param previous
     *            vorangehende Fehlermeldung
     */
    public XmlSecException(Throwable previous) {
        super(previous);
    }
}
