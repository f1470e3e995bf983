/*
 * Holds a prefix-to-namespace-URI map filled through setNamespace and answers the three
 * NamespaceContext lookups from it, for XPath or similar APIs. Lookups in both directions scan the
 * same HashMap.
 */
package de.prinelix.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

public class GenericNamespaceContext implements NamespaceContext{
    public void setNamespace(String prefix, String namespaceURI){
		// Setting the same prefix again replaces its URI.
		_map.put(prefix, namespaceURI);
	}

    @Override
    public String getNamespaceURI(String prefix){
    	String value = _map.get(prefix);

		// An unknown prefix yields the empty string instead of null.
		if (value == null){
	        return "";
		}

        return value;
    }

    @Override
    public String getPrefix(String namespaceURI){
    	// When several prefixes share a URI, the one returned depends on HashMap iteration order
    	// and is not fixed.
    	Set<String> keys = _map.keySet();
    	String prefix;
    	String uri;
    	Iterator<String> iterator = keys.iterator();
    	while(iterator.hasNext()){
    		prefix = iterator.next();
    		uri = _map.get(prefix);
    		if (uri.equals(namespaceURI)){
    			return prefix;
    		}
    	}
    	return null;
    }

	@Override
    public Iterator<String> getPrefixes(String namespaceURI){
    	// Copies all matching prefixes into a list, so the returned iterator does not reflect
    	// later setNamespace calls.
    	List<String> prefixes = new ArrayList<String>();
    	Set<String> keys = _map.keySet();
    	String prefix;
    	String uri;
    	Iterator<String> iterator = keys.iterator();
    	while(iterator.hasNext()){
    		prefix = iterator.next();
    		uri = _map.get(prefix);
    		if (uri.equals(namespaceURI)){
    			prefixes.add(prefix);
    		}
    	}
        return prefixes.iterator();
    }

    private Map<String, String> _map = new HashMap<String, String>();
}
