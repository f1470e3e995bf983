package de.braravel.bmu.rule.xmlsec.xalan;

import org.apache.xml.security.utils.XPathAPI;
import org.apache.xml.security.utils.XPathFactory;

/**
 * Diese Klasse instanziiert ein XalanXPathAPI.
 * 
 */
public class XalanXPathFactory extends XPathFactory {

    /**
     * Gibt neue Instanz von XalanXPathAPI zurück.
     * 
     * @return neue Instanz von XalanXPathAPI
     */
    public XPathAPI newXPathAPI() {
        // Returns a fresh instance on every call; no evaluator is shared between callers.
        return new XalanXPathAPI();
    }
}
