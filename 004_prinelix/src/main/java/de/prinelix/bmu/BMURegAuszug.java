/*
 * Builds the in-memory model of one register extract from its DOM element. The constructor first
 * picks a cover-sheet subclass from the local name of the element under reg:Deckblatt. It then
 * turns each reg:Charge child into a BGS, UNS or combined BGS-with-UNS charge and stores it under
 * a zero-padded key, with this extract as the charge's parent. All parsing happens once, in the
 * constructor. The getters only return the stored results, and getCharge searches them by number,
 * descending into combined charges.
 */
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
 * Ein Datenobjekt fuer einen Registerauszug.
 */
public class BMURegAuszug
{
   static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade
   private static final Logger _logger = LogManager.getLogger(BMURegAuszug.class);           

   /** Das Deckblatt des Registerauszugs */
   private BMURegDeckblatt _deckblatt;
   
   /** Die Charges des Registerauszugs */
   private SortedMap<String, BMURegCharge> _chargeMap = new TreeMap<String, BMURegCharge>();

   /**
    * Initialisiert das Datenobjekt.
    * @param auszug der DOM-Knoten des Registerauszugs
    */
   public BMURegAuszug(Element auszug)
   {
      try
      {
         // The local name of the first child element under reg:Deckblatt must spell an enum
         // constant exactly. For any other name valueOf throws IllegalArgumentException, which the
         // XmlException handler below does not catch.
         String typeNodeName = XPathFacade.getInstance().evaluate(auszug, "local-name(reg:Deckblatt/*)");
         BMURegDeckblatt.DeckblattType deckblattType = BMURegDeckblatt.DeckblattType.valueOf(typeNodeName);
         switch (deckblattType)
         {
            case ENSNDokument:
            {
               _deckblatt = new BMURegDeckblattENDok(auszug);
               break;
            }
            case ENSNExzerpt:
            {
               _deckblatt = new BMURegDeckblattENExzerpt(auszug);
               break;
            }
            case ENSNVorlageLayerRE:
            {
               _deckblatt = new BMURegDeckblattLayerRE(auszug);
               break;
            }
            // The remaining four constants are indicator types: they carry no number, only a flag
            // read from the same child path.
            default:
            {
               boolean value = XPathFacade.getInstance().evalBool(auszug, "reg:Deckblatt/*");
               _deckblatt = new BMURegDeckblattIndikator(deckblattType, value);
               break;
            }
         }

         NodeList nl = XPathFacade.getInstance().evaluateNodeList(auszug, "reg:Charge");
         BMURegCharge regCharge = null;
         // The width of the charge count sets the padding: with 12 charges digits is 2, so the
         // third charge gets the key Charge[03] and the TreeMap's string order matches document
         // order; unpadded, Charge[10] would sort before Charge[2].
         String sizeString = Integer.toString(nl.getLength());
         int digits = sizeString.length();
         for (int i = 0; i < nl.getLength(); i++)
         {
            Node chargeNode = nl.item(i);
            String chargeTypeNodeName = XPathFacade.getInstance().evaluate((Element)chargeNode, "local-name(*)");
            // Each reg:Charge must hold BGSsolo, UNSsolo or BGSmitUNS as its first child element;
            // the solo cases resolve their Dokument or Exzerpt subtype the same way one level
            // deeper.
            BMURegCharge.ChargeType chargeType = BMURegCharge.ChargeType.valueOf(chargeTypeNodeName);
            switch (chargeType)
            {
               case BGSsolo:
               {
                  String bgsTypeNodeName = XPathFacade.getInstance().evaluate((Element)chargeNode, "local-name(reg:BGSsolo/*)");
                  BMURegChargeBGS.ChargeBGSType chargeTypeBGS = BMURegChargeBGS.ChargeBGSType.valueOf(bgsTypeNodeName);
                  if (BMURegChargeBGS.ChargeBGSType.BGSDokument.equals(chargeTypeBGS))
                  {
                     regCharge = new BMURegChargeBGSDok((Element)chargeNode, i, this);
                  }
                  else if (BMURegChargeBGS.ChargeBGSType.BGSExzerpt.equals(chargeTypeBGS))
                  {
                     regCharge = new BMURegChargeBGSExzerpt((Element)chargeNode, i, this);
                  }
                  break;
               }
               case UNSsolo:
               {
                  String unsTypeNodeName = XPathFacade.getInstance().evaluate((Element)chargeNode, "local-name(reg:UNSsolo/*)");
                  BMURegChargeUNS.ChargeUNSType chargeTypeUNS = BMURegChargeUNS.ChargeUNSType.valueOf(unsTypeNodeName);
                  if (BMURegChargeUNS.ChargeUNSType.UNSDokument.equals(chargeTypeUNS))
                  {
                     regCharge = new BMURegChargeUNSDok((Element)chargeNode, i, this);
                  }
                  else if (BMURegChargeUNS.ChargeUNSType.UNSExzerpt.equals(chargeTypeUNS))
                  {
                     regCharge = new BMURegChargeUNSExzerpt((Element)chargeNode, i, this);
                  }
                  break;
               }
               case BGSmitUNS:
               {
                  regCharge = new BMURegChargeBGSMitUNS((Element)chargeNode, i, this);
               }
            }

            // Keys count from one, while the charge objects keep the zero-based i as their index.
            String indexString = Integer.toString(i + 1);
            for (int j = indexString.length(); j < digits; j++)
            {
               indexString = "0" + indexString;
            }
            _chargeMap.put("Charge[" + indexString + "]", regCharge);
         }
      }
      catch (XmlException e)
      {
         // After an XPath failure the object stays partly built: _deckblatt may still be null and
         // the map holds only the charges parsed before the error.
         _logger.error("Fehler beim initialisieren des Registerauszugs", e);
      }

   }

   /**
    * Liefert das Deckblatt des Registerauszugs.
    * @return das Deckblatt des Registerauszugs
    */
   public BMURegDeckblatt getDeckblatt()
   {
      return _deckblatt;
   }
   
   /**
    * Liefert die Charges des Registerauszugs.
    * @return die Charges des Registerauszugs
    */
   public SortedMap<String, BMURegCharge> getChargeMap()
   {
      // The map itself is returned, so a caller that changes it changes this extract.
      return _chargeMap;
   }
   
   /**
    * Liefert die gesuchte Charge.
    * @param nr die Nummer der gesuchten Charge
    * @return die gesuchte Charge oder null
    */
   public BMURegCharge getCharge(String nr)
   {
      BMURegCharge retVal = null;

      // Charges are checked in key order and the first hit wins. A combined charge has no number
      // of its own, so it never matches directly and instead searches its BGS part and UNS
      // entries. nr must not be null, because nr.equals is called on it.
      for (BMURegCharge charge : _chargeMap.values())
      {
         if (nr.equals(charge.getNummer()))
         {
            retVal = charge;
         }
         else if (charge instanceof BMURegChargeBGSMitUNS)
         {
            retVal = ((BMURegChargeBGSMitUNS)charge).getCharge(nr);
         }
         if (retVal != null)
         {
            break;
         }
      }
      return retVal;
   }
   
   @Override
   public String toString()
   {
      return "Registerauszug";
   }
}
