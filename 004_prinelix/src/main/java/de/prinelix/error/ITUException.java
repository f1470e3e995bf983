package de.prinelix.error;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Use this class for all my program exceptions
 */
public class ITUException extends Exception {
  /**
   * The previous throwable is kept in its own field and not passed to super, so getCause stays
   * null and printStackTrace prints it separately.
   */
  private static final long serialVersionUID = 1L;

	/**
   * Explanation.
   */
  protected String _explanation = "";

  /**
   * Previous exception.
   */
  private Throwable _previous;

  /**
   * Erzeugt eine Exception mit Hinweis-Text.
   * @param message String
   */
  public ITUException(final String message) {
    super(message);
  }

  /**
   * Erzeugt eine Exception, die an eine vorherige anknüpft.
   * @param previous Throwable
   * @param message String
   */
  public ITUException(final Throwable previous, final String message) {
    // Both argument orders are offered; they differ only in parameter position and store the same
    // fields.
    super(message);
    _previous = previous;
  }

  /**
   * Erzeugt eine Exception, die an eine vorherige anknüpft.
   * @param message String
   * @param previous Throwable
   */
  public ITUException(final String message, final Throwable previous) {
    super(message);
    _previous = previous;
  }

  /**
   * Erzeugt eine Exception mit Hinweis-Text.
   * @param message String
   * @param explanation String
   */
  public ITUException(final String message, final String explanation) {
    super(message);
    // Goes through the overridable setter, so a subclass that overrides setExplanation sees this
    // call during construction.
    setExplanation(explanation);
  }

  /**
   * Erzeugt eine Exception mit Hinweis-Text, die an eine vorherige anknüpft.
   * @param previous Throwable
   * @param message String
   * @param explanation String
   */
  public ITUException(final Throwable previous, final String message, final String explanation) {
    super(message);
    _previous = previous;
    setExplanation(explanation);
  }

  /**
   * Sets explanation text.
   * @param explanation String
   */
  public void setExplanation(final String explanation) {
    _explanation = explanation;
  }

  /**
   * Returns explanation text.
   * @return String
   */
  public String getExplanation() {
    return _explanation;
  }

  /**
   * Returns all nested stackTraces as one string.
   * @return String
   */
  public String getStackTraceS() {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    // Uses the overridden PrintWriter variant, so the result also holds the previous exception's
    // trace and a trailing blank line.
    this.printStackTrace(out);
    return sw.toString();
  }

  /**
   * Returns previous throwable.
   * @return Throwable
   */
  public Throwable getPrevious() {
    return _previous;
  }

  /**
   * Does this exception have a history.
   * @return boolean
   */
  public boolean hasHistory() {
    return _previous != null;
  }

    /** Prints the stack trace to the standard output stream. */
    @Override
    public void printStackTrace() {
        // Writes to standard output, not standard error as Throwable does by default.
        printStackTrace(System.out);
    }

    /** Prints the stack trace to a print stream. */
    @Override
    public void printStackTrace( PrintStream ps ) {
        // Autoflush is on so that each println reaches the stream at once.
        printStackTrace( new PrintWriter(ps,true) );
    }

    /** Prints the stack trace, followed by the previous exception, to a print writer. */
    @Override
    public void printStackTrace( PrintWriter pw ) {
        // Own trace first, then the previous one under a marker line; a blank line always ends the
        // output, even when there is no previous exception.
        super.printStackTrace( pw );
        if( _previous != null ) {
            pw.println( "Previous Exception:" );
            _previous.printStackTrace( pw );
        }
        pw.println();
    }

}
