/*
 * JAXB-bound holder for one schema entry, with namespace URI, file location and prefix as elements
 * and a numeric id as an attribute, read and written through plain getters and setters.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the fields directly; propOrder fixes the element order as NSUri, Location,
 * Prefix, while the id attribute stays outside it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FXS_SCHEMA_TYPE", propOrder = {"nsUri","location","prefix"})
public class FXSSCHEMATYPE {

	@XmlElement(name="NSUri", required=true)
	@XmlSchemaType(name = "anyURI")
	protected String nsUri;
	@XmlElement(name="Location", required=true)
	@XmlSchemaType(name = "anyURI")
	protected String location;
	@XmlElement(name="Prefix", required=true)
	protected String prefix;
	// A primitive long, so an entry whose id was never set holds 0.
	@XmlAttribute(name="id", required=true)
	protected long id;

	public String getNSUri() {

		return nsUri;
	}

	public void setNSUri(String value) {

		this.nsUri = value;
	}
	
	public String getLocation() {

		return location;
	}

	public void setLocation(String value) {

		this.location = value;
	}
	
	public String getPrefix() {

		return prefix;
	}

	public void setPrefix(String value) {

		this.prefix = value;
	}
	
	public long getId() {

		return id;
	}

	public void setId(long value) {

		this.id = value;
	}
}
