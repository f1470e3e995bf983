package de.prinelix.bmu;

/**
 * Ein Objekt fuer einen Indikator im Deckblatt eines Registerauszugs.
 */
public class BMURegDeckblattIndikator extends BMURegDeckblatt
{
   /**
    * Der Wert des Indikators.
    */
   private boolean _indikator;

   /**
    * Initialisiert das Datenobjekt.
    * @param regType der typ des Registerauszugs 
    * @param indikator der Wert des Indikators
    */
   public BMURegDeckblattIndikator(DeckblattType regType, boolean indikator)
   {
      super(regType);
      _indikator = indikator;
   }

   /**
    * Liefert null.
    * @return null
    */
   public String getNummer()
   {
      // Indicators have no number; their value is shown only in toString.
      return null;
   }
   
   @Override
   public String toString()
   {
      return getType() + ": " + _indikator;
   }
}
