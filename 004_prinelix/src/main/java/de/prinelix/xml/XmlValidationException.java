/*
 * Validation failure that can carry the parser messages behind it, as thrown by
 * XercesAdapter.parseFile.
 */
package de.prinelix.xml;

import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXParseException;

public class XmlValidationException extends XmlException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the list constructor, which copies the list into a new Vector so later changes
	 * to the caller's list do not show here; the other constructors leave it null, and
	 * getErrorList then returns null.
	 */
	private Vector<SAXParseException> _errorList = null;

    public XmlValidationException(String message)
    {
        super(message);
    }

    public XmlValidationException(String message, List<SAXParseException> errorList)
    {
        super(message);
        _errorList = new Vector<SAXParseException>(errorList);
    }

    public XmlValidationException(Throwable previous, String message)
    {
        super(previous, message);
    }

    public XmlValidationException(String message, String explanation)
    {
        super(message, explanation);
    }

    public XmlValidationException(Throwable previous, String message, String explanation)
    {
        super(previous, message, explanation);
    }
    
    
    public Vector<SAXParseException> getErrorList()
    {
    	return _errorList;
    }
}
