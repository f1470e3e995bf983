/*
 * Adds a Postfach value, read from a lib:Postfach child, to the fields the base constructor reads
 * from the same element.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Needs no namespace setup of its own: initializing this class first initializes BMUAdresse, whose
 * static block runs.
 */
public class BMUPostfachAdresse extends BMUAdresse {

    private static final Logger _logger = LogManager.getLogger(BMUPostfachAdresse.class);

    private String _postfach;

    
    /**
     * super reads the shared fields first; the lookup below is relative to the same element, so
     * for the element BMUNameUndAdresse passes in it reads lib:Postfach/lib:Postfach.
     */
    public BMUPostfachAdresse(Element elem) {
    	super(elem);
    	
    	if (elem != null) {
    		final XPathFacade xpf = XPathFacade.getInstance();
            try {
        		_postfach = xpf.evaluate(elem, "lib:Postfach");
            }
            catch (XmlException e) {
                _logger.error("Fehler bei der XPath-Auswertung", e);
            }
    	}
    }

    
    public String getPostfach() {
		return _postfach;
	}
}
