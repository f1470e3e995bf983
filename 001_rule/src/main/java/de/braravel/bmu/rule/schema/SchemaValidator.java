/*
 * Compiles two W3C XML Schema sets from classpath resources and validates DOM elements against
 * them, collecting errors and warnings instead of stopping at the first one. The constructor reads
 * every listed XSD from the 1.04a folder, then again from the dt folder with one extra datatype
 * XSD appended, and compiles each set with its own Xerces factory. The validate methods pick one
 * compiled Schema, run a fresh Validator with a new ValidationErrorHandler, and return that
 * handler for the caller to inspect.
 */
package de.braravel.bmu.rule.schema;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SchemaValidator {
	
	private static final Log LOGGER = LogFactory.getLog(SchemaValidator.class);

	private static final int BUFFER_SIZE = 4096;
	private static final String SCHEMA_104A_FILE_PATH = "/de/braravel/bmu/schema-1.04a/";
	private static final String SCHEMA_DT_FILE_PATH = "/de/braravel/bmu/schema-dt/";
	
	private final String[] _schemaFileNames = new String[] {
		"Kataloge.xsd",
		"TypenBibliothek.xsd",
		"Begleitschein.xsd",
		"EN.xsd",
		"AGS.xsd",
		"ZKS.xsd",
		"Register.xsd",
		"Notifizierung.xsd",
		"Nachricht.xsd",
		"Regantrag_BetriebUmhang.xsd",
		"DA_XSD/DA_Teil_2_Anhang_E.xsd",
		"Eudin_XSD/user/maindoc/EUDINNotificationDocument-2.1.xsd",
		"Eudin_XSD/user/maindoc/EUDINCertificateOfWasteReceiptDocument-2.1.xsd",
		"Eudin_XSD/user/maindoc/EUDINCertificateOfWasteRecoveryDisposalDocument-2.1.xsd",
		"Eudin_XSD/user/maindoc/EUDINConfirmationOfMessageReceipt-2.1.xsd",
		"Eudin_XSD/user/maindoc/EUDINWasteMovementDocument-2.1.xsd",
		"Eudin_XSD/user/maindoc/EUDINWasteTransportStatement-2.1.xsd",
		"xmldsig-more-ecdsa.xsd",
		"xmldsig11-schema.xsd",
		"waste-shipment-guidelines-11/message.xsd",
		"waste-shipment-guidelines-11/notification.xsd",
		"waste-shipment-guidelines-11/wastemovement.xsd",
		"waste-shipment-guidelines-11/annex7.xsd",
		"waste-shipment-guidelines-11/basetypes.xsd",
		"waste-shipment-guidelines-11/codelists.xsd",
		"waste-shipment-guidelines-11/statement.xsd"
	};
	private final String _schemaDTFileName = "din-91379-datatypes.xsd";
	
	/**
	 * Built eagerly at class initialisation, so getInstance hands the same object, and the same
	 * two Schema objects, to every caller; JAXP Schema objects are immutable and thread-safe.
	 */
	private static SchemaValidator _instance = new SchemaValidator();
	
	/**
	 * Stays null if compiling fails in the constructor, because those exceptions are only logged;
	 * validating then throws a BMUException.
	 */
	private Schema _schema_104a = null;
	/**
	 * Compiled from the same names as _schema_104a, read from the dt folder, plus the datatype XSD
	 * in the last slot. It is compiled second, so a failure on the first set leaves this null too.
	 */
	private Schema _schema_dt = null;
	
	public SchemaValidator() {
		try {
			Source[] sources104a = new Source[_schemaFileNames.length];
			Source[] sourcesDt = new Source[_schemaFileNames.length + 1]; //Erweitert um die Datentyp-XSD
			for (int i = 0; i < _schemaFileNames.length; i++) {
				sources104a[i] = loadSchema(SCHEMA_104A_FILE_PATH ,_schemaFileNames[i]);
				
			}
			for (int i = 0; i < _schemaFileNames.length; i++) {
				sourcesDt[i] = loadSchema(SCHEMA_DT_FILE_PATH, _schemaFileNames[i]);
			}
			//Zusaetzliche Datentyp-XSD nur fuer das DT-Schema
			sourcesDt[_schemaFileNames.length] = loadSchema(SCHEMA_DT_FILE_PATH, _schemaDTFileName);
			
			// Xerces-XMLSchemaFactory explizit verwenden
			SchemaFactory schema104aFactory = SchemaFactory.newInstance(
					"http://www.w3.org/2001/XMLSchema",
					"org.apache.xerces.jaxp.validation.XMLSchemaFactory", null);
			// newInstance with an explicit class name and a null class loader loads that Xerces
			// factory through the context class loader. If the class is absent it throws
			// IllegalArgumentException, which neither catch below handles.
			LOGGER.debug("Schema104aFactory: " + schema104aFactory.getClass().getName());
			schema104aFactory.setResourceResolver(new BMUSchemaResourceResolver(SCHEMA_104A_FILE_PATH));
			// Compile problems passed to error() only land in this handler's list, which nothing
			// keeps. Fatal ones are rethrown, making newSchema throw the SAXException caught at
			// the end.
			schema104aFactory.setErrorHandler(new ValidationErrorHandler());

			SchemaFactory schemaDtFactory = SchemaFactory.newInstance(
					"http://www.w3.org/2001/XMLSchema",
					"org.apache.xerces.jaxp.validation.XMLSchemaFactory", null);
			LOGGER.debug("SchemaDtFactory: " + schemaDtFactory.getClass().getName());
			schemaDtFactory.setResourceResolver(new BMUSchemaResourceResolver(SCHEMA_DT_FILE_PATH));
			schemaDtFactory.setErrorHandler(new ValidationErrorHandler());
			try {
				// Only logs whether a DOM Level 3 Load and Save implementation exists; any
				// exception is logged and swallowed, so it cannot stop compilation.
				DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
				DOMImplementation impl = registry.getDOMImplementation("XML 1.0 LS");
				if (impl == null) {
					LOGGER.error("DOM3 implementation not found!");
				} else {
					LOGGER.debug("DOMImplementation: " + impl.getClass().getName());
				}
			} catch (Exception e) {
				LOGGER.error("Fehler beim Initialisieren des Schemavalidator", e);
			}

			_schema_104a = schema104aFactory.newSchema(sources104a);
			_schema_dt = schemaDtFactory.newSchema(sourcesDt);
		} catch (SAXException e) {
			LOGGER.error("Error creating SchemaValidator", e);
		} catch (BMUException e) {
			LOGGER.error("Error creating SchemaValidator", e);
		}
	}
	
	/**
	 * Each new SchemaValidator rereads and recompiles both sets, so sharing this instance avoids
	 * that cost.
	 */
	public static SchemaValidator getInstance() throws BMUException {
		if (_instance == null) {
			_instance = new SchemaValidator();
		}
		return _instance;
	}
	
	public Schema getSchema() {
		return _schema_104a;
	}
	
	public final ValidationErrorHandler validate(final Element document) throws BMUException {
		return validate104a(document);
	}

	public final ValidationErrorHandler validate104a(final Element document) throws BMUException {
		return validate(_schema_104a, document);
	}

	public final ValidationErrorHandler validateDt(final Element document) throws BMUException {
		return validate(_schema_dt, document);
	}

	/**
	 * A new Validator is created per call because JAXP Validators are not thread-safe. Validation
	 * returns normally after non-fatal errors, so an empty getErrorList() on the returned handler,
	 * not the absence of an exception, signals a valid element. Fatal errors arrive as a
	 * SAXException and are wrapped as a BMUException.
	 */
	private final ValidationErrorHandler validate(final Schema schema, final Element document) throws BMUException {
		ValidationErrorHandler handler = null;
		if (schema == null) {
			throw new BMUException("Error loading schema");
		}
		try {
			Validator validator = schema.newValidator();
			LOGGER.debug("Validator: " + validator.getClass().getName());
			handler = new ValidationErrorHandler();
			validator.setErrorHandler(handler);
			validator.validate(new DOMSource(document));
		} catch (SAXException e) {
			throw new BMUException("Schema validation error", e);
		} catch (IOException e) {
			throw new BMUException("Error loading schema", e);
		}
		return handler;						
	}

	/**
	 * Checks that the resource exists, then reads it fully in 4096-byte chunks and wraps the bytes
	 * in a StreamSource, so the result does not depend on the closed stream. The source has no
	 * system ID, so relative schemaLocation references in it have no base URI of their own.
	 */
	protected final Source loadSchema(final String pathName, final String schemaFileName) throws BMUException {
		Source schemaSource = null;
		URL url = this.getClass().getResource(pathName + schemaFileName);
		 
		if (url != null) {
			byte[] result = null;
			try {
				InputStream in = this.getClass().getResourceAsStream(pathName + schemaFileName);
				ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead = 0;

					while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
						baos.write(buffer, 0, bytesRead);
					}
					baos.flush();
					baos.close();
					result = baos.toByteArray();
					
					schemaSource = new StreamSource(new ByteArrayInputStream(result));
				} catch (IOException e) {
					if (baos != null) {
						baos.close();
					}
				}
				in.close();
		
				return schemaSource;
			} catch (IOException e) {
				throw new BMUException("Error loading schema", e);
			}

		} else {
			throw new BMUException("Schema not found: " + schemaFileName);
		}
	}

	public static String exceptionToString(SAXException e) {
		String retVal = "";
		if (e instanceof SAXParseException) {
			SAXParseException parseException = (SAXParseException)e;
			retVal = parseException.getMessage() + " (line " + Integer.toString(parseException.getLineNumber()) + ", column " + Integer.toString(parseException.getColumnNumber()) + ")";
		} else {
			retVal = e.getMessage();
		}
		return retVal;
	}
	
	/**
	 * Non-fatal problems never stop processing, so one run can report many. Both getters return
	 * the live lists, and nothing clears them, so reusing a handler accumulates results across
	 * runs.
	 */
	public static class ValidationErrorHandler implements ErrorHandler {

	    private static final int MAX_LOGGED_MESSAGES = 10;

	    private List<SAXParseException> _errorList = new ArrayList<SAXParseException>();

	    private List<SAXParseException> _warningList = new ArrayList<SAXParseException>();

	    public ValidationErrorHandler() {
	    }
	    
	    public final List<SAXParseException> getErrorList() {
	    	return _errorList;
	    }

	    public final List<SAXParseException> getWarningList() {
	    	return _warningList;
	    }
	    
	    @Override
		public final void error(final SAXParseException exception) throws SAXException {
	    	_errorList.add(exception);
	    	// Every error is stored, but since the size is checked after adding, only the first 10
	    	// are logged; the 11th is stored silently.
	    	if(_errorList.size() <= MAX_LOGGED_MESSAGES && LOGGER.isDebugEnabled()) {
	    		LOGGER.debug("<error>: " + SchemaValidator.exceptionToString(exception));
	    	}
	    }

	    @Override
		public final void fatalError(final SAXParseException exception) throws SAXException {
	    	// Fatal errors are not stored; rethrowing aborts the current validation or
	    	// compilation.
	    	LOGGER.info("<fatalError>: " + SchemaValidator.exceptionToString(exception), exception);
	    	throw exception;
	    }

	    @Override
		public final void warning(final SAXParseException exception) throws SAXException {
	    	_warningList.add(exception);
	    	if(_warningList.size() <= MAX_LOGGED_MESSAGES && LOGGER.isDebugEnabled()) {
	    		LOGGER.debug("<warning>: " + SchemaValidator.exceptionToString(exception));
	    	}
	    }
	}
}
