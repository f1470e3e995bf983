/*
 * Reads the postcode, two place lines and the country from the lib child elements of a given
 * address element, once in the constructor. A null element leaves all four fields null, and an
 * XPath error leaves those not yet read null. BMUPostfachAdresse and BMUStrassenAdresse extend it
 * and read their own fields after this constructor has run.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class BMUAdresse {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUAdresse.class);

    private String _postleitzahl;
    private String _ort1;
    private String _ort2;
    private String _staat;
    
    /**
     * Subclasses call this first and then read further fields from the same element.
     */
    public BMUAdresse(Element elem) {
    	if (elem != null) {
    		final XPathFacade xpf = XPathFacade.getInstance();
            try {
        		_postleitzahl = xpf.evaluate(elem, "lib:Postleitzahl");
        		_ort1 = xpf.evaluate(elem, "lib:Ort_1");
        		_ort2 = xpf.evaluate(elem, "lib:Ort_2");
        		_staat = xpf.evaluate(elem, "lib:Staat");
            }
            catch (XmlException e) {
                _logger.error("Fehler bei der XPath-Auswertung", e);
            }
    	}
    }

    public String getPostleitzahl() {
		return _postleitzahl;
	}

	public String getOrt1() {
		return _ort1;
	}

	public String getOrt2() {
		return _ort2;
	}

	public String getStaat() {
		return _staat;
	}

}
