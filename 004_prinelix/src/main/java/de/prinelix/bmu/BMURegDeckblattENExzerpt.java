/*
 * Cover sheet for an ENSN excerpt: the constructor fixes the type to ENSNExzerpt and reads the EN
 * number from the first NachweisNr under en:ENSNNummer.
 */
package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Ein Objekt der ENSN eines Registerauszugs.
 */
public class BMURegDeckblattENExzerpt extends BMURegDeckblattEN
{
   private static final Logger _logger = LogManager.getLogger(BMURegDeckblattENExzerpt.class);

   /**
    * Initialisiert das Datenobjekt.
    * @param deckblatt der DOM-Knoten des Deckblatts 
    */
   public BMURegDeckblattENExzerpt(Element deckblatt)
   {
      super(DeckblattType.ENSNExzerpt);
      try
      {
         _enNummer =  XPathFacade.getInstance().evaluate(deckblatt, "descendant::lib:NachweisNr[parent::en:ENSNNummer][1]");
      }
      catch (Exception e)
      {
         // On failure the number stays null, so getNummer returns null.
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
}
