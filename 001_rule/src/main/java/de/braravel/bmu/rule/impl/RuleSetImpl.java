/*
 * Runs the rules in list order against one document and merges their findings into a
 * RuleSetResult. That result carries the lowest-ordinal severity seen, a signature status and a
 * reference message whose rule definition depends on whether any findings were kept. The
 * constructor indexes every RuleImpl by name and by id for lookup. After the rules have run, each
 * svc:Meldung element in the document is copied into the result as a ZKS message, so that step
 * needs the result object built first.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.Rule;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.Version;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementierung der Konformitätsregeln als Container/Verantwortlicher für alle Regeln des Regelwerks
 * und der daraus resultierenden 'Bezugsmeldungen'.
 * 
 * 
 */
public class RuleSetImpl implements RuleSet, Serializable {

  /** serialVersionUID */
  private static final long serialVersionUID = 1L;

  private static final Log LOGGER = LogFactory.getLog(RuleSetImpl.class);

  /**
   * Used only to format the check timestamp in the reference message.
   */
  private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  private List<Rule> _ruleList;

  private RuleDef _ruleDefBezugNoError;
  private RuleDef _ruleDefBezugError;

  /**
   * Keyed by rule name and, in the next map, by rule id. With duplicate keys, the later rule in
   * the list overwrites the earlier one, and rules that are not RuleImpl are not indexed.
   */
  private Map<String, Rule> _ruleMap = new HashMap<String, Rule>();
  private Map<String, Rule> _ruleIdMap = new HashMap<String, Rule>();

  /**
   * Standardkonstruktor
   *
   * @param ruleList
   *          Liste aller Regeln {@link Rule} des Regelwerks
   * @param ruleDefBezugNoError
   *          Strukturen der Bezugsmeldung ohne Fehler
   * @param ruleDefBezugError
   *          Strukturen der Bezugsmeldung mit Fehlern
   */
  public RuleSetImpl(final List<Rule> ruleList, final RuleDef ruleDefBezugNoError, final RuleDef ruleDefBezugError) {
    // The list is stored as passed, and getRuleList returns the same object.
    _ruleList = ruleList;
    for (Rule rule : ruleList) {
      if (rule instanceof RuleImpl) {
        _ruleMap.put(((RuleImpl) rule).getRuleDef().getName(), rule);
        _ruleIdMap.put(((RuleImpl) rule).getRuleDef().getId(), rule);
      }
    }
    _ruleDefBezugNoError = ruleDefBezugNoError;
    _ruleDefBezugError = ruleDefBezugError;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final RuleSetResult execute(final BMUDokument bmuDok) throws BMUException {
    // By default the message-part check is included.
    return execute(bmuDok, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final RuleSetResult execute(final BMUDokument bmuDok, final boolean pruefeNachricht) throws BMUException {
    List<RuleResult> resultList = new ArrayList<RuleResult>();

    // Defaults
    RuleSetResult.Status status = RuleSetResult.Status.OK;
    // The smallest ordinal seen replaces this start value, so a stage with a higher ordinal than
    // INFO never replaces it.
    MeldungTyp.FehlerStufe fehlerStufe = MeldungTyp.FehlerStufe.INFO;

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("F\u00fchre " + _ruleList.size() + " Pr\u00fcfungen aus.");
    }
    boolean signaturesVerified = false;
    for (Rule rule : _ruleList) {
      // The constructor accepts such rules, but running the set rejects them and stops the whole
      // run.
      if (!(rule instanceof RuleImpl)) {
        LOGGER.error("Regel erbt nicht von 'RuleImpl': " + rule.getClass().getName());
        throw new BMUException("Regel erbt nicht von 'RuleImpl': " + rule.getClass().getName());
      }

      if (rule instanceof RuleImplSchemaNachricht && !pruefeNachricht) {
        LOGGER.debug("Pr\u00fcfung auf 'msg:Nachricht' wird nicht ausgef\u00fchrt!");
      } else {
        RuleImpl ruleImpl = (RuleImpl) rule;

        List<RuleResult> ruleResultList = ruleImpl.executeInternal(bmuDok);

        BMUMessageType msgType = bmuDok.getMessageType();
        // The message type picks which verification rule counts: RegisterAuszug uses the RA
        // variant and every other type uses the regular one. The non-matching variant still runs,
        // but it does not affect the status.
        if ((rule instanceof RuleImplSignatureVerification && !BMUMessageTypeEnum.RegisterAuszug.equals(msgType.getEnumType()))
            || (rule instanceof RuleImplSignatureVerificationRA && BMUMessageTypeEnum.RegisterAuszug.equals(msgType.getEnumType()))) {
          // Signatures count as verified only when the matching rule is enabled for this document,
          // and any finding from it sets SIGNATURE_ERROR.
          if (ruleImpl.isEnabled(bmuDok)) {
            signaturesVerified = true;
            if (!ruleResultList.isEmpty()) {
              status = RuleSetResult.Status.SIGNATURE_ERROR;
            }
          }
        }

        if (!ruleResultList.isEmpty()) {
          // Only the first result's stage is read as the stage of the whole rule.
          MeldungTyp.FehlerStufe ruleResultFehlerStufe = ruleResultList.get(0).getRuleDef().getMeldung().getStufe();
          if (ruleResultFehlerStufe.ordinal() < fehlerStufe.ordinal()) {
            fehlerStufe = ruleResultFehlerStufe;
          }
          // DEBUG findings are logged and dropped from the list, but they have already been able
          // to lower fehlerStufe above.
          if (ruleResultFehlerStufe.equals(MeldungTyp.FehlerStufe.DEBUG)) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Regel mit Fehlerstufe 'DEBUG' :\n" + ruleResultList);
            }
          } else {
            resultList.addAll(ruleResultList);
          }

          RuleDef ruleDef = ruleImpl.getRuleDef();
          // Stopping happens only when the rule produced findings. Rules after it are skipped,
          // including any signature rule, so the status can end up as SIGNATURES_NOT_VERIFIED.
          if (ruleDef.isAbbruch()) {
            LOGGER.info("Pr\u00fcfung abgebrochen nach Regel: " + ruleDef.getName());
            break;
          }
        }
      }
    }

    // SIGNATURE_ERROR is set only together with the flag, so this line can only replace OK.
    if (!signaturesVerified) {
      status = RuleSetResult.Status.SIGNATURES_NOT_VERIFIED;
    }

    // Stays "k.A." when the number is null or empty.
    String docNr = "k.A.";
    if (bmuDok.getMessageType().getDocNr() != null && bmuDok.getMessageType().getDocNr().length() > 0) {
      docNr = bmuDok.getMessageType().getDocNr();
    }

    String bezugMessage = "Fachliche Nummer: " + docNr + ", Pr\u00fcfzeitpunkt: " + DATE_FORMAT.format(new Date())
        + ", Version der Pr\u00fcfbibliothek: " + Version.getVersion();
    RuleResult bezugResult = null;
    // Since DEBUG findings were never added, a run that produced only DEBUG findings still gets
    // the no-error reference message.
    if (resultList.isEmpty()) {
      bezugResult = new RuleResultImpl(_ruleDefBezugNoError, 1, bezugMessage);
    } else {
      bezugResult = new RuleResultImpl(_ruleDefBezugError, 1, bezugMessage);
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(resultList.size() + " Meldungen erzeugt, h\u00f6chste Stufe: " + fehlerStufe + ".");
    }
    RuleSetResult rsr = new RuleSetResultImpl(bmuDok, this, resultList, bezugResult, fehlerStufe, status);

    // ZKS-Meldungen aus dem Dokument übernehmen
    try {
      XPathFassade xpf = XPathFassade.getInstance();
      // Searches the whole document, so Meldung elements at any depth are collected.
      NodeList nl = xpf.evaluateNodeList(bmuDok.getDocument(), "descendant::svc:Meldung");
      for (int i = 0; i < nl.getLength(); i++) {
        Node node = nl.item(i);
        if (node instanceof Element) {
          String klasse = xpf.evaluate(node, "descendant::svc:Klasse");
          String stufe = xpf.evaluate(node, "descendant::svc:Stufe");
          String beschreibung = xpf.evaluate(node, "descendant::svc:Beschreibung");
          String code = xpf.evaluate(node, "descendant::svc:Code");
          String abhilfe = xpf.evaluate(node, "descendant::svc:Abhilfe");

          rsr.addZKSMeldung(klasse, stufe, beschreibung, code, abhilfe);
          LOGGER.debug("ZKS-Meldung verarbeitet: Klasse=" + klasse + ", Stufe=" + stufe + ", Beschreibung=" + beschreibung + ", Code=" + code
              + ", Abhilfe=" + abhilfe);
        }
      }
    } catch (XPathExpressionException e) {
      // This failure is only logged: the result is still returned, holding whatever ZKS messages
      // were added before the error.
      LOGGER.error("Error evaluating 'svc:Meldung'", e);
    }

    return rsr;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final List<Rule> getRuleList() {
    return _ruleList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public final Rule getRuleByName(final String name) {
    // Returns null for an unknown name.
    return _ruleMap.get(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Rule getRuleById(final String id) {
    return _ruleIdMap.get(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final RuleDef getRuleDefBezugNoError() {
    return _ruleDefBezugNoError;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final RuleDef getRuleDefBezugError() {
    return _ruleDefBezugError;
  }

}
