package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.w3c.dom.Document;

/**
 * Klasse zur Überprüfung von Strings gegen den Datentyp datatypeC, vgl. DIN_SPEC_91379.
 * Außerdem: Ersetzen von illegalen Zeichen 
 */
public class DIN_SPEC_91379 {
	private static final Log LOGGER = LogFactory.getLog(DIN_SPEC_91379.class);
	private static final int MAX_STRING_LENGTH = 100; // maximale Länge der einzeln geprüften Teilstrings
	
	private static String datatypeC = null;
	private static Pattern pattern = null;
	private static RegularExpression regexp = null;  // Xerces-Variante im XML-Schema-Modus, prüft die ganze Zeichenkette
	
	/**
	 * Loads the datatypeC pattern from the bundled XSD on first use. A failure is only logged, and
	 * pattern then stays null, so matches returns -1 and replace returns text unchanged. Once
	 * datatypeC is set, no further attempt is made.
	 */
	private static synchronized void init() {
		if (datatypeC == null) {
			try {
				Document doc = XmlUtils.readFromResource("/de/braravel/bmu/schema-dt/din-91379-datatypes.xsd", "UTF-8");
				XPathFassade xpf = XPathFassade.getInstance();
				datatypeC = xpf.evaluate(doc, "/xs:schema/xs:simpleType[@name='datatypeC']/xs:restriction/xs:pattern/@value");
				pattern = Pattern.compile(datatypeC, Pattern.CANON_EQ | Pattern.UNICODE_CHARACTER_CLASS);
				regexp = new RegularExpression(datatypeC, "uwX");
			} catch (Exception e) {
				LOGGER.error("Fehler bei der Initialisierung", e);
			}
		}
		
	}
	
	/**
	 * Sucht den ersten Match im übergebenen String und liefert dessen Endposition,
	 * sofern der Match vor dem Ende des Strings endet.
	 * 
	 * @param text - Zeichenkette, die auf datatypeC geprüft werden soll.
	 * @return Endposition des Matches, wenn dieser vor dem Ende des Strings endet, {@code -1} ansonsten. 
	 */
	private static int _matches(String text) {
		int retVal = -1;
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				int end = matcher.end();
				// A match ending exactly at the end of text yields -1, as does no match at all.
				if (end < text.length()) {
					retVal = end;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Testet eine Zeichenkette auf Übereinstimmung mit der datatypeC. Passt die
	 * ganze Zeichenkette, wird -1 zurückgegeben. Andernfalls wird das Ende des
	 * ersten Treffers zurückgegeben, sofern dieser vor dem Ende der
	 * Zeichenkette liegt, sonst ebenfalls -1.
	 * Siehe _matches, aber die Länge des String wird auf vernünftige Längen, hier 100 chars begrenzt.
	 * @param text
	 * @return Position im gesamten String, an der ein Teilstring-Match vor dessen Ende endet, {@code -1} ansonsten.
	 */
	public static int matches(String text) {
		int retVal = -1;
		init();
		// Full-string check first; the position search runs only when the whole text fails.
		if (regexp != null && regexp.matches(text)) {
			return retVal;
		}
		String rest = text;
		int pos = 0;
		while(rest != null) {
			int len = rest.length();
			// split text in Teilstrings von max. 100 Zeichen Länge
			String teilString = rest.substring(0, Math.min(len, MAX_STRING_LENGTH));
			retVal = _matches(teilString);
			if (retVal >= 0) {
				return pos + retVal; // Abbruch beim ersten Fund
			}
			rest = (len > MAX_STRING_LENGTH ? rest.substring(MAX_STRING_LENGTH) : null); 
			pos += MAX_STRING_LENGTH;
		}
		return retVal;
	}
	
	
	/**
	 * Wie matches, vgl. jedoch Transformation von nicht-DIN 91379 Zeichen in die Zeichenkette
	 * in ein legales Zeichen.
	 * 
	 * @param text
	 * @param replacementChar
	 * @return {@code text}, wenn text bereits legal ist, ansonsten text, wobei alle illegalen Zeichen
	 * {@code replacementChar} substituiert wurden.
	 */
	public static String replace(String text, char replacementChar) {
		init();
		StringBuffer buf = new StringBuffer();
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text);
			LOGGER.debug("text: " + text + ", length: " + text.length());
			while (matcher.find()) {
				int start = matcher.start();
				int end   = matcher.end();
				String group = matcher.group();
				boolean hitEnd = matcher.hitEnd();
				LOGGER.debug("start: " + start + ", end: " + end + ", group: " + group + ", hitEnd: " + hitEnd);
				// Kopie des matcher.group(), wenn matcher.group() nicht der Leerstring ist, hitEnd egal
				if (!group.isEmpty()) {
					buf.append(group);
				}
				else {
					// jedes nicht erkannte Teilstück wird durch replacementChar substituiert,
					// außer es beginnt am Ende
					if (!(hitEnd && end >= text.length())) {
						buf.append(replacementChar);
					}
				}
			}			
		}
		String retVal = text;
		// An empty buffer means no output was produced or pattern is null. The input is then
		// returned as it is.
		if (buf.length() > 0) {
			retVal = buf.toString();
		}
		LOGGER.debug("result: " + retVal + ", length: " + retVal.length());
		return retVal;
	}
	

	
	public static void main(String[] args) {
		String test = "ABCDEFGHIJKLMNOPQRSTUVW1234567890";
		System.out.println(matches(test));
	
		test = "ABCDEFGHIJKL\u30abMNOPQRSTUVW1234567890ABCDEFGHIJKL\ue053MNOPQRSTUVW1234567890";
		System.out.println(matches(test));
		System.out.println(replace(test, '_'));

		test = "1\u0084\u0084\u0084\u00841";
		System.out.println(matches(test));
		System.out.println(replace(test, '_'));

		test = "\ue053"; // UTF16, zweibytig
		System.out.println(matches(test));
		System.out.println(replace(test, '_'));
		
		
	}
}
