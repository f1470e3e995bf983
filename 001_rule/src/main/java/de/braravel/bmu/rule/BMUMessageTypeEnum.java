package de.braravel.bmu.rule;

import de.braravel.bmu.rule.schema.Namespace;

/**
 * Die Nachrichtentypen des BMU-Verfahrens. Der Name jeder Konstanten ist der lokale Name des
 * Wurzel- bzw. Nutzdatenelements, so dass {@link #valueOf(String)} den Typ eines Dokuments liefert.
 */
public enum BMUMessageTypeEnum
{
  /**
   * Two expressions: the final proof number first, the provisional number as fallback. The first
   * starts with a slash and searches from the document root; the other expressions here are
   * relative to the context node.
   */
  ENSNDokument(Namespace.EN, "ENSN", true,
      "/descendant::lib:NachweisNr[parent::en:Nachweisnummer][1]",
      "descendant::en:VorlaeufigeENNr[parent::en:NachweisID][1]"),
  BGSDokument(Namespace.Begleitschein, "BGS", true, "descendant::lib:PaginierNr[parent::bgs:BGSNummer][1]"),
  UNSDokument(Namespace.Begleitschein, "UNS", true, "descendant::lib:PaginierNr[parent::bgs:UNSNummer][1]"),
  FRDokument(Namespace.EN, "FR", true,
      "descendant::lib:FreistellungsNr[parent::en:Freistellungsnummer][1]",
      "descendant::en:VorlaeufigeFRNr[1]"),
  EGFDokument(Namespace.EN, "EGF", false, "descendant::en:AktenNummer[1]"),
  DADokument(Namespace.EN, "DA", false, "descendant::en:VorlaeufigeENNr[1]"),
  Mitteilung(Namespace.EN, "MIT", false, "descendant::lib:NachweisNr[1]"),
  /**
   * Types from here on pass no XPath, so getXPathNummer returns an empty array for them, never
   * null.
   */
  RegisterAuszug(Namespace.Register, "REG", true),
  DiWaSSRegAntrag(Namespace.DiWaSSTypenBibliothek, "DIWASS", false),
  Registrierungsantrag(Namespace.ZKS, "REGANTRAG", false),
  RegistrierungsantragZKS(Namespace.ZKS, "REGANTRAGZKS", false),
  RegistrierungsauftragZKS(Namespace.ZKS, "REGAUFTRAGZKS", false),
  Abfallverbringungsdokument(Namespace.Notifizierung, "NTZ", false),
  Adressantwort(Namespace.ZKS, "ADRANTWORT", false),
  Quittung(Namespace.Nachricht, "QUITTUNG", false),
  /** OSCI-Laufzettel bzw. -Quittung, wird ohne Schemaprüfung eingelesen. */
  Envelope(Namespace.osci, "OSCI", false);

  private Namespace _ns;
  private String _bmuType;
  private boolean _layerDoc;
  private String[] _xPathNummer;

  private BMUMessageTypeEnum(Namespace ns, String bmuType, boolean layerDoc, String... xPathNummer)
  {
    _ns = ns;
    _bmuType = bmuType;
    _layerDoc = layerDoc;
    _xPathNummer = xPathNummer;
  }

  public Namespace getNS()
  {
    return _ns;
  }

  /**
   * XPath-Ausdrücke für die fachliche Nummer, in der Reihenfolge, in der sie versucht werden.
   */
  public String[] getXPathNummer()
  {
    // A copy, so callers cannot reorder or overwrite the array shared by every user of this
    // constant.
    return _xPathNummer.clone();
  }

  public String getBMUType()
  {
    return _bmuType;
  }

  public boolean isLayerDoc()
  {
    return _layerDoc;
  }
}
