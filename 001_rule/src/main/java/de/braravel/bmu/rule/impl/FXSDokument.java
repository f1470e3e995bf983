package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.config.schema.fxs.FXSTYPE;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Eine im Dokument gefundene, konfigurierte freie XML-Struktur.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fxsdokument", propOrder = { "_fxsName", "_id", "_nsUri" })
public class FXSDokument implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name des konfigurierten Typs (FXSTYPE ist nicht serialisierbar). */
	@XmlElement(name = "FXSName")
	private String _fxsName;

	@XmlElement(name = "Id")
	private String _id;

	@XmlElement(name = "NamespaceURI")
	private String _nsUri;

	/** Das Wurzelelement der Struktur; bleibt beim Binden und Serialisieren außen vor. */
	private transient Element _data;

	/**
	 * Leerer Konstruktor für JAXB.
	 */
	public FXSDokument() {
	}

	// Only the name of the type is kept, so fxsType must not be null.
	public FXSDokument(FXSTYPE fxsType, String id, String nsUri, Element data) {
		_fxsName = fxsType.getName();
		_id = id;
		_nsUri = nsUri;
		_data = data;
	}

	@Override
	public String toString() {
		// _data is transient, so after deserialisation or unmarshalling the element name prints as
		// null.
		return "FXS " + _fxsName + ", Id: " + _id + ", Namespace: " + _nsUri
				+ ", Element: " + (_data != null ? _data.getLocalName() : null);
	}
}
