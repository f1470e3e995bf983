/*
 * Reads, validates and writes XML rule-set definitions, FXS configs and rule-set results through
 * one lazily created instance that holds a shared JAXB context and two compiled XSD schemas.
 * getInstance must create the instance and run init before any load or save, because every
 * marshaller and unmarshaller comes from the context built there. A bundled rule config is copied
 * to the temp directory and merged into the bundled default definition by an XSLT. The merged
 * document is then unmarshalled against the rule-config schema. createRuleSet turns a definition
 * into executable rules ordered by severity, while the FXS config, its validator and a static
 * schema base directory are kept for later lookups.
 */
package de.braravel.bmu.rule;

import de.braravel.bmu.rule.config.schema.fxs.FXSConfig;
import de.braravel.bmu.rule.config.schema.fxs.FXSSchemaValidator;
import de.braravel.bmu.rule.def.MeldungTypImpl;
import de.braravel.bmu.rule.def.RuleDefImpl;
import de.braravel.bmu.rule.def.RuleSetDefImpl;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.impl.RuleImpl;
import de.braravel.bmu.rule.impl.RuleResultImpl;
import de.braravel.bmu.rule.impl.RuleSetImpl;
import de.braravel.bmu.rule.impl.RuleSetResultImpl;
import de.braravel.bmu.rule.util.ByteUtils;
import de.braravel.bmu.rule.xmlsec.XmlSecFassade;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Final and with only a private constructor, so instances come only from getInstance.
 */
public final class RuleFactory {
	
	private static final Log LOGGER = LogFactory.getLog(RuleFactory.class);
	
	/**
	 * Classpath folder holding the bundled configs; both the default definition and every
	 * RuleConfig file name are resolved under it.
	 */
	private static final String DEF_RESOURCE_PATH = "/de/braravel/bmu/config/";
	private static final String DEFAULT_RULESET_DEF_NAME = DEF_RESOURCE_PATH + "BMU_Rule_Config_Default.xml";
	
	/**
	 * Stylesheet used by loadRuleSetDef(File); it gets the path of the file to merge as the
	 * parameter SRC_PATH.
	 */
	private static final String MERGE_XSLT_NAME = "/de/braravel/bmu/xslt/merge_ruleconfig.xslt";

	/**
	 * Picks one of the bundled rule configs; the constant's name becomes part of its resource file
	 * name.
	 */
	public enum RuleConfig {
		SERVICEMODUL,
		LEANV,
		ASYS,
		BMUVIEWER,
		TEST;
		
		/**
		 * Uses the constant's name as is, e.g. LEANV gives BMU_Rule_Config_LEANV.xml.
		 */
		public String getFileName() {
			return "BMU_Rule_Config_" + toString() + ".xml";
		}
	}
	
	/**
	 * Shared by every load and save method; it stays null until init has run.
	 */
	private JAXBContext _jaxbContext = null;
	/**
	 * Compiled rule-config XSD, applied when reading and writing a RuleSetDef; results are read
	 * and written without a schema.
	 */
	private Schema _ruleConfigSchema = null;
	/**
	 * Compiled FXS XSD, applied only when reading an FXS config.
	 */
	private Schema _ruleConfigSchemaFXS = null;
	
    /**
     * Last config passed to loadRuleSetDef(RuleConfig); the other overloads leave it unchanged.
     */
    private RuleConfig _ruleConfig = null;
    /**
     * Set by loadFXSConfig(File, File) and null before its first successful call.
     */
    private FXSConfig _fxsConfig = null;
    private FXSSchemaValidator _fxsValidator;
    /**
     * Static, so it is shared by all instances; it starts as the working directory and is replaced
     * only by an existing directory passed to loadFXSConfig.
     */
    private static File _fxsSchemaBaseDir = new File(System.getProperty("user.dir"));
	
	private static RuleFactory _theInstance = null;

	/**
	 * Runs once from getInstance: it builds the JAXB context over the definition, result and FXS
	 * classes and compiles both schemas from the classpath. JAXB and schema errors are logged and
	 * rethrown as BMUException.
	 */
	private void init() throws BMUException {
		try {
			// Obtains the XmlSecFassade singleton before the JAXB setup; the returned instance is
			// not kept.
			XmlSecFassade.getInstance();
			
			// Logs the jakarta.xml.bind.JAXBContextFactory system property, which can select the
			// JAXB implementation used below.
			String jaxbContextFactory = System.getProperty("jakarta.xml.bind.JAXBContextFactory");
			LOGGER.debug("jakarta.xml.bind.JAXBContextFactory : " + jaxbContextFactory);
			
			jaxbContextFactory = System.getProperty("jakarta.xml.bind.JAXBContextFactory");
			LOGGER.debug("jakarta.xml.bind.JAXBContextFactory : " + jaxbContextFactory);


			// A class that is neither listed here nor reachable from a listed one cannot be read
			// or written through this context.
			_jaxbContext = JAXBContext.newInstance(
					RuleSetDefImpl.class,
					RuleDefImpl.class,
					MeldungTypImpl.class,
					RuleSetResultImpl.class,
					RuleResultImpl.class,
					FXSConfig.class
					);

			
			// One W3C XML Schema factory compiles both XSDs.
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			
			StreamSource schemaSource = new StreamSource(
						RuleFactory.class.getResourceAsStream("/de/braravel/bmu/rule/config/schema/BMU_Rule_Config.xsd")
						);
			
			_ruleConfigSchema = sf.newSchema(schemaSource);
			
			schemaSource = new StreamSource(
					RuleFactory.class.getResourceAsStream("/de/braravel/bmu/rule/config/schema/fxs/BMU_Rule_Config_FXS.xsd")
					);

			_ruleConfigSchemaFXS = sf.newSchema(schemaSource);
			
		} catch (JAXBException e) {
			LOGGER.error("error creating JAXBContext", e);
			throw new BMUException("error creating JAXBContext", e);
		} catch (SAXException e) {
			LOGGER.error("error loading Schema", e);
			throw new BMUException("error loading Schema", e);	
		}

	}
	
	/**
	 * Lädt die Konfigurationsdatei für FXS aus der angegebenen Quelldatei.
	 * Diese Konfigurationsdatei enthält FXS-spezifische Regeln und Schemas, die bei der Validierung
	 * von Dokumenten verwendet werden.
	 * 
	 * Der Methode kann eine Datei und ein Verzeichnis übergeben werden. Die Datei enthält die Regeln in
	 * einem XML format, das Verzeichnis ist das Basisverzeichnis für relative Pfade.
	 * Existiert das Verzeichnis nicht, bleibt das bisherige Basisverzeichnis erhalten.
	 *  
	 * @param fxsConfigFile Die Datei, aus der die FXS-Konfiguration geladen werden soll.
	 * @param schemaBaseDir Basisverzeichnis für relative Schema-Pfade
	 * @throws BMUException Wenn beim Laden der Konfiguration ein Fehler auftritt, wird eine BMUException mit einer entsprechenden Fehlermeldung geworfen.
	 */
	public void loadFXSConfig(File fxsConfigFile, File schemaBaseDir) throws BMUException {
		LOGGER.info("Lade FXS-Konfigurationsdatei: " + fxsConfigFile.getAbsolutePath() +
				", Basisverzeichnis für Schemas: " + (schemaBaseDir != null ? schemaBaseDir.getAbsolutePath() : "null"));
		try {
			// Parses first, so a parse failure leaves the previous config, base directory and
			// validator untouched; the private overload closes the FileInputStream.
			_fxsConfig = loadFXSConfig(new FileInputStream(fxsConfigFile));
			// A null or non-existent directory keeps the current base directory and only logs a
			// warning.
			if (schemaBaseDir != null && schemaBaseDir.exists()) {
				_fxsSchemaBaseDir = schemaBaseDir;
			} else {
				LOGGER.warn("Basisverzeichnis für Schemas existiert nicht: "
						+ (schemaBaseDir != null ? schemaBaseDir.getAbsolutePath() : "null"));
			}
			// The validator is rebuilt from the schema part of the newly loaded config on every
			// call.
			_fxsValidator = new FXSSchemaValidator(_fxsConfig.getFXSSchema());
		} catch (FileNotFoundException e) {
			LOGGER.error("Datei nicht gefunden: " + fxsConfigFile.getAbsolutePath());
			throw new BMUException("FXS-Konfigurationsdatei nicht gefunden: " + fxsConfigFile.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Unmarshals against the FXS schema, so a document that breaks the XSD fails with
	 * BMUException; the stream is closed in every case, and a failure to close it is only logged.
	 */
	private FXSConfig loadFXSConfig(InputStream is) throws BMUException {
		FXSConfig fxsConfig = null;

		try {
			Unmarshaller um = _jaxbContext.createUnmarshaller();
			um.setSchema(_ruleConfigSchemaFXS);

			fxsConfig = (FXSConfig) um.unmarshal(is);

			LOGGER.debug("FXS-Definition geladen: " + fxsConfig);
		} catch (JAXBException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error loading FXSConfig from InputStream", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.warn("closing InputStream failed", e);
			}
		}

		return fxsConfig;

	}

	public FXSConfig getFXSConfig() {
		return _fxsConfig;
	}

	/**
	 * Liefert das {@link FXSSchemaValidator} für die Validierung.
	 *
	 * @return the FXS schema validator
	 */
	public FXSSchemaValidator getFXSSchemaValidator() {
		return _fxsValidator;
	}

	

	/**
	 * Liefert das Basisverzeichnis für relative Pfade in der FXS-Konfiguration.
	 *
	 * @return the fxs base dir
	 */
	public File getFxsSchemaBaseDir() {
		return _fxsSchemaBaseDir;
	}



	/**
	 * All setup happens in init, which getInstance calls right after construction.
	 */
	private RuleFactory() {
		
	}

	/**
	 * Synchronized, so concurrent first calls create and initialise only one instance.
	 */
	public static synchronized RuleFactory getInstance() throws BMUException {
		if (_theInstance == null) {
			_theInstance = new RuleFactory();
			_theInstance.init();
		}
		
		return _theInstance;
	}
	
	/**
	 * Lädt die RuleSet-Definition aus der angegebenen Quelldatei.
	 * 
	 * @param ruleSetDefFile Quelle für die RuleSet-Definition
	 * @return RuleSetDef
	 */
	public RuleSetDef loadRuleSetDef(File ruleSetDefFile) throws BMUException {
		// The bundled default definition is the XSLT input; the given file is not parsed here but
		// handed to the stylesheet by path.
		StreamSource xmlSource = new StreamSource(RuleFactory.class.getResourceAsStream(DEFAULT_RULESET_DEF_NAME));
		StreamSource xsltSource = new StreamSource(RuleFactory.class.getResourceAsStream(MERGE_XSLT_NAME));
		
		RuleSetDef ruleSetDef = null;
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			Transformer tf =  TransformerFactory.newInstance().newTransformer(xsltSource);

			// An absolute path lets the stylesheet find the file regardless of the working
			// directory.
			tf.setParameter("SRC_PATH", ruleSetDefFile.getAbsolutePath());
			
			// The merged output is buffered in memory and parsed by the InputStream overload, so
			// the merged result is checked against the rule-config schema.
			tf.transform(xmlSource, new StreamResult(out));
			
			ruleSetDef = loadRuleSetDef(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			LOGGER.error("error loading RuleSetDef", e);
			throw new BMUException("error loading RuleSetDef", e);
		}

		
		return ruleSetDef;
	}
	
	/**
	 * Lädt die RuleSet-Definition aus der im Parameter ruleConfig angegebenen Quelle.
	 * 
	 * @param ruleConfig Konfigurationsquelle für die RuleSet-Definition
	 * @return RuleSetDef
	 */
	public RuleSetDef loadRuleSetDef(RuleConfig ruleConfig) throws BMUException {
		// Recorded before loading, so getRuleConfig reports this config even if loading then
		// fails.
		_ruleConfig = ruleConfig;
		// Temp file named after the config, e.g. BMU_Rule_Config_ASYS.xml in java.io.tmpdir;
		// loading the same config again overwrites the same file.
		File ruleSetDefFile = new File(System.getProperty("java.io.tmpdir"), ruleConfig.getFileName());
		byte data[] = ByteUtils.readFromResource(DEF_RESOURCE_PATH + ruleConfig.getFileName());
		ByteUtils.writeToFile(ruleSetDefFile.getAbsolutePath(), data);
		
		
		RuleSetDef ruleSetDef = loadRuleSetDef(ruleSetDefFile);
		// The temp file is kept until the JVM exits.
		ruleSetDefFile.deleteOnExit();
		
		return ruleSetDef; 
	}

    /**
     * Liefert die aktuell geladene RuleSet-Konfiguration.
     * Diese wird vom Befehl loadRuleSetDef geändert
     *
     * @return RuleConfig
     */
    public RuleConfig getRuleConfig() {
        return _ruleConfig;
    }

	/**
	 * Lädt die Default-RuleSet-Definition
	 * 
	 * @return RuleSetDef
	 */
	public RuleSetDef getDefaultRuleSetDef() throws BMUException {
		// Loads the default definition directly, without the XSLT merge.
		return loadRuleSetDef(RuleFactory.class.getResourceAsStream(DEFAULT_RULESET_DEF_NAME));
	}
	
	
	/**
	 * Lädt die RuleSet-Definition aus der im InputStream bereitgestellten Quelle.
	 * 
	 * Achtung: der InputStream wird geschlossen.
	 * 
	 * @param is Quelle für die RuleSet-Definition
	 * @return RuleSetDef
	 */
	public RuleSetDef loadRuleSetDef(InputStream is) throws BMUException {
		RuleSetDef ruleSetDef = null;

		try {
			Unmarshaller um = _jaxbContext.createUnmarshaller();
			um.setSchema(_ruleConfigSchema);
			// The root element must map to a class that implements RuleSetDef, or the cast fails.
			ruleSetDef = (RuleSetDef) um.unmarshal(is);

			LOGGER.debug("Ruleset-Definition geladen: " + ruleSetDef);
		} catch (JAXBException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error loading RuleSetDef from InputStream", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.warn("closing InputStream failed", e);
			}
		}

		return ruleSetDef;
	}

	/**
	 * Speichert die RuleSetDef werte auf der Datei.
	 * 
	 * @param ruleSetFile Datei, in die die RuleSetDef gesichert werden soll.
	 * @param ruleSetDef RuleSetDef, die gesichert werden soll.
	 */
	public void saveRuleSetDef(File ruleSetFile, RuleSetDef ruleSetDef) throws BMUException {
		try {
			// The FileOutputStream is closed by the overload in every case.
			saveRuleSetDef(new FileOutputStream(ruleSetFile), ruleSetDef);
		} catch (FileNotFoundException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error opening file for saving RuleSetDef: " + ruleSetFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Speichert die RuleSetDef Werte auf dem angegebenen OutputStream.
	 * 
	 * @param os OutputStream, der zum speichern verwendet werden soll.
	 * @param ruleSetDef RuleSetDef, die gespeichert werden soll.
	 */
	public void saveRuleSetDef(OutputStream os, RuleSetDef ruleSetDef) throws BMUException {
		
		try {

			Marshaller m = _jaxbContext.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// With the schema set, a definition that breaks the XSD fails to marshal and surfaces
			// as BMUException.
			m.setSchema(_ruleConfigSchema);

			m.marshal(ruleSetDef, os);

			LOGGER.debug("Ruleset-Definition gesichert: " + ruleSetDef);
		} catch (JAXBException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error saving RuleSetDef: " + ruleSetDef, e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				LOGGER.warn("closing OutputStream failed", e);
			}
		}
	}
	
	/**
	 * Writes formatted XML without schema validation and always closes the stream.
	 */
	public void saveRuleSetResult(OutputStream os, RuleSetResult ruleSetResult) throws BMUException {
		try {

			Marshaller m = _jaxbContext.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(ruleSetResult, os);

			LOGGER.debug("Ruleset-Result gesichert: " + ruleSetResult);
		} catch (JAXBException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error saving RuleSetResult: " + ruleSetResult, e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				LOGGER.warn("closing OutputStream failed", e);
			}
		}
		
	}
	
	/**
	 * Reads without schema validation; the root must map to a RuleSetResult implementation, and
	 * the stream is always closed.
	 */
	public RuleSetResult loadRuleSetResult(InputStream is) throws BMUException {
		RuleSetResult ruleSetResult = null;

		try {
			Unmarshaller um = _jaxbContext.createUnmarshaller();
			ruleSetResult = (RuleSetResult) um.unmarshal(is);

			LOGGER.debug("Ruleset-Result geladen: " + ruleSetResult);
		} catch (JAXBException e) {
			LOGGER.error("Fehler", e);
			throw new BMUException("Error loading RuleSetResult from InputStream", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.warn("closing InputStream failed", e);
			}
		}

		return ruleSetResult;
	}

	/**
	 * Each RuleDef becomes a RuleImpl; a null from newRuleImpl aborts the whole set with
	 * BMUException. The rules are then sorted by the ordinal of their message severity, lowest
	 * first.
	 */
	public RuleSet createRuleSet(RuleSetDef ruleSetDef) throws BMUException {
		List<Rule> ruleList = new ArrayList<Rule>();
		
		for (RuleDef ruleDef : ruleSetDef.getRuleList()) {
			RuleImpl ruleImpl = RuleImpl.newRuleImpl(ruleDef);
			if (ruleImpl != null) {
				ruleList.add(ruleImpl);
			} else {
				LOGGER.error("Error creating Rule from RuleDef: " + ruleDef);
				throw new BMUException("Error creating Rule from RuleDef: " + ruleDef);
			}
		}

		// nach Fehlerstufe sortieren
		Collections.sort(ruleList, new Comparator<Rule>() {

			@Override
            public int compare(Rule rule1, Rule rule2) {
				// Every element added above is a RuleImpl, so the fallback of 0 is not reached for
				// lists built here.
				if (rule1 instanceof RuleImpl && rule2 instanceof RuleImpl) {
					MeldungTyp.FehlerStufe fs1 = ((RuleImpl) rule1).getRuleDef().getMeldung().getStufe();
					MeldungTyp.FehlerStufe fs2 = ((RuleImpl) rule2).getRuleDef().getMeldung().getStufe();
					// Example: ordinals 2 and 0 give 1, so the ordinal-0 rule comes first;
					// Collections.sort is stable, so rules of equal severity keep their definition
					// order.
					if (fs1.ordinal() > fs2.ordinal()) {
						return 1;
					}
					else if (fs1.equals(fs2)) {
						return 0;
					} else return  -1;
				} else {
					return 0;
				}

			} });
		

		
		// The OK and error reference definitions are passed through unchanged.
		return new RuleSetImpl(ruleList, ruleSetDef.getRuleDefRefOK(), ruleSetDef.getRuleDefRefError());
	}

    /**
     * Appends name to the RuleImpl class name, e.g. X gives de.braravel.bmu.rule.impl.RuleImplX,
     * and calls that class's own no-arg getTechDoc with a null target, so it must be static. A
     * missing class or method, or any failure in the call, is wrapped in BMUException.
     */
    public static String getTechDoc(String name) throws BMUException {
        String techDoc = null;
        try {
            Class<?> ruleClass = Class.forName("de.braravel.bmu.rule.impl.RuleImpl" + name);
            Method m = ruleClass.getDeclaredMethod("getTechDoc", (Class[]) null);
            techDoc = (String) m.invoke(null, (Object[]) null);
        } catch (Exception e) {
            LOGGER.error("error getting techDoc from: " + name, e);
            throw new BMUException("error getting techDoc from: " + name, e);
        }
        return techDoc;
    }



}
