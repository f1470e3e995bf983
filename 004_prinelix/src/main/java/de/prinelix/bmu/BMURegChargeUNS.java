package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Eine UNS-Charge des Registerauszugs.
 */
public abstract class BMURegChargeUNS extends BMURegCharge
{
   /**
    * Logs under the BMURegChargeBGS category.
    */
   private static final Logger _logger = LogManager.getLogger(BMURegChargeBGS.class);           

   /**
    * Der typ der UNS-Charge
    */
   public enum ChargeUNSType
   {
      /** Ein UNS Dokument */
      UNSDokument,
      
      /** Ein UNS Exzerpt */
      UNSExzerpt;
   }

   /** Der typ der Charge */
   private ChargeUNSType _chargeUNSType;


   /** Die UNS-Nummer */
   private String _unsNummer;

   /**
    * Initialisiert das Charge-Objekt.
    * @param chargeType der typ der Charge 
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeUNS(ChargeUNSType chargeType, Element charge, int index, Object parent)
   {
      // UNS charges always report UNSsolo, including those inside a BGSmitUNS combination.
      super(ChargeType.UNSsolo, index, parent);
      _chargeUNSType = chargeType;

      try
      {
         // First PaginierNr below a UNSNummer, matched in the bgs namespace; stays null if
         // evaluation throws.
         _unsNummer = XPathFacade.getInstance().evaluate(charge,"descendant::lib:PaginierNr[parent::bgs:UNSNummer][1]");
      } catch (Exception e)
      {
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
   
   /**
    * Liefert den typ des UNS-Dokuments.
    * @return der typ des UNS-Dokuments
    */
   public ChargeUNSType getUNSType()
   {
      return _chargeUNSType;
   }
   
   public String getNummer()
   {
      return _unsNummer;
   }

   @Override
   public String toString()
   {
      return _chargeUNSType + ": " + _unsNummer;
   }
   
   /**
    * Equality uses only the UNS number; null equals null. hashCode follows the number.
    */
   @Override
   public boolean equals(Object obj)
   {
      if ((obj != null) && (obj instanceof BMURegChargeUNS))
      {
         if (_unsNummer == null)
         {
            return ((BMURegChargeUNS)obj)._unsNummer == null ? true : false;
         }
         else
         {
            return _unsNummer.equals(((BMURegChargeUNS)obj)._unsNummer); 
         }
      }
      else
      {
         return false;
      }
   }

   @Override
   public int hashCode()
   {
      return _unsNummer == null ? 0 : _unsNummer.hashCode();
   }
}
