package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.prinelix.xml.XPathFacade;

import java.util.SortedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Ein Objekt fuer ein ENSN-Dokument eines Registerauszugs.
 */
public class BMURegDeckblattENDok extends BMURegDeckblattEN
{
   private static final Logger _logger = LogManager.getLogger(BMURegDeckblattENDok.class);

   /** Die Fachdaten des Dokuments */
   private SortedMap<String, String> _layerMap;

   /**
    * Initialisiert das Datenobjekt.
    * @param deckblatt der DOM-Knoten des Deckblatts 
    */
   public BMURegDeckblattENDok(Element deckblatt)
   {
      super(DeckblattType.ENSNDokument);
      try
      {
         // If this lookup throws, _layerMap is never read and stays null as well.
         _enNummer = XPathFacade.getInstance().evaluate(deckblatt, "descendant::lib:NachweisNr[parent::en:Nachweisnummer][1]");
         _layerMap = BMUUtils.getBMULayer(deckblatt, BMUMessageTypeEnum.ENSNDokument);
      }
      catch (Exception e)
      {
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }

   /**
    * Liefert die Fachdaten des Dokuments.
    * @return die Fachdaten des Dokuments
    */
   public SortedMap<String, String> getLayerMap()
   {
      return _layerMap;
   }
}
