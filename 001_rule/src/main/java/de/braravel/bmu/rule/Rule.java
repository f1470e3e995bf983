package de.braravel.bmu.rule;

import de.braravel.bmu.rule.error.BMUException;

import java.util.List;

public interface Rule
{
  /**
   * Führt die Regel aus und liefert die Ergebnisse zurück.
   */
  List<RuleResult> execute(BMUDokument doc) throws BMUException;

  /**
   * Lets a rule decide per document whether it applies, for example by type or version.
   */
  boolean isEnabled(BMUDokument doc);
}
