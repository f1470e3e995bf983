/*
 * Turns one zks:Liste element of an address answer into typed values: the provider number, the
 * official number, a default-address flag and optional company and site name-and-address blocks.
 * Every XPath query is relative to the given element, so the class works the same for each list
 * item. Parsing happens once in the constructor, and the getters only return what was read.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BMUAdressAntwortEntry {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUAdressAntwortEntry.class);

    private BMUBehoerdlicheNummer _providerNummer;
    private BMUBehoerdlicheNummer _behoerdlicheNummer;
    private boolean _indicatorIstDefaultadresse;
    private BMUNameUndAdresse _firmaNameUndAdresse;
    private BMUNameUndAdresse _betriebNameUndAdresse;


    /**
     * A null element leaves every field at its default, so the objects are null and the flag is
     * false.
     */
    public BMUAdressAntwortEntry(Element elem) {
        init(elem);
    }


    private void init(Element elem) {
        if (elem != null) {
            final XPathFacade xpf = XPathFacade.getInstance();
            try {
                // Both number objects are built from whatever evaluateNode returns;
                // BMUBehoerdlicheNummer accepts a null element and then leaves its own fields
                // null.
                _providerNummer = new BMUBehoerdlicheNummer((Element) xpf.evaluateNode(elem, "zks:ProviderNummer"));
                _behoerdlicheNummer = new BMUBehoerdlicheNummer(
                        (Element) xpf.evaluateNode(elem, "zks:BehoerdlicheNummer"));
                final String indicatorString = xpf.evaluate(elem, "zks:IndicatorIstDefaultadresse");
                // Only the exact strings 1 and true count as set; anything else, such as TRUE or a
                // value with surrounding spaces, gives false.
                _indicatorIstDefaultadresse = "1".equals(indicatorString) || "true".equals(indicatorString);

                // Unlike the numbers, the address blocks stay null when their node is absent, so
                // both name-and-address getters may return null.
                final Node firmaAdresse = xpf.evaluateNode(elem, "zks:FirmaNameUndAdresse");
                if (firmaAdresse != null) {
                    _firmaNameUndAdresse = new BMUNameUndAdresse((Element) firmaAdresse);
                }

                final Node betriebAdresse = xpf.evaluateNode(elem, "zks:BetriebNameUndAdresse");
                if (betriebAdresse != null) {
                    _betriebNameUndAdresse = new BMUNameUndAdresse((Element) betriebAdresse);
                }

            } catch (XmlException e) {
                // After an XPath error, fields already read keep their values and the rest stay at
                // their defaults; the caller is not told.
                _logger.error("Fehler bei der XPath-Auswertung", e);
            }
        }
    }


    /**
     * Behördliche Nummer des Providers
     * 
     * @return BMUBehoerdlicheNummer
     */
    public BMUBehoerdlicheNummer getProviderNummer() {
        return _providerNummer;
    }


    /**
     * Behördliche Nummer der Adresse
     * 
     * @return BMUBehoerdlicheNummer
     */
    public BMUBehoerdlicheNummer getBehoerdlicheNummer() {
        return _behoerdlicheNummer;
    }


    /**
     * <b>true</b> wenn es sich um die Defaultadresse für die jeweilige Rolle und Sparte/Branche/Betrieb handelt
     * 
     * @return Indikator
     */
    public boolean getIndicatorIstDefaultadresse() {
        return _indicatorIstDefaultadresse;
    }


    public BMUNameUndAdresse getFirmaNameUndAdresse() {
        return _firmaNameUndAdresse;
    }


    public BMUNameUndAdresse getBetriebNameUndAdresse() {
        return _betriebNameUndAdresse;
    }

}
