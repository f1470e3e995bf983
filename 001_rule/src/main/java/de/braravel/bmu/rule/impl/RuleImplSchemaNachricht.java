/*
 * Adds a single result, numbered 1 and with no detail, when the message type reports that the
 * document is not a message; otherwise returns an empty list.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;

import java.util.ArrayList;
import java.util.List;

/**
 * Prüft, ob das Wurzelelement 'msg:Nachricht' ist.
 * 
 * 
 */
public final class RuleImplSchemaNachricht extends RuleImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor
     * @param ruleDef Definition der Regel
     */
    public RuleImplSchemaNachricht(final RuleDef ruleDef) {
	super(ruleDef);
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
	final List<RuleResult> ruleResultList = new ArrayList<>();

	if (!bmuDok.getMessageType().isMessage()) {
	    // No detail is given because the finding concerns the document as a whole.
	    ruleResultList.add(new RuleResultImpl(this.getRuleDef(), 1, null));
	}
	return ruleResultList;
    }

    /**
     * Describes the requirement that the root element be msg:Nachricht.
     */
    public static String getTechDoc() {
	return "Bei dem Wurzelelement des Dokumets muss es sich um 'msg:Nachricht' handeln.";
    }
}
