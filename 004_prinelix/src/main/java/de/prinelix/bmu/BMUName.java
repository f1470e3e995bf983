/*
 * Reads up to four name lines, lib:Name1 to lib:Name4, from a given element in the constructor and
 * exposes them through getters. A null element leaves all four null, and an XPath error is logged
 * and leaves the lines not yet read null.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class BMUName {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUName.class);

    private String _name1;
    private String _name2;
    private String _name3;
    private String _name4;
    
    /**
     * Lines are read in order, so a failure on a later line keeps the earlier ones.
     */
    public BMUName(Element elem) {
    	if (elem != null) {
    		final XPathFacade xpf = XPathFacade.getInstance();
            try {
        		_name1 = xpf.evaluate(elem, "lib:Name1");
        		_name2 = xpf.evaluate(elem, "lib:Name2");
        		_name3 = xpf.evaluate(elem, "lib:Name3");
        		_name4 = xpf.evaluate(elem, "lib:Name4");
            }
            catch (XmlException e) {
                _logger.error("Fehler bei der XPath-Auswertung", e);
            }
    	}
    }

    public String getName1() {
		return _name1;
	}

	public String getName2() {
		return _name2;
	}

	public String getName3() {
		return _name3;
	}

	public String getName4() {
		return _name4;
	}

}
