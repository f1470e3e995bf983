/*
 * Pairs a rule definition with the index of the source field it reports and a message text.
 * RuleImplSignatureVerification creates one for each invalid signature, counting the index up from
 * 1 and passing the signature ID as the message. JAXB binds the fields, with the index as an
 * attribute, and the nested Adapter maps the RuleResult interface onto this class.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.Serializable;

/**
 * Ergebnis einer Regel: die Regeldefinition, die Nummer des Quellenfeldes und der Meldungstext.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruleresult", propOrder = { "_ruleDef", "_message" })
@XmlRootElement(name = "RuleResult")
public class RuleResultImpl implements RuleResult, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * XML-Adapter
     */
    public static class Adapter extends XmlAdapter<RuleResultImpl, RuleResult> {

        @Override
        public final RuleResult unmarshal(RuleResultImpl ruleResultImpl) {
            return ruleResultImpl;
        }

        @Override
        public final RuleResultImpl marshal(RuleResult ruleResult) {
            return (RuleResultImpl) ruleResult;
        }
    }

    @XmlElement(name = "RuleDef")
    private RuleDef _ruleDef;

    // Attributes are left out of propOrder, which orders only the RuleDef and Message elements.
    @XmlAttribute(name = "index")
    private int _index;

    @XmlElement(name = "Message")
    private String _message;

    /**
     * Leerer Konstruktor für JAXB.
     */
    public RuleResultImpl() {
    }

    // The fields are never changed after construction; there are no setters.
    public RuleResultImpl(RuleDef ruleDef, int index, String message) {
        _ruleDef = ruleDef;
        _index = index;
        _message = message;
    }

    @Override
    public RuleDef getRuleDef() {
        return _ruleDef;
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        // For example, a rule printing as "R1 (Basis)" with index 2 and message "Sig1" gives "R1
        // (Basis) [2]: Sig1".
        return _ruleDef + " [" + _index + "]: " + _message;
    }
}
