/*
 * Exception for failures in this XML package; each constructor just passes its cause, message and
 * explanation on to ITUException unchanged.
 */
package de.prinelix.xml;

import de.prinelix.error.ITUException;

public class XmlException extends ITUException
{
    private static final long serialVersionUID = 1L;

    public XmlException(String message)
    {
        super(message);
    }

    public XmlException(Throwable previous, String message)
    {
        super(previous, message);
    }

    public XmlException(String message, String explanation)
    {
        super(message, explanation);
    }

    public XmlException(Throwable previous, String message, String explanation)
    {
        super(previous, message, explanation);
    }
}
