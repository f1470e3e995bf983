/*
 * JAXB registry whose methods return a new instance of FXSConfig, FXSSCHEMATYPE or FXSTYPE on each
 * call.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public FXSConfig createFXSConfig() {
		
		return new FXSConfig();
	}
	
	public FXSSCHEMATYPE createFXSSCHEMATYPE() {

		return new FXSSCHEMATYPE();
	}

	public FXSTYPE createFXSTYPE() {

		return new FXSTYPE();
	}
}
