/*
 * Maps namespace prefixes to URIs for XPath evaluation. setNamespace fills a HashMap,
 * getNamespaceURI reads it by key, and getPrefix and getPrefixes scan its values.
 */
package de.braravel.bmu.rule.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

/**
 * XPath Präfix-Resolver
 */
public class GenericNamespaceContext implements NamespaceContext {
    /**
     * The key is the prefix and the value is the URI, so one URI may be stored under several
     * prefixes.
     */
    private Map<String, String> _map = new HashMap<String, String>();
    
    /**
     * Setzt Prefix auf Namespace-URI
     * @param prefix Prefix
     * @param namespaceURI NamespaceURI
     */
    public final void setNamespace(String prefix, String namespaceURI) {
        // Registering a prefix again replaces its earlier URI.
        _map.put(prefix, namespaceURI);
    }
    
    /** {@inheritDoc} */
    @Override
    public final String getNamespaceURI(String prefix) {
        String value = _map.get(prefix);
        // An unbound prefix yields the empty string, meaning no namespace, rather than null.
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final String getPrefix(String namespaceURI) {
        Set<String> keys = _map.keySet();
        Iterator<String> iterator = keys.iterator();
        // If several prefixes share a URI, HashMap iteration order decides which one is returned.
        while (iterator.hasNext()) {
            String prefix = iterator.next();
            String uri = _map.get(prefix);
            if (uri.equals(namespaceURI)) {
                return prefix;
            }
        }
        // null tells the caller that no prefix is bound to this URI.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final Iterator<String> getPrefixes(String namespaceURI) {
        // Copying the matches into a list keeps the returned iterator unchanged by later
        // setNamespace calls, and no match gives an empty iterator.
        List<String> prefixes = new ArrayList<String>();
        Set<String> keys = _map.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String prefix = iterator.next();
            String uri = _map.get(prefix);
            if (uri.equals(namespaceURI)) {
                prefixes.add(prefix);
            }
        }
        return prefixes.iterator();
    }
}
