package de.braravel.bmu.rule;

import de.braravel.bmu.rule.def.RuleDefImpl;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@XmlJavaTypeAdapter(RuleDefImpl.Adapter.class)
public interface RuleDef extends Serializable
{
  String getId();

  void setId(String id);

  String getName();

  void setName(String name);

  /**
   * Names of the document types this rule applies to.
   */
  List<String> getDocTypes();

  void setDocTypes(List<String> docTypes);

  boolean isEnabled();

  void setEnabled(boolean enabled);

  /**
   * Lower bound of the validity range; getKeyToDate holds the upper bound.
   */
  Date getKeyDate();

  void setKeyDate(Date keyDate);

  /**
   * Flag whose name suggests aborting further checks; what it triggers lies with whoever evaluates
   * the rule definitions.
   */
  boolean isAbbruch();

  void setAbbruch(boolean abbruch);

  MeldungTyp getMeldung();

  void setMeldung(MeldungTyp meldung);

  /**
   * Read-only here, unlike most other properties, which have setters.
   */
  BMUVersion getVersion();

  String getBeschreibung();

  void setBeschreibung(String beschreibung);

  /**
   * Obergrenze des Gültigkeitsbereichs
   */
  Date getKeyToDate();

  /**
   * Obergrenze des Gültigkeitsbereichs.
   */
  void setKeyToDate(Date keyToDate);

  /**
   * True, falls für die Rule das Signaturdatum verwendet werden soll.
   */
  boolean getUseSignatureDate();

  /**
   * True, falls für die Rule das Signaturdatum verwendet werden soll.
   */
  void setUseSignatureDate(boolean useSignatureDate);
}
