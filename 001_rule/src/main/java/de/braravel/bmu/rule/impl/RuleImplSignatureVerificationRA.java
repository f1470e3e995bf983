package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;

import java.util.List;

/**
 * <p>
 * Regel zur Prüfung der Signaturen eines RegisterAuszugs: wie
 * {@link RuleImplSignatureVerification}, für die Signaturen der im Auszug enthaltenen Dokumente.
 * </p>
 */
public final class RuleImplSignatureVerificationRA extends RuleImpl {

  private static final long serialVersionUID = 1L;

  /**
   * Standard-Konstruktor
   *
   * @param ruleDef
   *          Namen und Parameter der Regel
   */
  public RuleImplSignatureVerificationRA(final RuleDef ruleDef) {
    super(ruleDef);
  }

  @Override
  public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
    // The same check as the general rule. Which signatures are covered comes from the message
    // type's result list and each signature's isEnabled, not from this class.
    return RuleImplSignatureVerification.verifySignatures(getRuleDef(), bmuDok);
  }

  /**
   * Liefert die technische Beschreibung der Regel.
   */
  public static String getTechDoc() {
    // Differs from the general rule's text only in the scope it names.
    return "Gepr\u00fcft werden alle Elemente 'ds:Signature' mit Attribut 'Id' im RegisterAuszug: "
        + "Signaturwert und Digests der Referenzen mit dem Schl\u00fcssel aus 'ds:KeyInfo'.";
  }

}
