/*
 * Binds the FXSConfig root element of an FXS configuration with JAXB, directly through its fields.
 * It holds a required Version element, the FXSSchema and FXS lists, and the id and name
 * attributes. The two list getters create their list on first call, so callers never see null and
 * add entries to the list that is returned.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an FXS configuration: the schemas of the free XML structures and the document types
 * that use them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"_version", "_fxsSchema", "_fxs"})
@XmlRootElement(name = "FXSConfig")
public class FXSConfig {

	@XmlElement(name="Version", required=true)
	protected String _version;
	@XmlElement(name="FXSSchema", required=true)
	protected List<FXSSCHEMATYPE> _fxsSchema;
	@XmlElement(name="FXS", required=true)
	protected List<FXSTYPE> _fxs;
	@XmlAttribute(name="id", required=true)
	protected String _id;
	@XmlAttribute(name="name")
	protected String _name;

	@Override
	public String toString() {

		// This goes through the getters rather than the fields. Printing a config that has no
		// FXSSchema or FXS element therefore replaces each null list with an empty one.
		return "Id:" + _id + ", Name:" + _name + ", Version:" + _version
				+ ", Schemas:" + getFXSSchema() + ", FXS:" + getFXS();
	}

	public void setVersion(String value) {

		this._version = value;
	}

	public void setId(String value) {

		this._id = value;
	}

	public void setName(String value) {

		this._name = value;
	}

	// Same lazy, live-list behaviour as FXSTYPE.getDokNrXPath.
	public List<FXSSCHEMATYPE> getFXSSchema() {

		if (_fxsSchema == null) {
			_fxsSchema = new ArrayList<FXSSCHEMATYPE>();
		}
		return this._fxsSchema;
	}

	// There is no list setter, so entries are added through the list this getter returns.
	public List<FXSTYPE> getFXS() {

		if (_fxs == null) {
			_fxs = new ArrayList<FXSTYPE>();
		}
		return this._fxs;
	}
}
