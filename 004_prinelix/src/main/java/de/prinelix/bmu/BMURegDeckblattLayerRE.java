/*
 * Cover sheet for an ENSN template (LayerRE): the constructor fills the EN number from the
 * Nachweisnummer and, when that yields nothing, from the preliminary EN number.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Ein Objekt fuer eine ENSN-Vorlage (LayerRE) eines Registerauszugs.
 */
public class BMURegDeckblattLayerRE extends BMURegDeckblattEN
{
   private static final Logger _logger = LogManager.getLogger(BMURegDeckblattLayerRE.class);
   
   public BMURegDeckblattLayerRE(Element deckblatt)
   {
      super(DeckblattType.ENSNVorlageLayerRE);
      try
      {
         _enNummer = XPathFacade.getInstance().evaluate(deckblatt, "descendant::lib:NachweisNr[parent::en:Nachweisnummer][1]");
         // ohne Nachweisnummer die vorlaeufige EN-Nummer verwenden
         if (_enNummer == null || _enNummer.length() == 0)
         {
            // Only the first VorlaeufigeENNr whose parent is en:NachweisID is taken.
            _enNummer = XPathFacade.getInstance().evaluate(deckblatt, "descendant::en:VorlaeufigeENNr[parent::en:NachweisID][1]");
         }
      }
      catch (Exception e)
      {
         // After a failure the number keeps whatever was read so far, possibly null.
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
}
