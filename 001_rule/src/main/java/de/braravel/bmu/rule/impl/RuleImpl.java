package de.braravel.bmu.rule.impl;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.Rule;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.util.DateUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Oberklasse für die Implementation der Regeln.
 * 
 * 
 */
public abstract class RuleImpl implements Rule, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Log
     */
    private static final Log  LOGGER           = LogFactory.getLog(RuleImpl.class);

    /**
     * Sollen JaMon-Statistiken erstellt werden?
     */
    private static boolean    _jaMonEnabled    = false;

    /** Regelbeschreibung */
    private RuleDef           _ruleDef;

    protected static final String NL               = "\n";

    /**
     * Erstellt ein neues RuleImpl
     * 
     * @param ruleDef
     *            Regel
     */
    protected RuleImpl(RuleDef ruleDef) {
        super();
        _ruleDef = ruleDef;
    }

    /**
     * Führt die Prüfung der Regel durch, gibt aber direkt eine Liste von
     * <code>RuleResult</code> Objekten zurück. Eine leere Liste bedeutet,
     * daß die Regel nicht zugegriffen hat.
     * 
     * @param bmuDok
     *            Nachricht
     * @return Liste mit Prüfungsergebnissen
     * @throws BMUException
     *             Wenn im Regel-System etwas schief gelaufen ist.
     */
    final List<RuleResult> executeInternal(BMUDokument bmuDok)
                                                              throws BMUException {
        // A fresh empty list is returned when the rule is inactive, so callers can always iterate
        // or add to the result.
        List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
        // Ist die Regel für dieses Dokument nicht aktiv, wird eine leere Liste geliefert
        if (isEnabled(bmuDok)) {
            Monitor mon = null;
            if (_jaMonEnabled) {
                // The label has the form "<class>-<rule id>:<message type>", giving one timer per
                // rule and message type. It requires the document to have a message type.
                mon =
                        MonitorFactory.getTimeMonitor(getClass().getName()
                                + "-"
                                + _ruleDef.getId()
                                + ":"
                                + bmuDok.getMessageType().getEnumType().toString());
                mon.start();
            }
            try {
                // Zugriffe auf dasselbe Document serialisieren
                synchronized (bmuDok.getDocument()) {
                    ruleResultList = execute(bmuDok);
                }
            } finally {
                // Stops the timer even when execute throws. The debug line is logged only when
                // execute returns normally.
                if (mon != null) {
                    mon.stop();
                }
            }
            if (mon != null) {
                LOGGER.debug(mon);
            }
        }
        return ruleResultList;
    }

    /**
     * Liefert das <code>RuleDef</code> Objekt, das die zur Regel gehörende
     * Definition enthält.
     * 
     * @return Regeldefinition
     */
    public final RuleDef getRuleDef() {
        return _ruleDef;
    }


    /**
     * Prüft, ob eine Regel für ein bestimmtes Document aktiv ist. Berücksichtigt
     * werden die Aktivierung der Regel, die Dokumenttypen sowie die
     * Stichtage der Regeldefinition.
     * 
     * @param bmuDok
     *            auf dem die Regel ausgeführt werden soll
     * @return true, falls die Regel angewandt werden soll, sonst false.
     */
    @Override
    public boolean isEnabled(BMUDokument bmuDok) {
        if (bmuDok != null) {
            BMUMessageType msgType = bmuDok.getMessageType();
            // Checks run in order and the first exclusion wins: activation, document type (null
            // docTypes means all types), then key dates. With useSignatureDate, the rule applies
            // when the newest signature is on or after keyDate and the oldest is not after
            // keyToDate. Otherwise both bounds are checked against firstSignTime. Example: with
            // keyDate T, first signature at T minus one day and last at T plus one day, the rule
            // applies with signature dates but not without.
            if (!_ruleDef.isEnabled()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " ist deaktiviert.");
                }
                return false;
            } else if (_ruleDef.getDocTypes() != null
                    && !_ruleDef.getDocTypes().contains(msgType.getEnumType().toString())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " ist nicht für "
                            + msgType.getEnumType().toString() + ".");
                }
                return false;
                // Prüfung des Keydatums
            } else if (_ruleDef.getUseSignatureDate()
                    && _ruleDef.getKeyDate().after(bmuDok.getMessageType().getLastSignTime())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " wird erst ab "
                            + DateUtils.toDateTimeString(_ruleDef.getKeyDate())
                            + " angewandt, das Datum der jüngsten Signatur ist "
                            + DateUtils.toDateTimeString(bmuDok.getMessageType().getLastSignTime())
                            + ".");
                }
                return false;
            } else if (_ruleDef.getUseSignatureDate()
                    && _ruleDef.getKeyToDate().before(bmuDok.getMessageType().getFirstSignTime())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " wird nur bis "
                            + DateUtils.toDateTimeString(_ruleDef.getKeyToDate())
                            + " angewandt, das Datum der ältesten Signatur ist "
                            + DateUtils.toDateTimeString(bmuDok.getMessageType().getFirstSignTime())
                            + ".");
                }
                return false;
            } else if (!_ruleDef.getUseSignatureDate()
                    && _ruleDef.getKeyDate().after(bmuDok.getMessageType().getFirstSignTime())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " wird erst ab "
                            + DateUtils.toDateTimeString(_ruleDef.getKeyDate())
                            + " angewandt, das Referenzdatum ist "
                            + DateUtils.toDateTimeString(bmuDok.getMessageType().getFirstSignTime())
                            + ".");
                }
                return false;
            } else if (!_ruleDef.getUseSignatureDate()
                    && _ruleDef.getKeyToDate().before(bmuDok.getMessageType().getFirstSignTime())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " wird nur bis "
                            + DateUtils.toDateTimeString(_ruleDef.getKeyToDate())
                            + " angewandt, das Referenzdatum ist "
                            + DateUtils.toDateTimeString(bmuDok.getMessageType().getFirstSignTime())
                            + ".");
                }
                return false;
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Regel " + _ruleDef.getName() + " wird angewandt!");
                }

                return true;
            }
        }
        // Without a document only the activation flag counts; document types and dates are not
        // checked.
        return _ruleDef.isEnabled();
    }

    /**
     * Erzeugt ein RuleImpl Objekt auf Basis des Namens.
     * 
     * @param ruleDef
     *            Regel
     * @return RuleImpl Objekt zur Regel
     * @throws BMUException
     *             Fehler bei Instanziierung
     */
    public static RuleImpl newRuleImpl(RuleDef ruleDef) throws BMUException {
        RuleImpl ruleImpl = null;
        try {
            // The name is either a fully qualified class name or a short suffix, e.g. "BGSMenge"
            // becomes "de.braravel.bmu.rule.impl.RuleImplBGSMenge".
            String className = ruleDef.getName();
            if (!ruleDef.getName().contains(".")) {
                // Kurzname: Klasse im Paket der Regelimplementierungen
                className = "de.braravel.bmu.rule.impl.RuleImpl" + className;
            }
            LOGGER.debug("creating instance of class '" + className + "'");
            Class<?> ruleClass = Class.forName(className);
            // The class needs a public constructor taking a RuleDef. A class that is not a
            // RuleImpl is logged, and null is returned instead of an exception.
            if (ruleClass != null && RuleImpl.class.isAssignableFrom(ruleClass)) {
                ruleImpl =
                        (RuleImpl) ruleClass.getConstructor(RuleDef.class).newInstance(ruleDef);
            } else {
                LOGGER.error("Error instanciating RuleImpl from RuleDef: " + ruleDef);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (SecurityException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (InstantiationException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (IllegalAccessException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (InvocationTargetException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error creating Rule from RuleDef: " + ruleDef, e);
            throw new BMUException("Error creating Rule from RuleDef: " + ruleDef, e);
        }
        return ruleImpl;
    }

    /**
     * Liefert Wert von jaMonEnabled.
     * @return jaMonEnabled 
     */
    public static boolean isJaMonEnabled() {
        return _jaMonEnabled;
    }

    /**
     * Setzt Wert für jaMonEnabled.
     * @param jaMonEnabled Wert für jaMonEnabled
     */
    public static void setJaMonEnabled(boolean jaMonEnabled) {
        // Static switch that affects all rules from the next executeInternal call on.
        _jaMonEnabled = jaMonEnabled;
    }

}
