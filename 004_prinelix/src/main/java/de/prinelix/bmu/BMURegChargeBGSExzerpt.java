package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * Eine BGS/Exzerpt-Charge des Registerauszugs.
 */
public class BMURegChargeBGSExzerpt extends BMURegChargeBGS
{
   
   /**
    * Initialisiert das Charge-Objekt.
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeBGSExzerpt(Element charge, int index, Object parent)
   {
      // An excerpt carries only the BGS number and no layer data.
      super(BMURegChargeBGS.ChargeBGSType.BGSExzerpt, charge, index, parent);
   }
}
