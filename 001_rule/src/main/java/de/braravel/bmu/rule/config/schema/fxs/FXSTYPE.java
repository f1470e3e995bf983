/*
 * JAXB-bound description of one document type: version, id, name, a list of XPath expressions for
 * the document number, a list of accepted root element names, and the id of the schema entry it
 * belongs to. The two lists have no setters; they are created lazily and filled through the lists
 * their getters return.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * With FIELD access the propOrder entries name the Java fields, underscores included, not the XML
 * element names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FXS_TYPE", propOrder = {"_version","_id","_name","_dokNrXPath","_rootElementName"})
public class FXSTYPE {

	@XmlElement(name="Version", required=true)
	protected String _version;
	// @XmlID makes the id an XML ID, so it must be unique within one marshalled document, and
	// CollapsedStringAdapter trims and collapses its whitespace on reading.
	@XmlElement(name="Id", required=true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String _id;
	@XmlElement(name="Name", required=true)
	protected String _name;
	@XmlElement(name="DokNrXPath", required=true)
	protected List<String> _dokNrXPath;
	@XmlElement(name="RootElementName", required=true)
	protected List<String> _rootElementName;
	@XmlAttribute(name="schemaID", required=true)
	protected long _schemaID;

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("Version:" + _version);
		sb.append(", Id:" + _id);
		sb.append(", Name:" + _name);
		sb.append(", XPath Dok-Nr.: " + _dokNrXPath);
		sb.append(", Rootname:" + _rootElementName);
		sb.append(", Schema-ID:" + _schemaID);

		return sb.toString();
	}

	public String getVersion() {

		return _version;
	}

	public void setVersion(String value) {

		this._version = value;
	}

	public String getId() {

		return _id;
	}

	public void setId(String value) {

		this._id = value;
	}

	public String getName() {

		return _name;
	}

	public void setName(String value) {

		this._name = value;
	}

	public List<String> getDokNrXPath() {

		// The field may be null on a fresh object; the first call installs an empty list and later
		// calls return that same list.
		if (_dokNrXPath == null) {
			_dokNrXPath = new ArrayList<String>();
		}
		return this._dokNrXPath;
	}

	public List<String> getRootElementName() {

		if (_rootElementName == null) {
			_rootElementName = new ArrayList<String>();
		}
		return this._rootElementName;
	}

	public long getSchemaID() {

		return _schemaID;
	}

	public void setSchemaID(long value) {
		
		this._schemaID = value;
	}
}
