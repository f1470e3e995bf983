package de.braravel.bmu.rule;

import de.braravel.bmu.rule.impl.FXSDokument;
import de.braravel.bmu.rule.schema.BMUMessageTypeImpl;
import de.braravel.bmu.rule.schema.Namespace;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;

@XmlJavaTypeAdapter(BMUMessageTypeImpl.Adapter.class)
public interface BMUMessageType
{
  BMUMessageTypeEnum getEnumType();

  Namespace getNS();

  /**
   * Returns an array of XPath expressions rather than a single one.
   */
  String[] getXPathNummer();

  String getBMUType();

  boolean isLayerDoc();

  boolean isMessage();

  BMUVersion getVersion();

  /**
   * Liefert die UUID des (Anhang)-Dokuments.
   */
  String getMsgUUID();

  String getName();

  String getDocNr();

  List<String> getSigIds();

  /**
   * First and last signing times among the document's signatures; getReferenzDatum uses the first
   * one.
   */
  Date getFirstSignTime();

  Date getLastSignTime();

  /**
   * Unknown is used when neither EN nor SN applies.
   */
  ENStatus getENStatus();

  enum ENStatus
  {
    EN, SN, Unknown
  }

  /**
   * Liefert wahr, wenn nur interne Daten enthalten sind.
   */
  boolean isIntern();

  List<SignatureVerificationResult> getSignatureVerificationResultList();

  /**
   * Looks up a single result by an id as listed in getSigIds.
   */
  SignatureVerificationResult getSignatureVerificationResult(String sigId);

  /**
   * Liefert wahr, falls das Dokument Untereinheiten enthält.
   */
  boolean hasSubDocs();

  /**
   * Ermittelt alle enthaltenen Fachdokumente.
   */
  List<FXSDokument> getFXSDokumentList();

}
