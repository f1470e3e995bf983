package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Eine BGS-mit-UNS-Charge des Registerauszugs.
 */
public class BMURegChargeBGSMitUNS extends BMURegCharge
{
   private static final Logger _logger = LogManager.getLogger(BMURegChargeBGSMitUNS.class);           

   /**
    * Die BGS-Charge
    */
   private BMURegChargeBGS _bgs;
   
   /** Die UNS-Charges */
   private SortedMap<String, BMURegChargeUNS> _unsMap = new TreeMap<String, BMURegChargeUNS>();
   
   /**
    * Initialisiert das Charge-Objekt.
    * @param charge der Chargeknoten 
    * @param index der Index der BGS/UNS-Kombination
    * @param parent der Objekt, das diese Charge enthaelt
    */
   public BMURegChargeBGSMitUNS(Element charge, int index, Object parent)
   {
      // Index and parent describe the combination; the inner BGS charge always gets index 1 and
      // this object as its parent.
      super(ChargeType.BGSmitUNS, index, parent);

      try
      {
         // The same combined node is passed to the BGS constructor, whose descendant search can
         // reach into the UNS children if the BGS part has no number.
         String bgsTypeNodeName = XPathFacade.getInstance().evaluate(charge, "local-name(reg:BGSmitUNS/reg:BGS/*)");
         BMURegChargeBGS.ChargeBGSType chargeTypeBGS = BMURegChargeBGS.ChargeBGSType.valueOf(bgsTypeNodeName);
         if (BMURegChargeBGS.ChargeBGSType.BGSDokument.equals(chargeTypeBGS))
         {
            _bgs = new BMURegChargeBGSDok(charge, 1, this);
         }
         else if (BMURegChargeBGS.ChargeBGSType.BGSExzerpt.equals(chargeTypeBGS))
         {
            _bgs = new BMURegChargeBGSExzerpt(charge, 1, this);
         }

         NodeList nl = XPathFacade.getInstance().evaluateNodeList(charge,"reg:BGSmitUNS/reg:UNS");
         BMURegChargeUNS regCharge = null;
         String sizeString = Integer.toString(nl.getLength());
         int digits = sizeString.length();
         for (int i = 0; i < nl.getLength(); i++)
         {
            Node chargeNode = nl.item(i);
            String unsTypeNodeName = XPathFacade.getInstance().evaluate((Element)chargeNode, "local-name(*)");
            BMURegChargeUNS.ChargeUNSType chargeTypeUNS = BMURegChargeUNS.ChargeUNSType.valueOf(unsTypeNodeName);
            // An unmatched UNS type reuses the previous regCharge, as in BMURegAuszug.
            if (BMURegChargeUNS.ChargeUNSType.UNSDokument.equals(chargeTypeUNS))
            {
               regCharge = new BMURegChargeUNSDok((Element)chargeNode, i, this);
            }
            else if (BMURegChargeUNS.ChargeUNSType.UNSExzerpt.equals(chargeTypeUNS))
            {
               regCharge = new BMURegChargeUNSExzerpt((Element)chargeNode, i, this);
            }

            // Zero padding to the width of the UNS count keeps the TreeMap in document order, e.g.
            // "UNS[03]" of 10.
            String indexString = Integer.toString(i + 1);
            for (int j = indexString.length(); j < digits; j++)
            {
               indexString = "0" + indexString;
            }
            _unsMap.put("UNS[" + indexString + "]", regCharge);
         }
      } catch (XmlException e)
      {
         _logger.error("Fehler beim ermitteln der Daten",e);
      }
   }
   
   /**
    * Liefert das BGS-Objekt dieser Kombination.
    * @return das BGS-Objekt dieser Kombination
    */
   public BMURegChargeBGS getBGS()
   {
      return _bgs;
   }

   /**
    * Liefert die UNS-Objekte dieser Kombination.
    * @return die UNS-Objekte dieser Kombination
    */
   public SortedMap<String, BMURegChargeUNS> getUNSMap()
   {
      return _unsMap;
   }
   
   /**
    * Liefert null, die Kombination hat keine eigene Nummer.
    * @return null
    */
   public String getNummer()
   {
      return null;
   }
   
   /**
    * Liefert die gesuchte Charge.
    * @param nr die Nummer der gesuchten Charge
    * @return die gesuchte Charge oder null
    */
   public BMURegCharge getCharge(String nr)
   {
      BMURegCharge retVal = null;

      if ((_bgs == null) || !nr.equals(_bgs.getNummer()))
      {
         // No break, so if several UNS entries share the number, the last one wins.
         for (BMURegChargeUNS uns: _unsMap.values())
         {
            if (nr.equals(uns.getNummer()))
            {
               retVal = uns;
            }
         }
      }
      else
      {
         retVal = _bgs;
      }
      return retVal;
   }
   
   /**
    * Equal when the BGS parts are equal; the UNS entries are ignored, by hashCode too.
    */
   @Override
   public boolean equals(Object obj)
   {
      if ((obj != null) && (obj instanceof BMURegChargeBGSMitUNS))
      {
         if (_bgs == null)
         {
            return ((BMURegChargeBGSMitUNS)obj)._bgs == null ? true : false;
         }
         else
         {
            return _bgs.equals(((BMURegChargeBGSMitUNS)obj)._bgs); 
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
      return _bgs == null ? 0 : _bgs.hashCode();
   }
}
