package de.prinelix.bmu;

/**
 * Eine Charge des Registerauszugs.
 */
public abstract class BMURegCharge
{
   static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade
   
   /** Eine BGS-Charge */
   public static final int TYPE_BGS = 0;
          
   /** Eine BGS-Exzerpt-Charge */
   public static final int TYPE_BGS_EXZERPT = 1;
          
   /** Eine UNS-Charge */
   public static final int TYPE_UNS = 2;
          
   /** Eine UNS-Exzerpt-Charge */
   public static final int TYPE_UNS_EXZERPT = 3;
          
   /** Eine Kombiniertes BGS/UNS Objekt */
   public static final int TYPE_BGS_UNS = 4;
   
   public enum ChargeType
   {
      /** Eine BGS-Charge oder Dokument */
      BGSsolo,
      
      /** Eine UNS-Charge oder Dokument */
      UNSsolo,
      
      /** Eine kombinierte BGS-Charge oder Dokument mit UNS */
      BGSmitUNS;
   }

   /** Der typ der Charge */
   private ChargeType _chargeType;

   /** Der Index der Charge */
   private int _index;

   /** Der Containerknoten */
   private Object _parent;

   /**
    * Initialisiert das Charge-Objekt
    * @param chargeType der typ der Charge 
    * @param index der Index der Charge 
    * @param parent der Containerknoten
    */
   public BMURegCharge(ChargeType chargeType, int index, Object parent)
   {
      _chargeType = chargeType;
      _index = index;
      _parent = parent;
   }

   /**
    * Liefert den typ der Charge.
    * @return der typ der Charge
    */
   public ChargeType getType()
   {
      return _chargeType;
   }
   
   @Override
   public String toString()
   {
      return _chargeType.toString();
   }
   
   /**
    * Liefert den Index der Charge.
    * @return der Index der Charge
    */
   public int getIndex()
   {
      return _index;
   }
   
   /**
    * Liefert den Containerknoten, der die Charge enthaelt.
    * @return der Containerknoten, der die Charge enthaelt
    */
   public Object getParent()
   {
      return _parent;
   }
   
   /**
    * Liefert die Nummer der Charge.
    * @return die Nummer der Charge
    */
   public abstract String getNummer();
}
