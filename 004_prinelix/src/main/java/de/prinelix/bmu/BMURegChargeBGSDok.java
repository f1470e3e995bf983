package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUMessageTypeEnum;

import java.util.SortedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Eine BGS/Dokument-Charge des Registerauszugs.
 */
public class BMURegChargeBGSDok extends BMURegChargeBGS
{
   private static final Logger _logger = LogManager.getLogger(BMURegChargeBGSDok.class);           

   private SortedMap<String, String> _layerMap;

   /**
    * Initialisiert das Charge-Objekt.
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeBGSDok(Element charge, int index, Object parent)
   {
      super(BMURegChargeBGS.ChargeBGSType.BGSDokument, charge, index, parent);
      try
      {
         // A failure here is only logged, leaving the layer map null while the number is still
         // set.
         _layerMap = BMUUtils.getBMULayer(charge, BMUMessageTypeEnum.BGSDokument);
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
