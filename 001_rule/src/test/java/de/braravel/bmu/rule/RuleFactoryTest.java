/*
 * Tests rule set definitions: the default definition against the compiled rule classes, each
 * RuleConfig merged over the default, an own file that overrides and adds RuleDefs, saving and
 * loading back, and refusal of broken definitions. Definitions are compared through sig and sigs,
 * which flatten every RuleDef into a string keyed by id. Two definitions therefore count as equal
 * when every rule holds the same values. Several tests edit the text of the default XML by string
 * replacement and then load it from a stream or a file.
 */
package de.braravel.bmu.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.impl.RuleImpl;
import de.braravel.bmu.rule.impl.RuleImplSchemaValidation104a;
import de.braravel.bmu.rule.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

class RuleFactoryTest {

	private static final String DEFAULT = "/de/braravel/bmu/config/BMU_Rule_Config_Default.xml";

	private static RuleFactory _rf;

	@TempDir
	File _dir;

	@BeforeAll
	static void start() throws BMUException {
		_rf = RuleFactory.getInstance();
	}

	/** Everything a RuleDef holds, as one comparable string. */
	private static String sig(RuleDef d) {
		// Concatenation without separators is enough because both sides are built the same way;
		// the id is left out, so two RuleDefs with different ids can still match.
		MeldungTyp m = d.getMeldung();
		return d.getName() + d.getDocTypes() + d.isEnabled() + d.getKeyDate() + d.getKeyToDate()
				+ d.getUseSignatureDate() + d.isAbbruch() + m.getKlasse() + m.getStufe() + m.getBeschreibung()
				+ m.getCode() + m.getAbhilfe();
	}

	/**
	 * OK and ERROR sit beside the rule ids as keys; map equality ignores insertion order.
	 */
	private static Map<String, String> sigs(RuleSetDef def) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("OK", sig(def.getRuleDefRefOK()));
		map.put("ERROR", sig(def.getRuleDefRefError()));
		for (RuleDef d : def.getRuleList()) {
			map.put(d.getId(), sig(d));
		}
		return map;
	}

	private static String defaultText() throws BMUException {
		return new String(ByteUtils.readFromResource(DEFAULT), StandardCharsets.UTF_8);
	}

	private static RuleSetDef load(String xml) throws BMUException {
		return _rf.loadRuleSetDef(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void defaultDefinitionBuildsEveryRuleSortedByStufe() throws Exception {
		RuleSetDef def = _rf.getDefaultRuleSetDef();
		// every rule class in impl has its RuleDef
		File implDir = new File(new File(RuleImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"de/braravel/bmu/rule/impl");
		// The impl package directory is found from RuleImpl's code source, which works when the
		// classes lie in a directory rather than a jar. The regex needs at least one word
		// character after RuleImpl and allows no $, so RuleImpl.class itself and inner classes
		// drop out. For example, RuleImplBGSMenge.class becomes BGSMenge.
		Set<String> classes = Arrays.stream(implDir.list())
				.filter(n -> n.matches("RuleImpl\\w+\\.class"))
				.map(n -> n.substring("RuleImpl".length(), n.length() - ".class".length()))
				.collect(Collectors.toCollection(TreeSet::new));
		Set<String> names = def.getRuleList().stream().map(RuleDef::getName)
				.collect(Collectors.toCollection(TreeSet::new));
		// Equal sets mean each rule class has a RuleDef of the same name and no RuleDef lacks a
		// class.
		assertEquals(classes, names);
		assertEquals(MeldungTyp.FehlerKlasse.KEINFEHLER, def.getRuleDefRefOK().getMeldung().getKlasse());
		assertNotEquals(MeldungTyp.FehlerKlasse.KEINFEHLER, def.getRuleDefRefError().getMeldung().getKlasse());

		RuleSet ruleSet = _rf.createRuleSet(def);
		List<Rule> rules = ruleSet.getRuleList();
		assertEquals(names.size(), rules.size());
		// Rules in the set come in non-decreasing order of their Stufe ordinal.
		for (int i = 1; i < rules.size(); i++) {
			assertTrue(((RuleImpl) rules.get(i - 1)).getRuleDef().getMeldung().getStufe().ordinal()
					<= ((RuleImpl) rules.get(i)).getRuleDef().getMeldung().getStufe().ordinal());
		}
		assertInstanceOf(RuleImplSchemaValidation104a.class, ruleSet.getRuleById("ID_042"));
		assertEquals("BGSMenge", ((RuleImpl) ruleSet.getRuleByName("BGSMenge")).getRuleDef().getName());
		assertEquals(def.getRuleDefRefError(), ruleSet.getRuleDefBezugError());
		// Every rule needs a technical documentation entry; an unknown name throws.
		for (String name : names) {
			assertFalse(RuleFactory.getTechDoc(name).isEmpty(), name);
		}
		assertThrows(BMUException.class, () -> RuleFactory.getTechDoc("Unbekannt"));
	}

	@ParameterizedTest
	@EnumSource(RuleFactory.RuleConfig.class)
	void everyRuleConfigMergesOntoDefault(RuleFactory.RuleConfig config) throws BMUException {
		RuleSetDef def = _rf.loadRuleSetDef(config);
		assertEquals(config, _rf.getRuleConfig());
		assertEquals(config.name(), def.getId());
		// The rule count matches the default, so a config changes rules and drops none.
		assertEquals(_rf.getDefaultRuleSetDef().getRuleList().size(), def.getRuleList().size());
		assertNotNull(_rf.createRuleSet(def).getRuleById("ID_042"));
	}

	@Test
	void overrideChangesOnlyWhatItNames() throws BMUException {
		Map<String, String> base = sigs(_rf.getDefaultRuleSetDef());
		RuleSetDef def = _rf.loadRuleSetDef(RuleFactory.RuleConfig.BMUVIEWER);
		RuleSet viewer = _rf.createRuleSet(def);
		// The viewer disables these three rules; enabling them again through the RuleDefs the set
		// holds must make def equal the default, which shows nothing else was changed.
		for (String id : new String[] { "ID_001", "ID_005", "ID_006" }) {
			assertFalse(viewer.getRuleById(id).isEnabled(null), id);
			((RuleImpl) viewer.getRuleById(id)).getRuleDef().setEnabled(true);
		}
		assertEquals(base, sigs(def));
	}

	@Test
	void ownFileOverridesAndAddsRuleDefs() throws Exception {
		String text = defaultText();
		// Cuts the ID_015 RuleDef and the RuleDefRefError element out of the default text by their
		// markup, relying on the file's two-space indent.
		String bgsMenge = text.substring(text.indexOf("  <RuleDef id=\"ID_015\""));
		bgsMenge = bgsMenge.substring(0, bgsMenge.indexOf("</RuleDef>") + "</RuleDef>".length());
		String error = text.substring(text.indexOf("  <RuleDefRefError"), text.indexOf("</RuleDefRefError>"))
				+ "</RuleDefRefError>";
		// The own file raises the error reference to FATAL, lowers ID_015 to WARNUNG, and adds an
		// unchanged copy of ID_015 as ID_100.
		String own = "<RuleSetDef id=\"EIGEN\">\n"
				+ error.replace("<Stufe>FEHLER</Stufe>", "<Stufe>FATAL</Stufe>") + "\n"
				+ bgsMenge.replace("<Stufe>FEHLER</Stufe>", "<Stufe>WARNUNG</Stufe>") + "\n"
				+ bgsMenge.replace("ID_015", "ID_100") + "\n</RuleSetDef>";
		File file = new File(_dir, "eigen.xml");
		Files.write(file.toPath(), own.getBytes(StandardCharsets.UTF_8));

		RuleSetDef def = _rf.loadRuleSetDef(file);
		assertEquals("EIGEN", def.getId());
		assertEquals(MeldungTyp.FehlerStufe.FATAL, def.getRuleDefRefError().getMeldung().getStufe());
		// Undoing both changes and removing the appended ID_100 must leave exactly the default, so
		// the file was merged onto it without losing rules.
		def.getRuleDefRefError().getMeldung().setStufe(MeldungTyp.FehlerStufe.FEHLER);
		RuleDef added = def.getRuleList().remove(def.getRuleList().size() - 1);
		assertEquals("ID_100", added.getId());
		RuleDef changed = def.getRuleList().stream().filter(d -> d.getId().equals("ID_015")).findFirst().get();
		assertEquals(MeldungTyp.FehlerStufe.WARNUNG, changed.getMeldung().getStufe());
		changed.getMeldung().setStufe(MeldungTyp.FehlerStufe.FEHLER);
		// The copy differs from ID_015 only in its id, which sig leaves out.
		assertEquals(sig(changed), sig(added));
		assertEquals(sigs(_rf.getDefaultRuleSetDef()), sigs(def));
	}

	@Test
	void savedDefinitionLoadsBack() throws Exception {
		RuleSetDef def = _rf.loadRuleSetDef(RuleFactory.RuleConfig.TEST);
		File file = new File(_dir, "test.xml");
		_rf.saveRuleSetDef(file, def);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_rf.saveRuleSetDef(out, def);

		// Both the stream output and the file output must load back to the same signatures.
		assertEquals(sigs(def), sigs(_rf.loadRuleSetDef(new ByteArrayInputStream(out.toByteArray()))));
		RuleSetDef fromFile = _rf.loadRuleSetDef(new FileInputStream(file));
		assertEquals(sigs(def), sigs(fromFile));
		assertEquals(def.getVersion(), fromFile.getVersion());
	}

	@ParameterizedTest
	@ValueSource(strings = {
			"<Stufe>FATAL</Stufe>|<Stufe>SCHLIMM</Stufe>",
			"<KeyDate>2000-01-01</KeyDate>|<KeyDate>01.01.2000</KeyDate>",
			"<DocType>BGSDokument</DocType>|<DocType>BGS</DocType>",
			"version=\"1.04\"|version=\"1.4\"" })
	void brokenDefinitionIsRefused(String change) throws BMUException {
		// Each case is a from|to pair, applied once to the default text.
		String[] fromTo = change.split("\\|");
		String text = defaultText();
		// This assertion fails if the default no longer contains the text, so a case cannot pass
		// without changing anything.
		assertTrue(text.contains(fromTo[0]));
		assertThrows(BMUException.class, () -> load(text.replaceFirst(fromTo[0], fromTo[1])));
	}

	@Test
	void ruleDefWithoutMeldungIsRefused() throws Exception {
		String text = defaultText();
		// (?s) lets . match line breaks, and the reluctant .*? removes only the first Meldung
		// element.
		String noMeldung = text.replaceFirst("(?s)<Meldung>.*?</Meldung>", "");
		assertThrows(BMUException.class, () -> load(noMeldung));

		File file = new File(_dir, "ohneMeldung.xml");
		Files.write(file.toPath(), noMeldung.getBytes(StandardCharsets.UTF_8));
		assertThrows(BMUException.class, () -> _rf.loadRuleSetDef(file));
		assertThrows(BMUException.class, () -> _rf.loadRuleSetDef(new File(_dir, "fehlt.xml")));

		RuleSetDef def = _rf.getDefaultRuleSetDef();
		// A RuleDef without a Meldung is refused when saving as well.
		def.getRuleList().get(0).setMeldung(null);
		assertThrows(BMUException.class, () -> _rf.saveRuleSetDef(new ByteArrayOutputStream(), def));
	}
}
