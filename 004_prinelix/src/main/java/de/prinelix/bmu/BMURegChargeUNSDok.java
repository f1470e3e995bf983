package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUMessageTypeEnum;

import java.util.SortedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Eine UNS/Dokument-Charge des Registerauszugs.
 */
public class BMURegChargeUNSDok extends BMURegChargeUNS
{
   private static final Logger _logger = LogManager.getLogger(BMURegChargeUNSDok.class);           

   private SortedMap<String, String> _layerMap;

   /**
    * Initialisiert das Charge-Objekt.
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeUNSDok(Element charge, int index, Object parent)
   {
      super(ChargeUNSType.UNSDokument, charge, index, parent);
      try
      {
         // On failure the layer map stays null and only a log entry is written.
         _layerMap = BMUUtils.getBMULayer(charge, BMUMessageTypeEnum.UNSDokument);
      } catch (Exception e)
      {
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
   
   /**
    * Liefert die Fachdaten des Chargedokuments.
    * @return die Fachdaten des Chargedokuments
    */
   public SortedMap<String, String> getLayerMap()
   {
      return _layerMap;
   }
}
