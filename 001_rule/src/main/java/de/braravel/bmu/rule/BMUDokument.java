package de.braravel.bmu.rule;

import de.braravel.bmu.rule.impl.BMUDokumentImpl;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3c.dom.Document;

/**
 * <p>Diese Klasse repräsentiert einen BMU Dokumentenbaum.</p>
 */
@XmlJavaTypeAdapter(BMUDokumentImpl.Adapter.class)
public interface BMUDokument
{
  /**
   * The parsed DOM tree on which the rules operate.
   */
  Document getDocument();

  /**
   * Type information derived from the document, such as namespace, version and signatures.
   */
  BMUMessageType getMessageType();

  /**
   * Die gesamte Grösse des XML-Dokumentenbaums, -1 falls unbekannt.
   */
  int getSize();

}
