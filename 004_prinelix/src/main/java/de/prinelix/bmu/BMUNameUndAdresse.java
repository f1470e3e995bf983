/*
 * Combines an optional name block and one address, both read from a given element in the
 * constructor. A lib:Adresse child becomes a BMUStrassenAdresse. Only when that is absent is a
 * lib:Postfach child tried and turned into a BMUPostfachAdresse, so lib:Adresse wins if both
 * exist. Either part stays null when its element is missing or an XPath error occurs first.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BMUNameUndAdresse {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUNameUndAdresse.class);

    private BMUName _name;
    /**
     * This is the top-level de.prinelix.bmu.BMUAdresse, not the nested type in BMUKopfdaten.
     */
    private BMUAdresse _adresse;
    
    
    public BMUNameUndAdresse(Element elem) {
    	if (elem != null) {
    		final XPathFacade xpf = XPathFacade.getInstance();
            try {
            	Node name = xpf.evaluateNode(elem,"lib:Name");
            	if (name != null) {
            		_name = new BMUName((Element)name);
            	}
            	
            	// The field has the shared base type, so callers must check the runtime type to
            	// reach variant getters such as getPostfach.
            	Node adresse = xpf.evaluateNode(elem,"lib:Adresse");
            	if (adresse != null) {
            		_adresse = new BMUStrassenAdresse((Element)adresse);
            	}
            	else {
                	adresse = xpf.evaluateNode(elem,"lib:Postfach");
                	if (adresse != null) {
                		_adresse = new BMUPostfachAdresse((Element)adresse);
                	}
            	}
            }
            catch (XmlException e) {
                _logger.error("Fehler bei der XPath-Auswertung", e);
            }
    	}
    }


	public BMUName getName() {
		return _name;
	}


	public BMUAdresse getAdresse() {
		return _adresse;
	}

}
