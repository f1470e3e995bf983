/*
 * Reads an official number, its check digit and a role attribute from a given element in the
 * constructor. The role text is trimmed and mapped onto BMUKopfdaten.Rolle; an unknown role is
 * logged at info level and leaves the role null, while number and check digit are kept because
 * they are read first.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class BMUBehoerdlicheNummer {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUBehoerdlicheNummer.class);

    private String _behNummer;
    private String _pruefZiffer;
    private BMUKopfdaten.Rolle _rolle;


    public BMUBehoerdlicheNummer(Element elem) {
        if (elem != null) {
            final XPathFacade xpf = XPathFacade.getInstance();
            try {
                _behNummer = xpf.evaluate(elem, "lib:BehoerdlicheNr");
                _pruefZiffer = xpf.evaluate(elem, "lib:Pruefziffer");
                // valueOf is exact and case-sensitive: a value of " ENT " trims to ENT and maps,
                // while "ent" throws IllegalArgumentException, which is caught below.
                _rolle = BMUKopfdaten.Rolle.valueOf(xpf.evaluate(elem, "@lib:ATBRolle").trim());
            } catch (XmlException e) {
                _logger.error("Fehler bei der XPath-Auswertung", e);
            } catch (IllegalArgumentException e) {
                _logger.info("Unbekannte Rolle: " + e.getMessage());
            }
        }
    }


    /**
     * Behördliche Nummer
     * 
     * @return BehNummer
     */
    public String getBehNummer() {
        return _behNummer;
    }


    /**
     * Prüfziffer der behördlichen Nummer
     * 
     * @return Prüfziffer
     */
    public String getPruefziffer() {
        return _pruefZiffer;
    }


    /**
     * Rolle der Behörde
     * 
     * @return Rolle, oder null
     */
    public String getRolle() {
        // Gives the constant's name, e.g. ENT, because Rolle does not override toString.
        return _rolle == null ? null : _rolle.toString();
    }

}
