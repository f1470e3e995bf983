package de.prinelix.bmu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ein Objekt fuer das Deckblatt des Registerauszugs bei ENSN oder Freigabevorlagen.
 */
public class BMURegDeckblattEN extends BMURegDeckblatt
{
   private static final Logger _logger = LogManager.getLogger(BMURegDeckblattEN.class);
   
   /** Die ENSN-Nummer */
   protected String _enNummer;

   /**
    * Initialisiert das Datenobjekt.
    * @param regType der typ des Registerauszugs 
    */
   public BMURegDeckblattEN(DeckblattType regType)
   {
      super(regType);
   }
   

   public String getNummer()
   {
      return _enNummer;
   }
   
   /**
    * Compares only the number, across all EN subclasses; both null counts as equal.
    */
   @Override
   public boolean equals(Object obj)
   {
      if ((obj != null) && (obj instanceof BMURegDeckblattEN))
      {
         if (_enNummer == null)
         {
            return ((BMURegDeckblattEN)obj)._enNummer == null ? true : false;
         }
         else
         {
            return _enNummer.equals(((BMURegDeckblattEN)obj)._enNummer); 
         }
      }
      else
      {
         return false;
      }
   }

   @Override
   public String toString()
   {
      return getType() + ": " + _enNummer;
   }
}
