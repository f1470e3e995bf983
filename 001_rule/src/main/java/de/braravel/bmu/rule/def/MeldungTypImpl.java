/*
 * Holds one message type: class, level, description, and optional code and remedy. JAXB reads
 * these from the rule configuration through the fields. toXml writes the message as a Meldung
 * element into a receipt document, and createElement puts every element it builds into the
 * Nachricht namespace with that namespace's prefix. The nested Adapter lets JAXB bind the
 * MeldungTyp interface to this class.
 */
package de.braravel.bmu.rule.def;

import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.schema.Namespace;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementierung von {@link MeldungTyp}: Klasse, Stufe und Texte einer Meldung.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "meldungtyp", propOrder = { "_klasse", "_stufe", "_beschreibung", "_code", "_abhilfe" })
public class MeldungTypImpl implements MeldungTyp {

	private static final long serialVersionUID = 1L;

	/**
	 * XML-Adapter
	 */
	public static class Adapter extends XmlAdapter<MeldungTypImpl, MeldungTyp> {

		@Override
		public final MeldungTyp unmarshal(MeldungTypImpl meldungTypImpl) {
			return meldungTypImpl;
		}

		@Override
		public final MeldungTypImpl marshal(MeldungTyp meldungTyp) {
			// A MeldungTyp that is not a MeldungTypImpl fails here with a ClassCastException.
			return (MeldungTypImpl) meldungTyp;
		}
	}

	@XmlElement(name = "Klasse", required = true)
	private FehlerKlasse _klasse;

	@XmlElement(name = "Stufe", required = true)
	private FehlerStufe _stufe;

	@XmlElement(name = "Beschreibung", required = true)
	private String _beschreibung;

	@XmlElement(name = "Code")
	private String _code;

	@XmlElement(name = "Abhilfe")
	private String _abhilfe;

	/**
	 * Leerer Konstruktor für JAXB.
	 */
	public MeldungTypImpl() {
	}

	public MeldungTypImpl(FehlerKlasse klasse, FehlerStufe stufe, String beschreibung, String code, String abhilfe) {
		_klasse = klasse;
		_stufe = stufe;
		_beschreibung = beschreibung;
		_code = code;
		_abhilfe = abhilfe;
	}

	/**
	 * Schreibt die Meldung als Element <code>msg:Meldung</code> für die Quittung.
	 *
	 * @param doc Dokument der Quittung
	 * @param text Meldungstext des Ergebnisses, darf null sein
	 * @param index Nummer des Quellenfeldes
	 * @return das Element msg:Meldung
	 */
	public Element toXml(Document doc, String text, int index) {
		// The child order is fixed: Klasse, Stufe and Beschreibung first, then Code, Abhilfe and
		// Text only when they are non-null, and Index last. _klasse and _stufe must be set,
		// because toString is called on them.
		Element meldung = createElement(doc, "Meldung", null);
		meldung.appendChild(createElement(doc, "Klasse", _klasse.toString()));
		meldung.appendChild(createElement(doc, "Stufe", _stufe.toString()));
		meldung.appendChild(createElement(doc, "Beschreibung", _beschreibung));
		if (_code != null) {
			meldung.appendChild(createElement(doc, "Code", _code));
		}
		if (_abhilfe != null) {
			meldung.appendChild(createElement(doc, "Abhilfe", _abhilfe));
		}
		if (text != null) {
			meldung.appendChild(createElement(doc, "Text", text));
		}
		// Index is always written as decimal text. For example, index 3 gives an Index element
		// with the text "3".
		meldung.appendChild(createElement(doc, "Index", Integer.toString(index)));
		return meldung;
	}

	private static Element createElement(Document doc, String name, String text) {
		// The qualified name is the namespace prefix, a colon and the local name, so "Code"
		// becomes prefix:Code. A null text leaves the element empty, which is how the Meldung
		// container itself is created.
		Element elem = doc.createElementNS(Namespace.Nachricht.getUri(), Namespace.Nachricht.getPrefix() + ":" + name);
		if (text != null) {
			elem.setTextContent(text);
		}
		return elem;
	}

	@Override
	public FehlerKlasse getKlasse() {
		return _klasse;
	}

	@Override
	public void setKlasse(FehlerKlasse klasse) {
		_klasse = klasse;
	}

	@Override
	public FehlerStufe getStufe() {
		return _stufe;
	}

	@Override
	public void setStufe(FehlerStufe stufe) {
		_stufe = stufe;
	}

	@Override
	public String getBeschreibung() {
		return _beschreibung;
	}

	@Override
	public void setBeschreibung(String beschreibung) {
		_beschreibung = beschreibung;
	}

	@Override
	public String getCode() {
		return _code;
	}

	@Override
	public void setCode(String code) {
		_code = code;
	}

	@Override
	public String getAbhilfe() {
		return _abhilfe;
	}

	@Override
	public void setAbhilfe(String abhilfe) {
		_abhilfe = abhilfe;
	}

	@Override
	public String toString() {
		// Fields are concatenated as they stand. A missing code appears as the word null between
		// the level and the colon.
		return _klasse + "/" + _stufe + " " + _code + ": " + _beschreibung;
	}
}
