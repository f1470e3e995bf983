package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * Eine UNS/Exzerpt-Charge des Registerauszugs.
 */
public class BMURegChargeUNSExzerpt extends BMURegChargeUNS
{
   /**
    * Initialisiert das Charge-Objekt.
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeUNSExzerpt(Element charge, int index, Object parent)
   {
      // An excerpt has a number but no layer map.
      super(ChargeUNSType.UNSExzerpt, charge, index, parent);
   }
}
