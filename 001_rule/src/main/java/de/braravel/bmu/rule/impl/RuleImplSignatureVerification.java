package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.SignatureVerificationResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xmlsec.XmlSecException;
import de.braravel.bmu.rule.xmlsec.XmlSecFassade;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Regel zur Prüfung der Signaturen eines Dokuments: meldet jede Signatur, deren Signaturwert nicht
 * zu dem Schlüssel aus ihrem KeyInfo passt. Gilt für alle Dokumenttypen außer dem RegisterAuszug
 * (siehe {@link RuleImplSignatureVerificationRA}).
 * </p>
 */
public final class RuleImplSignatureVerification extends RuleImpl {

  private static final long serialVersionUID = 1L;

  private static final Log LOGGER = LogFactory.getLog(RuleImplSignatureVerification.class);

  /**
   * Standard-Konstruktor
   *
   * @param ruleDef
   *          Namen und Parameter der Regel
   */
  public RuleImplSignatureVerification(final RuleDef ruleDef) {
    super(ruleDef);
  }

  @Override
  public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
    // The check is shared with RuleImplSignatureVerificationRA through verifySignatures.
    return verifySignatures(getRuleDef(), bmuDok);
  }

  /**
   * Prüft jede Signatur, für welche die Regel gilt, und setzt deren Prüfstatus; eine Signatur, die
   * nicht verarbeitet werden kann, gilt als ungültig.
   */
  static List<RuleResult> verifySignatures(final RuleDef ruleDef, final BMUDokument bmuDok) {
    List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
    // Indexes count only the failed signatures, starting at 1. With three checked signatures where
    // the second and third fail, these get 1 and 2.
    int index = 1;
    for (SignatureVerificationResult svr : bmuDok.getMessageType().getSignatureVerificationResultList()) {
      if (svr.isEnabled(ruleDef)) {
        // Starts false, so a signature that cannot be processed ends up INVALID and is reported.
        boolean valid = false;
        try {
          valid = XmlSecFassade.getInstance().verifySignature(bmuDok.getDocument(), svr.getSignatureID());
        } catch (XmlSecException e) {
          LOGGER.warn("Signatur " + svr.getSignatureID() + " kann nicht gepr\u00fcft werden: " + e.getMessage());
        }
        // The status is set for every signature the rule applies to. Others keep their earlier
        // status, UNCHECKED unless another rule set it.
        svr.setVerificationStatus(valid ? SignatureVerificationResult.VerificationStatus.VALID
            : SignatureVerificationResult.VerificationStatus.INVALID);
        if (!valid) {
          // The Id of the failed signature is the message text.
          ruleResultList.add(new RuleResultImpl(ruleDef, index++, svr.getSignatureID()));
        }
      }
    }
    return ruleResultList;
  }

  /**
   * Liefert die technische Beschreibung der Regel.
   */
  public static String getTechDoc() {
    return "Gepr\u00fcft werden alle Elemente 'ds:Signature' mit Attribut 'Id' (au\u00dfer im RegisterAuszug): "
        + "Signaturwert und Digests der Referenzen mit dem Schl\u00fcssel aus 'ds:KeyInfo'.";
  }

}
