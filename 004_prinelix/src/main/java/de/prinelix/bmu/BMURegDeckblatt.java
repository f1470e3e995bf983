package de.prinelix.bmu;

/**
 * Ein Objekt fuer das Deckblatt des Registerauszugs.
 */
public abstract class BMURegDeckblatt
{
   static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade
   /**
    * Constant names must match XML element local names exactly, because BMURegAuszug resolves them
    * with valueOf.
    */
   public enum DeckblattType
   {
      /** ENSN Dokument */
      ENSNDokument,

      /** ENSN Exzerpt */
      ENSNExzerpt,
      
      /** ENSN Vorlage (LayerRE) */
      ENSNVorlageLayerRE,

      /** Indikator fuer die Abfallart Kleinmenge */
      IndikatorAbfallartKleinmenge,

      /** Indikator fuer die Abfallart UNS von Sammler */
      AbfallartUNSvonSammler,
      
      /** Indikator fuer Registerpapier */
      IndicatorRegisterPapier,
      
      /** Indikator fuer kein Abfallstrom vorhanden */
      IndicatorKeinAbfallstromVorhanden;
   }

   /** Der typ des Deckblatts */
   private DeckblattType _regType;

   /**
    * Initialisiert das Datenobjekt.
    * @param regType der typ des Deckblatts 
    */
   public BMURegDeckblatt(DeckblattType regType)
   {
      _regType = regType;
   }

   /**
    * Liefert den typ des Deckblatts.
    * @return der typ des Deckblatts
    */
   public DeckblattType getDeckblattType()
   {
      return _regType;
   }
   
   /**
    * Liefert den typ des Deckblatts als String.
    * @return der typ des Deckblatts als String
    */
   public String getType()
   {
      // Returns the enum constant name, which is also the XML element name.
      return _regType.name();
   }
   
   /**
    * Liefert die Nummer des Deckblatts, wird von abgeleiteten Klassen implementiert.
    * @return die Nummer des Deckblatts
    */
   public abstract String getNummer();

   @Override
   public String toString()
   {
      return getType();
   }
}
