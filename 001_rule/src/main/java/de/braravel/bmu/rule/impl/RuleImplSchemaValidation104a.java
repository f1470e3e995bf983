/*
 * Validates the whole message against the transmission XSD through the shared SchemaValidator and
 * reports each parser error as a numbered result carrying the parser's message. execute hands the
 * DOM to executeInternal, which turns a failed validation run into a result instead of an
 * exception. isEnabled returns true, so the rule runs for every document regardless of type.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.SchemaValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * Production-Regel: Das Nachrichtendokument genügt nicht dem übertragungstechnischen Schema (XSD)
 *
 */
public final class RuleImplSchemaValidation104a extends RuleImpl {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(RuleImplSchemaValidation104a.class);

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSchemaValidation104a(final RuleDef ruleDef) {
        super(ruleDef);
    }

    @Override
    public boolean isEnabled(final BMUDokument bmuDok) {
        return true;
    }

    List<RuleResult> executeInternal(final Document doc) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        int index = 1;

        try {
            final SchemaValidator validator = SchemaValidator.getInstance();
            final SchemaValidator.ValidationErrorHandler handler = validator.validate(doc.getDocumentElement());
            // A null handler means validation itself did not run. The exception thrown here is
            // caught by this method's own catch and becomes a single result carrying its message.
            if (handler == null) {
                LOGGER.error("Error validating document");
                throw new BMUException("Error validating document");
            }
            final List<SAXParseException> errorList = handler.getErrorList();
            // When there are no parse errors the list stays empty, and an empty list means the
            // document passed the schema check.
            if (!errorList.isEmpty()) {
                for (final SAXParseException saxParseException : errorList) {
                    ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, saxParseException.getMessage()));
                }
            }
        } catch (BMUException e) {
            // Validator failures are reported as a rule result rather than propagated, so callers
            // see them like any schema error. Numbering continues from the current index.
            ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, e.getMessage()));
        }

        return ruleResultList;
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
        return executeInternal(bmuDok.getDocument());
    }

    /**
     * Liefert Regel-spezifische technische Informationen, die im Regeltext enthalten sind
     *
     * @return Regel-spezifische technische Informationen
     */
    public static String getTechDoc() {
        return "Die Schemavalidierung erfolgt mit der DOM3-Implementierung von Xerces-J";
    }
}
