package de.braravel.bmu.rule.def;

import de.braravel.bmu.rule.impl.RuleResultImpl;
import de.braravel.bmu.rule.impl.RuleSetResultImpl;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the de.braravel.bmu.rule.def package.
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class RuleObjectFactory {
    private final static QName _RuleDef_QNAME = new QName("", "RuleDef");
    private final static QName _RuleSetDef_QNAME = new QName("", "RuleSetDef");
    private final static QName _RuleResult_QNAME = new QName("", "RuleResult");
    private final static QName _RuleSetResult_QNAME = new QName("", "RuleSetResult");

    /**
     * Erstellt ein neues RuleObjectFactory
     */
    public RuleObjectFactory() {
    }

    /**
     * Creates an instance of the specified Java content interface.
     * 
     * @return the newly-instantiated Java content interface.
     */
    @XmlElementDecl(namespace = "", name = "RuleDef")
    public final JAXBElement<RuleDefImpl> createRuleDef(RuleDefImpl m) {
        // A null scope declares a global element. The value is wrapped as given, so a null
        // argument yields an element with a null value.
        return new JAXBElement<RuleDefImpl>(_RuleDef_QNAME, RuleDefImpl.class, null, m);
    }

    /**
     * Creates an instance of the specified Java content interface.
     * 
     * @return the newly-instantiated Java content interface.
     */
    @XmlElementDecl(namespace = "", name = "RuleSetDef")
    public final JAXBElement<RuleSetDefImpl> createRuleSetDef(RuleSetDefImpl m) {
        return new JAXBElement<RuleSetDefImpl>(_RuleSetDef_QNAME, RuleSetDefImpl.class, null, m);
    }

    /**
     * Creates an instance of the specified Java content interface.
     * 
     * @return the newly-instantiated Java content interface.
     */
    @XmlElementDecl(namespace = "", name = "RuleResult")
    public final JAXBElement<RuleResultImpl> createRuleResult(RuleResultImpl r) {
        // Result elements are declared in this registry although their classes live in the impl
        // package.
        return new JAXBElement<RuleResultImpl>(_RuleResult_QNAME, RuleResultImpl.class, null, r);
    }

    /**
     * Creates an instance of the specified Java content interface.
     * 
     * @return the newly-instantiated Java content interface.
     */
    @XmlElementDecl(namespace = "", name = "RuleSetResult")
    public final JAXBElement<RuleSetResultImpl> createRuleSetResult(RuleSetResultImpl s) {
        return new JAXBElement<RuleSetResultImpl>(_RuleSetResult_QNAME, RuleSetResultImpl.class, null, s);
    }

}
