/*
 * Builds one shared rule set from the ASYS rule configuration on first use, then parses documents
 * from files or streams and checks them against it. Every parse and check goes through getRuleSet,
 * so the first call pays for loading the rules. Parse failures in parse are logged with their rule
 * result and then rethrown.
 */
package de.prinelix.bmu.rule;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.RuleSetDef;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.error.BMUParseException;
import de.braravel.bmu.rule.impl.BMUDokumentImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PruefBibFassade {

	private static final Logger _logger = LogManager.getLogger(PruefBibFassade.class);

	/**
	 * Cached rule set, null until the first getRuleSet call; guarded by the class lock.
	 */
	private static RuleSet _ruleSet = null;

	public static synchronized RuleSet getRuleSet() throws BMUException {
		if (_ruleSet == null) {
			RuleSetDef ruleSetDef = RuleFactory.getInstance().loadRuleSetDef(RuleFactory.RuleConfig.ASYS);
			_ruleSet = RuleFactory.getInstance().createRuleSet(ruleSetDef);
			// Turns off parse validation for all BMUDokumentImpl instances. It runs only once,
			// when the rule set is first built.
			BMUDokumentImpl.setValidateParse(false);
		}
		return _ruleSet;
	}

	public static RuleSetResult pruefe(BMUDokument bmuDok) throws BMUException {
		return getRuleSet().execute(bmuDok);
	}

	public static RuleSetResult pruefe(File bmuFile) throws BMUException, BMUParseException, FileNotFoundException {
		BMUDokument bmuDok = parse(bmuFile);
		return pruefe(bmuDok);
	}

	public static RuleSetResult pruefe(InputStream is) throws BMUException, BMUParseException {
		// Calls DocumentController directly instead of parse, so a parse failure here is rethrown
		// without being logged.
		BMUDokument bmuDok = DocumentController.parseBMU(is, getRuleSet());
		return pruefe(bmuDok);
	}

	public static BMUDokument parse(File bmuFile) throws BMUException, BMUParseException, FileNotFoundException {
		return parse(new FileInputStream(bmuFile));
	}

	public static BMUDokument parse(InputStream is) throws BMUException, BMUParseException {
		BMUDokument bmuDok = null;

		try {
			bmuDok = DocumentController.parseBMU(is, getRuleSet());
		} catch (BMUParseException e) {
			_logger.error("Fehler beim verarbeiten der XML-Daten: " + e.getRuleSetResult());
			throw e;
		}

		return bmuDok;
	}

	private PruefBibFassade() {
		super();
	}

}
