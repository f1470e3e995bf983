package de.braravel.bmu.rule.error;

/**
 * Fehler, der beim Erstellen oder Parsen eines <code>DocumentController</code>
 * Objekts auftreten kann.
 * 
 * 
 */
public class BMUException extends Exception {
    /**
     * Fixed value, so serialized instances stay compatible as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Erstellt ein neues BMUException ohne Message
     */
    public BMUException() {
    }

    /**
     * Erstellt ein neues BMUException Objektes. Enthält Fehlertext informationen.
     * 
     * @param message
     *            Fehlertext informationen zu Ursache.
     * @param cause
     *            Ursache-Exception
     */
    public BMUException(String message, Throwable cause) {
        // Keeps the cause, so the underlying stack trace survives the wrapping.
        super(message, cause);
    }

    /**
     * Erstellt ein neues BMUException Objektes.
     * 
     * @param cause
     *            Ursache-Exception
     */
    public BMUException(Throwable cause) {
        super(cause);
    }

    /**
     * Erstellt ein neues BMUException Objektes. Enthält Fehlertext informationen.
     * 
     * @param msg
     *            Fehlertext informationen zu Ursache
     */
    public BMUException(String msg) {
        super(msg);
    }

}
