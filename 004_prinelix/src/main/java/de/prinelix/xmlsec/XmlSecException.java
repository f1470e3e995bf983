/*
 * Checked exception through which the keystore and signature helpers report failures, carrying a
 * message, a wrapped cause, or both.
 */
package de.prinelix.xmlsec;

/**
 * Ausnahmebehandlung
 *
 */

public class XmlSecException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlSecException(String message, Throwable previous) {
    super(message, previous);
  }
  
  public XmlSecException(String message) {
    super(message);
  }
  
  public XmlSecException(Throwable previous) {
    super(previous);
  }
}
