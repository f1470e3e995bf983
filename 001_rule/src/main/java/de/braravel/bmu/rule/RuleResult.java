package de.braravel.bmu.rule;

import de.braravel.bmu.rule.impl.RuleResultImpl;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB binds this interface through the adapter, because it cannot instantiate an interface
 * directly.
 */
@XmlJavaTypeAdapter(RuleResultImpl.Adapter.class)
public interface RuleResult {
	
	public RuleDef getRuleDef();
	
	/**
	 * Liefert die Nummer des Quellenfeldes, in dem der Fehler gefunden wurde.
	 * Ausgehend vom Präfix der RuleDef-ID. 
	 */
	public int getIndex();
	
	public String getMessage();
	
}
