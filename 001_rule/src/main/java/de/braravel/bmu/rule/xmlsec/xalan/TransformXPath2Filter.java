package de.braravel.bmu.rule.xmlsec.xalan;

import org.apache.xml.security.utils.XPathFactory;

/**
 * Wie {@link TransformXPath}, für die Transformation XPath Filter 2.0: die Ausdrücke werden mit
 * Xalan ausgewertet, so dass here() verfügbar ist.
 */
public class TransformXPath2Filter extends org.apache.xml.security.transforms.implementations.TransformXPath2Filter {

    /**
     * Expressions of this transform are evaluated through Xalan, so here() can be called in them.
     */
    @Override
    protected XPathFactory getXPathFactory() {
        return new XalanXPathFactory();
    }
}
