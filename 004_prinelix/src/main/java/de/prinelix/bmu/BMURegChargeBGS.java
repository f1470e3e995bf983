package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Eine BGS-Charge des Registerauszugs.
 */
public abstract class BMURegChargeBGS extends BMURegCharge
{
   private static final Logger _logger = LogManager.getLogger(BMURegChargeBGS.class);           
   
   /**
    * Der typ der BGS-Charge
    */
   public enum ChargeBGSType
   {
      /** Ein BGS Dokument */
      BGSDokument,
      
      /** Ein BGS Exzerpt */
      BGSExzerpt;
   }

   /** Die BGS-Nummer */
   private String _bgsNummer;

   /** Der typ der BGS-Charge */
   private ChargeBGSType _chargeBGSType;
   
   /**
    * Initialisiert das Charge-Objekt.
    * @param chargeType der typ der Charge 
    * @param charge der Chargeknoten 
    * @param index der Index der Charge 
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeBGS(ChargeBGSType chargeType, Element charge, int index, Object parent)
   {
      // BGS charges always report BGSsolo, even when they sit inside a BGSmitUNS combination.
      super(ChargeType.BGSsolo, index, parent);
      _chargeBGSType = chargeType;

      try
      {
         // Takes the first PaginierNr below a BGSNummer anywhere under the charge node; if the
         // XPath fails, the number stays null.
         _bgsNummer = XPathFacade.getInstance().evaluate(charge,"descendant::lib:PaginierNr[parent::bgs:BGSNummer][1]");
      } catch (Exception e)
      {
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
   
   /**
    * Liefert die BGS-Nummer der Charge.
    * @return die BGS-Nummer der Charge
    */
   public String getNummer()
   {
      return _bgsNummer;
   }
   
   /**
    * Liefert den typ der Charge.
    * @return der typ der Charge
    */
   public ChargeBGSType getBGSType()
   {
      return _chargeBGSType;
   }
   
   @Override
   public String toString()
   {
      return _chargeBGSType + ": " + _bgsNummer;
   }
   
   /**
    * Equality compares only the BGS number, so a document and an excerpt with the same number are
    * equal; two charges without a number are also equal. hashCode follows the number.
    */
   @Override
   public boolean equals(Object obj)
   {
      if ((obj != null) && (obj instanceof BMURegChargeBGS))
      {
         if (_bgsNummer == null)
         {
            return ((BMURegChargeBGS)obj)._bgsNummer == null ? true : false;
         }
         else
         {
            return _bgsNummer.equals(((BMURegChargeBGS)obj)._bgsNummer); 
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
      return _bgsNummer == null ? 0 : _bgsNummer.hashCode();
   }
}
