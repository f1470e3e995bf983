package de.prinelix.bmu;

import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Ein Objekt mit den Daten von einer Strassenadresse.
 */
public class BMUStrassenAdresse extends BMUAdresse
{
   private static final Logger _logger = LogManager.getLogger(BMUStrassenAdresse.class);

   /** Die Strasse */
   private String _strasse1;

   /** Die Strasse (2. Zeile) */
   private String _strasse2;

   /** Die Hausnummer */
   private String _hausnummer;
   
   /**
    * Initialisiert das Datenobjekt.
    * @param elem der Elementknoten der Adresse
    */
   public BMUStrassenAdresse(Element elem)
   {
      super(elem);

      // With a null element all fields stay null; super receives null as well.
      if (elem != null)
      {
         XPathFacade xpf = XPathFacade.getInstance();
         try
         {
            // If one evaluation throws, the following fields are left null while the earlier ones
            // keep their values.
            _strasse1 = xpf.evaluate(elem, "lib:Strasse_1");
            _strasse2 = xpf.evaluate(elem, "lib:Strasse_2");
            _hausnummer = xpf.evaluate(elem, "lib:Hausnummer");
         } catch (XmlException e)
         {
            _logger.error("Fehler bei der XPath-Auswertung",e);
         }
      }
   }
   
   /**
    * Liefert die Strasse.
    * @return die Strasse
    */
   public String getStrasse1()
   {
      return _strasse1;
   }
   
   /**
    * Liefert die Strasse (2. Zeile).
    * @return die Strasse (2. Zeile)
    */
   public String getStrasse2()
   {
      return _strasse2;
   }
   
   /**
    * Liefert die Hausnummer.
    * @return die Hausnummer
    */
   public String getHausnummer()
   {
      return _hausnummer;
   }
}
