/*
 * Builds one shared FXSConfig when the class is loaded, fills it with six schema entries and four
 * document types, and returns that same instance on every getFXSConfig call, so a change made
 * through it is seen by every caller. Each document type points at a schema entry through its
 * schema ID, which FXSConfigHelper.getSchemaByID resolves against the ids set here. Every version
 * field takes the V104 value of BMUVersion.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import de.braravel.bmu.rule.BMUVersion;

import java.util.List;

public class FXSConfigDefault {

	/**
	 * Assigned once in the static block below; the class offers no way to replace it.
	 */
	private static FXSConfig _fxsConfig = null;

	static {

		_fxsConfig = new FXSConfig();

		_fxsConfig.setId("FXSCONFIG_ID01");
		_fxsConfig.setName("FXSConfigDefault");
		_fxsConfig.setVersion(BMUVersion.V104.getVersion());

		FXSSCHEMATYPE fxsSchemaType = null; 

		fxsSchemaType = new FXSSCHEMATYPE();
		// Schema ids are matched exactly in FXSConfigHelper.getSchemaByID, so each value used as a
		// schemaID further down must appear among these entries.
		fxsSchemaType.setId(1);
		fxsSchemaType.setLocation("schema/FXS/AbfAEV/FreieXMLStruktur-AbfAEV.xsd");
		fxsSchemaType.setNSUri("uri:AnzeigeErlaubnis/AbfAEV");
		// This prefix matches the one used in the DokNrXPath expressions of the types that refer
		// to schema 1, such as abfaev:Vorgangsnummer.
		fxsSchemaType.setPrefix("abfaev");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		fxsSchemaType = new FXSSCHEMATYPE();
		fxsSchemaType.setId(2);
		fxsSchemaType.setLocation("schema/FXS/AbfAEV/Kopie_TypBibliothek.xsd");
		fxsSchemaType.setNSUri("uri:AnzeigeErlaubnis/Kopie_TypBibliothek");
		fxsSchemaType.setPrefix("aevlib");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		fxsSchemaType = new FXSSCHEMATYPE();
		fxsSchemaType.setId(3);
		fxsSchemaType.setLocation("schema/FXS/AbfAEV/Kopie_Kataloge.xsd");
		fxsSchemaType.setNSUri("uri:AnzeigeErlaubnis/Kopie_Kataloge");
		fxsSchemaType.setPrefix("aevcat");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		fxsSchemaType = new FXSSCHEMATYPE();
		fxsSchemaType.setId(4);
		fxsSchemaType.setLocation("schema/FXS/ErzStamm/FreieXMLStrukturErzStamm.xsd");
		fxsSchemaType.setNSUri("uri:ErzeugerStammdaten/ErzStamm");
		fxsSchemaType.setPrefix("erzst");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		fxsSchemaType = new FXSSCHEMATYPE();
		fxsSchemaType.setId(5);
		fxsSchemaType.setLocation("schema/FXS/AbfAEV/Kopie_TypBibliothek.xsd");
		fxsSchemaType.setNSUri("uri:ErzeugerStammdaten/ErzStammTypBibliothek");
		fxsSchemaType.setPrefix("eslib");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		fxsSchemaType = new FXSSCHEMATYPE();
		fxsSchemaType.setId(6);
		fxsSchemaType.setLocation("schema/FXS/AbfAEV/Kopie_Kataloge.xsd");
		fxsSchemaType.setNSUri("uri:ErzeugerStammdaten/ErzStammKataloge");
		fxsSchemaType.setPrefix("escat");
		_fxsConfig.getFXSSchema().add(fxsSchemaType);

		FXSTYPE fxsType = null;
		List<String> rootNames = null;

		fxsType = new FXSTYPE();
		fxsType.setId("ANZ");
		fxsType.setName("FXS Anzeige");
		fxsType.setVersion(BMUVersion.V104.getVersion());
		fxsType.setSchemaID(1);
		// Two document-number XPaths are stored in this order, and the same pair is repeated for
		// ERL and ARA.
		fxsType.getDokNrXPath().add("/descendant::abfaev:Vorgangsnummer[parent::abfaev:Vorgangsnummer]");
		fxsType.getDokNrXPath().add("/msg:Nachricht/@msg:MsgUUID");
		// getRootElementName creates the list on first use and returns the field itself, so adding
		// to rootNames fills this FXSTYPE directly; rootNames is reassigned for each new type
		// before it is used.
		rootNames = fxsType.getRootElementName();
		rootNames.add("Anzeige");
		rootNames.add("AnzeigeUnterlagen");
		_fxsConfig.getFXS().add(fxsType);

		fxsType = new FXSTYPE();
		fxsType.setId("ERL");
		fxsType.setName("FXS Erlaubnis");
		fxsType.setVersion(BMUVersion.V104.getVersion());
		fxsType.setSchemaID(1);
		fxsType.getDokNrXPath().add("/descendant::abfaev:Vorgangsnummer[parent::abfaev:Vorgangsnummer]");
		fxsType.getDokNrXPath().add("/msg:Nachricht/@msg:MsgUUID");
		rootNames = fxsType.getRootElementName();
		rootNames.add("ErlaubnisAntrag");
		rootNames.add("ErlaubnisUnterlagen");
		_fxsConfig.getFXS().add(fxsType);

		fxsType = new FXSTYPE();
		fxsType.setId("ARA");
		fxsType.setName("FXS AsysRueckantwort");
		fxsType.setVersion(BMUVersion.V104.getVersion());
		fxsType.setSchemaID(1);
		fxsType.getDokNrXPath().add("/descendant::abfaev:Vorgangsnummer[parent::abfaev:Vorgangsnummer]");		
		fxsType.getDokNrXPath().add("/msg:Nachricht/@msg:MsgUUID");
		rootNames = fxsType.getRootElementName();
		rootNames.add("AsysRueckantwort");
		_fxsConfig.getFXS().add(fxsType);

		fxsType = new FXSTYPE();
		fxsType.setId("ERZ");
		fxsType.setName("FXS Erzeuger");
		fxsType.setVersion(BMUVersion.V104.getVersion());
		// Schema 4 carries the erzst prefix used by the Aktenzeichen XPath below.
		fxsType.setSchemaID(4);
		fxsType.getDokNrXPath().add("/descendant::erzst:Aktenzeichen");
		fxsType.getDokNrXPath().add("/msg:Nachricht/@msg:MsgUUID");
		rootNames = fxsType.getRootElementName();
		rootNames.add("Erzeuger");
		_fxsConfig.getFXS().add(fxsType);
	}

	public static FXSConfig getFXSConfig() {

		return _fxsConfig;
	}
}
