/*
 * Tests loading an FXS configuration from a temporary directory. The setup has two small schemas,
 * one importing the other by namespace only, and a config that maps namespaces to schema locations
 * and declares one FXS. After loading, the factory's FXS schema validator accepts or rejects free
 * structures. Later steps reload the same config with a missing base dir and then with a broken
 * schema, so the order of steps within the first test matters. The default config must also
 * marshal under the config XSD.
 */
package de.braravel.bmu.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.config.schema.fxs.FXSConfig;
import de.braravel.bmu.rule.config.schema.fxs.FXSConfigDefault;
import de.braravel.bmu.rule.config.schema.fxs.FXSConfigHelper;
import de.braravel.bmu.rule.config.schema.fxs.FXSSchemaValidator;
import de.braravel.bmu.rule.error.BMUException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class FXSConfigTest {

	/** Schema a imports the type Zahl from schema b by namespace only. */
	private static final String XSD_A = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:b='uri:test/b'"
			+ " targetNamespace='uri:test/a' elementFormDefault='qualified'>"
			+ "<xs:import namespace='uri:test/b'/>"
			+ "<xs:element name='Wurzel'><xs:complexType><xs:sequence>"
			+ "<xs:element name='Wert' type='b:Zahl' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element>"
			+ "</xs:schema>";

	/**
	 * Zahl restricts xs:int, so a Wert of 7 is valid and a word is not.
	 */
	private static final String XSD_B = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='uri:test/b'>"
			+ "<xs:simpleType name='Zahl'><xs:restriction base='xs:int'/></xs:simpleType></xs:schema>";

	/**
	 * Schema ids 1 and 2 tie each namespace to a location under the base dir; the FXS refers to
	 * schema 1 and carries two document number paths.
	 */
	private static final String CONFIG = "<FXSConfig id='T1' name='Test'><Version>1.04</Version>"
			+ "<FXSSchema id='1'><NSUri>uri:test/a</NSUri><Location>a.xsd</Location><Prefix>a</Prefix></FXSSchema>"
			+ "<FXSSchema id='2'><NSUri>uri:test/b</NSUri><Location>b.xsd</Location><Prefix>b</Prefix></FXSSchema>"
			+ "<FXS schemaID='1'><Version>1.04</Version><Id>WURZEL</Id><Name>FXS Wurzel</Name>"
			+ "<DokNrXPath>/descendant::a:Wert[1]</DokNrXPath><DokNrXPath>/msg:Nachricht/@msg:MsgUUID</DokNrXPath>"
			+ "<RootElementName>Wurzel</RootElementName></FXS></FXSConfig>";

	/**
	 * JUnit makes a fresh directory for each test, so schema files written in one test are not
	 * seen in the other.
	 */
	@TempDir
	File _dir;

	private File write(String name, String text) throws Exception {
		File f = new File(_dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Namespace awareness is needed so that the root's namespace can select schema a during
	 * validation.
	 */
	private static Element element(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	@Test
	void loadedConfigValidatesFreeStructures() throws Exception {
		// Both schemas are written before loading, since a.xsd names b only by namespace and only
		// the config supplies its location.
		write("a.xsd", XSD_A);
		write("b.xsd", XSD_B);
		File config = write("fxs.xml", CONFIG);
		RuleFactory rf = RuleFactory.getInstance();

		rf.loadFXSConfig(config, _dir);
		assertEquals(_dir, rf.getFxsSchemaBaseDir());
		assertEquals("WURZEL", rf.getFXSConfig().getFXS().get(0).getId());
		assertEquals(2, rf.getFXSConfig().getFXS().get(0).getDokNrXPath().size());
		// Lookup by numeric schema id returns the matching FXSSchema entry.
		assertEquals("b", FXSConfigHelper.getSchemaByID(rf.getFXSConfig(), 2).getPrefix());

		FXSSchemaValidator validator = rf.getFXSSchemaValidator();
		assertTrue(validator.validate(element("<a:Wurzel xmlns:a='uri:test/a'><a:Wert>7</a:Wert></a:Wurzel>"))
				.getErrorList().isEmpty());
		assertFalse(validator.validate(element("<a:Wurzel xmlns:a='uri:test/a'><a:Wert>sieben</a:Wert></a:Wurzel>"))
				.getErrorList().isEmpty());

		// a base dir that does not exist keeps the previous one
		rf.loadFXSConfig(config, new File(_dir, "fehlt"));
		assertEquals(_dir, rf.getFxsSchemaBaseDir());

		// a schema that does not compile: validating fails as a BMUException
		write("a.xsd", "<xs:schema");
		// Loading the broken schema does not throw; the failure only shows once the validator is
		// used.
		rf.loadFXSConfig(config, _dir);
		assertThrows(BMUException.class, () -> rf.getFXSSchemaValidator().validate(element("<a:Wurzel xmlns:a='uri:test/a'/>")));
	}

	@Test
	void brokenConfigIsRefused() throws Exception {
		RuleFactory rf = RuleFactory.getInstance();
		// Each variant breaks one thing: the FXS has no schemaID, the Id contains a space, or the
		// config file does not exist.
		File noSchemaId = write("ohneSchemaID.xml", CONFIG.replace(" schemaID='1'", ""));
		assertThrows(BMUException.class, () -> rf.loadFXSConfig(noSchemaId, _dir));
		File badId = write("falscheId.xml", CONFIG.replace("<Id>WURZEL</Id>", "<Id>1 Wurzel</Id>"));
		assertThrows(BMUException.class, () -> rf.loadFXSConfig(badId, _dir));
		assertThrows(BMUException.class, () -> rf.loadFXSConfig(new File(_dir, "fehlt.xml"), _dir));
	}

	@Test
	void defaultConfigMeetsTheSchema() throws Exception {
		FXSConfig config = FXSConfigDefault.getFXSConfig();
		assertEquals("erzst", FXSConfigHelper.getSchemaByID(config, 4).getPrefix());
		// An id that is not in the default config gives null, not an exception.
		assertNull(FXSConfigHelper.getSchemaByID(config, 99));

		// Setting the schema makes marshal validate, so the default config fails here if it no
		// longer meets BMU_Rule_Config_FXS.xsd.
		Marshaller m = JAXBContext.newInstance(FXSConfig.class).createMarshaller();
		m.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(
				RuleFactory.class.getResourceAsStream("/de/braravel/bmu/rule/config/schema/fxs/BMU_Rule_Config_FXS.xsd"))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.marshal(config, out);
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<RootElementName>Erzeuger</RootElementName>"));
	}
}
