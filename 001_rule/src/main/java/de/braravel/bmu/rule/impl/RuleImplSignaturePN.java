/*
 * Reports every signature whose signing certificate has a subject Common Name containing ":PN", or
 * no Common Name at all. execute selects all ds:Signature elements that carry an Id and reads the
 * X509Certificate inside each. It decodes the certificate with CertUtils and passes it to isValid.
 * Each rejected certificate yields a numbered result carrying the signature's Id. getTechDoc
 * returns the fixed description held in TECHDOC.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.util.CertUtils;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Production-Regel: Signaturen von GFKS-Zertifikaten mit Pseudonym sind unzulässig
 *
 */
public final class RuleImplSignaturePN extends RuleImpl {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(RuleImplSignaturePN.class);

    private static final String TECHDOC = "Prüft den 'Common Name' (CN) im Subject-DN des Zertifikats "
            + "(ds:Signature/ds:KeyInfo/ds:X509Data/ds:X509Certificate) in allen Signaturen im Dokument "
            + "auf das Vorkommen von ':PN'";

    /**
     * Signatures without an Id attribute are not selected, so they are never checked.
     */
    private static final String XPATH_SIGNATURE = "/descendant::ds:Signature[@Id]";

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSignaturePN(final RuleDef ruleDef) {
        super(ruleDef);
    }

    /**
     * Zertifikat validieren; ein fehlender CN gilt als ungültig
     *
     * @param x509Cert Zertifikat
     * @return boolean
     */
    public static boolean isValid(final X509Certificate x509Cert) throws BMUException {
        // A CN of "Name:PN" is rejected and "Name" is accepted. A certificate whose CN lookup
        // returns null is rejected as well.
        boolean retVal = true;

        final String cn = CertUtils.getSubjectCN(x509Cert);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("CN=" + cn);
        }

        if (cn == null || cn.contains(":PN")) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        NodeList nl;
        try {
            nl = XPathFassade.getInstance().evaluateNodeList(bmuDok.getDocument(), XPATH_SIGNATURE);
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Prüfen", e);
        }

        int index = 1;
        for (int i = 0; i < nl.getLength(); i++) {
            final Node sigNode = nl.item(i);

            // Selected nodes that are not elements are skipped without a result.
            if (sigNode instanceof Element) {
                final Element sigElem = (Element) sigNode;
                final String sigID = sigElem.getAttribute("Id");

                // The search covers all descendants of the signature in the xmldsig namespace, not
                // only the KeyInfo/X509Data path named in TECHDOC.
                final NodeList certNodeList = sigElem.getElementsByTagNameNS(Namespace.xmldsig.getUri(), "X509Certificate");
                // A signature without any certificate produces no result, only a log entry.
                if ((certNodeList == null) || (certNodeList.getLength() == 0)) {
                    LOGGER.info("Kein Element <X509Certificate> gefunden. Dies kann nicht vorkommen!");
                } else {
                    // With several certificates none of them is checked, and the signature yields
                    // no result, only a warning.
                    if (certNodeList.getLength() > 1) {
                        LOGGER.warn("Die Prüfung auf Pseudonym (':PN') kann nicht durchgeführt werden, da mehrere Elemente 'X509Certificate' in der "
                                + "Signatur mit der Id=" + sigID + " vorhanden sind!");
                    } else {
                        // This branch is reached only when there is exactly one certificate, so
                        // the loop body runs once.
                        for (int j = 0; j < certNodeList.getLength(); j++) {
                            try {
                                final X509Certificate x509Cert = CertUtils.getX509CertificateFromBase64(certNodeList.item(j).getTextContent());

                                if (!isValid(x509Cert)) {
                                    // Numbering counts only failing signatures. If the first and
                                    // third signatures fail, they become results 1 and 2.
                                    ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
                                }
                            } catch (Exception e) {
                                // Any failure while decoding the certificate or reading its CN,
                                // including a BMUException from isValid, ends the whole rule with
                                // a BMUException instead of a result.
                                LOGGER.error("Error reading X509Certificate", e);
                                throw new BMUException("Error reading X509Certificate", e);
                            }
                        }
                    }
                }
            }
        }

        return ruleResultList;
    }

    /**
     * Liefert Regel-spezifische technische Informationen, die im Regeltext enthalten sind
     *
     * @return Regel-spezifische technische Informationen
     */
    public static String getTechDoc() {
        return TECHDOC;
    }
}
