/*
 * Validates the message through SchemaValidator.validateDt and reports each parser error as a
 * numbered result. Each result carries the error's localized message, cut to at most MAX_MSG_LEN
 * characters. execute passes the DOM to executeInternal. executeInternal converts a failed
 * validation run into a single result instead of letting the exception escape to the caller.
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
public final class RuleImplSchemaValidationDT extends RuleImpl {

    private static final Log LOGGER = LogFactory.getLog(RuleImplSchemaValidationDT.class);

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound in characters for each reported message. It is read for every message, so a
     * change affects all results produced afterwards.
     */
    public static int MAX_MSG_LEN = 255;

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSchemaValidationDT(final RuleDef ruleDef) {
        super(ruleDef);
    }

    List<RuleResult> executeInternal(final Document doc) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        int index = 1;

        try {
            final SchemaValidator validator = SchemaValidator.getInstance();
            final SchemaValidator.ValidationErrorHandler handler = validator.validateDt(doc.getDocumentElement());
            // A null handler means no validation took place. The exception is caught by this
            // method's own catch below and becomes the only result.
            if (handler == null) {
                LOGGER.error("Error validating document");
                throw new BMUException("Error validating document");
            }
            final List<SAXParseException> errorList = handler.getErrorList();
            if (!errorList.isEmpty()) {
                for (final SAXParseException saxParseException : errorList) {
                    String msg = saxParseException.getLocalizedMessage();
                    // With the limit at 255, a 300-character message keeps only its first 255
                    // characters, while a message of exactly 255 characters stays whole.
                    if (msg.length() > MAX_MSG_LEN) {
                        msg = msg.substring(0, MAX_MSG_LEN);
                    }
                    ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, msg));
                }
            }
        } catch (BMUException e) {
            // Failures of the validator surface as a result here rather than propagating to the
            // caller, with numbering continuing from the current index.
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
