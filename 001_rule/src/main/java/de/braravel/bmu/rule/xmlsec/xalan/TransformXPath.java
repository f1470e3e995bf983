package de.braravel.bmu.rule.xmlsec.xalan;

import org.apache.xml.security.utils.XPathFactory;

/**
 * Diese Klasse ist genau wie {@link org.apache.xml.security.transforms.implementations.TransformXPath} nur das Xalan
 * verwendet wird um den XPath-Ausdruck auszuwerten.
 * 
 */
public class TransformXPath extends org.apache.xml.security.transforms.implementations.TransformXPath {

    /**
     * Der XalanXPathFactory wird die ursprüngliche Factory überschattet.
     * 
     * @return Ein XalanXPathFactory.
     */
    protected XPathFactory getXPathFactory() {
        // A new factory is returned on every call, so each XPath evaluation in this transform goes
        // through XalanXPathAPI instead of the library's default evaluator.
        return new XalanXPathFactory();
    }
}
