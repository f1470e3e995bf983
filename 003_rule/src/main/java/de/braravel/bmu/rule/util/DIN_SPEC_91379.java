package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.w3c.dom.Document;

/**
 * Implementierung der datatypeC-Prüfung. Es werden die regulären Ausdrücke aus
 * der din-91379-datatypes.xsd verwendet.
 *
 */
public class DIN_SPEC_91379
{
	private static final Log LOGGER = LogFactory.getLog(DIN_SPEC_91379.class);

	private static String datatypeC = null; // Stringrepräsentation des regulären Ausdrucks
	private static Pattern pattern = null;  // java.util.regex-Variante, zur Bestimmung der Trefferposition
	private static RegularExpression regexp = null;  // Xerces-Variante im XML-Schema-Modus, prüft die ganze Zeichenkette

	/**
	 * Testet eine Zeichenkette auf Übereinstimmung mit der datatypeC. Passt die
	 * ganze Zeichenkette, wird -1 zurückgegeben. Andernfalls wird das Ende des
	 * ersten Treffers zurückgegeben, sofern dieser vor dem Ende der
	 * Zeichenkette liegt, sonst ebenfalls -1.
	 * 
	 * @param text Zeichenkette, die gegen die datatypeC geprüft werden soll.
	 * @return Index des Endes des ersten Treffers oder -1
	 */
	public static int matches(String text){
	
		// Loads the pattern once from the schema resource; if loading fails, datatypeC stays null
		// and the next call tries again.
		if (datatypeC == null) {
			try {
				Document doc = XmlUtils.readFromResource("/de/braravel/bmu/schema-dt/din-91379-datatypes.xsd", "UTF-8");
				XPathFassade xpf = XPathFassade.getInstance();
				datatypeC = xpf.evaluate(doc
						, "/xs:schema/xs:simpleType[@name='datatypeC']/xs:restriction/xs:pattern/@value"
						);
                                
                                // UNICODE_CHARACTER_CLASS makes predefined classes such as \w
                                // cover Unicode letters, not just ASCII.
                                pattern = Pattern.compile(datatypeC, Pattern.UNICODE_CHARACTER_CLASS);
                                
                                regexp = new RegularExpression(datatypeC, "uwX");
			} catch (Exception ex) {
				LOGGER.error("Fehler bei der Initialisierung", ex);
			}
		}

		int lastValidMatch = -1;

		// Full-string check first; the position search runs only when the whole text fails.
		if (!(regexp.matches(text)))
		{
                    if (pattern != null)
                    {
                            Matcher matcher = pattern.matcher(text);
			// Matcher.find sucht den ersten Treffer in der Zeichenkette;
			// dessen Ende zeigt die Stelle der Abweichung.
			if (matcher.find()) {
				int end = matcher.end();
				// A first match that reaches the end of the text gives no failure position, so -1
				// is kept. For "ABC" followed by one disallowed character, a first match covering
				// "ABC" ends at 3, which is returned.
				if (end < text.length())
					lastValidMatch = end;
			}
                    }
		}

		return lastValidMatch;
	}

	/**
	 * Prints -1 for the all-ASCII string, then the end of the first match for the string
	 * containing a disallowed character.
	 */
	public static void main(String[] args) {
		String test = "ABCDEFGHIJKLMNOPQRSTUVW1234567890";
		System.out.println(DIN_SPEC_91379.matches(test));
		// Test mit unzulässigem Zeichen
		test = "ABCDEFGHIJKL\u30abMNOPQRSTUVW1234567890";
		System.out.println(DIN_SPEC_91379.matches(test));

	}

}
