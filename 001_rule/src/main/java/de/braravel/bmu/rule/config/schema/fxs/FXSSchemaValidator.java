/*
 * Compiles the schema files listed in FXSSCHEMATYPE entries into one javax.xml.validation Schema
 * at construction time, then checks DOM elements against it. Each validate call gets a fresh
 * ValidationErrorHandler that collects errors and warnings instead of throwing, so the caller
 * decides what counts as failure by reading its lists; fatal errors and I/O problems surface as
 * BMUException. A validator whose schema could not be built is still created and fails only once
 * validate is called.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.error.BMUException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FXSSchemaValidator {

	private static final Log LOGGER = LogFactory.getLog(FXSSchemaValidator.class);

	private Schema _schema = null;

	/**
	 * Errors while building the schema are only logged, leaving _schema null; validate then throws
	 * a BMUException.
	 */
	public FXSSchemaValidator(List<FXSSCHEMATYPE> fxsSchemaList) {

		try {
			List<Source> sourceList = new ArrayList<Source>();
			for (FXSSCHEMATYPE fxsschematype : fxsSchemaList) {
				try {
					File f = new File(fxsschematype.getLocation());
					// A relative location that does not exist from the working directory is
					// retried under the FXS schema base directory from RuleFactory; absolute paths
					// are never retried.
					if(!f.exists() && !f.isAbsolute()) {
						f = new File(RuleFactory.getInstance().getFxsSchemaBaseDir(), fxsschematype.getLocation());
					}
					// Missing files are logged and skipped, so the schema is compiled from
					// whichever files were found.
					if(f.exists()) {
						sourceList.add(new StreamSource(new FileInputStream(f)));
					} else {
						LOGGER.error("Schema nicht gefunden: " + f.getAbsolutePath());
					}
				} catch(FileNotFoundException e) {
					LOGGER.error("Schema not found: " + fxsschematype.getLocation(), e);
				}
			}
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The resolver receives the full configured list, including entries whose files were
			// not found above.
			schemaFactory.setResourceResolver(new FXSSchemaResourceResolver(fxsSchemaList));
			schemaFactory.setErrorHandler(new ValidationErrorHandler());
			// This sets a JVM-wide system property, so it applies to the whole process and not
			// only to this validator.
			System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMImplementationSourceImpl");
			_schema = schemaFactory.newSchema(sourceList.toArray(new Source[0]));
		} catch(Exception e) {
			LOGGER.error("Error creating SchemaValidator", e);
		}
	}

	public final ValidationErrorHandler validate(Element document) throws BMUException {

		return validate(_schema, document);
	}

	private final ValidationErrorHandler validate(Schema schema, Element document) throws BMUException {

		ValidationErrorHandler handler = null;

		if (schema == null) {
			throw new BMUException("Error loading schema");
		}
		try {
			Validator validator = schema.newValidator();
			// A new handler per call keeps the results of separate validations apart, and it is
			// returned even when it holds errors.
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

	public static class ValidationErrorHandler implements ErrorHandler {

		private List<SAXParseException> _errorList;

		private List<SAXParseException> _warningList;
		
		/**
		 * Caps debug logging only: every error and warning is still stored, so with 15 errors the
		 * list holds 15 while at most 10 are logged.
		 */
		private static final int MAX_LOGGED_MESSAGES = 10;

		public ValidationErrorHandler() {

			_errorList = new ArrayList<SAXParseException>();
			_warningList = new ArrayList<SAXParseException>();
		}

		public final List<SAXParseException> getErrorList() {

			return _errorList;
		}
		
		public final List<SAXParseException> getWarningList() {

			return _warningList;
		}

		@Override
		public final void error(SAXParseException exception) throws SAXException {

			_errorList.add(exception);
			if(_errorList.size()<= MAX_LOGGED_MESSAGES) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("<error> " + FXSSchemaValidator.exceptionToString(exception));
				}
			}
		}

		@Override
		public final void fatalError(SAXParseException exception) throws SAXException {

			LOGGER.info("<fatalError>: " + FXSSchemaValidator.exceptionToString(exception), exception);
			throw exception;
		}

		@Override
		public final void warning(SAXParseException exception) throws SAXException {

			_warningList.add(exception);
			if(_warningList.size()<= MAX_LOGGED_MESSAGES) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("<warning>: " + FXSSchemaValidator.exceptionToString(exception));
				}
			}
			
		}
	}
	
	/**
	 * Parsing-Exception -> String
	 * 
	 * @param e SAXException
	 * @return String
	 */
	public static String exceptionToString(SAXException e) {
		String retVal = "";
		if(e instanceof SAXParseException) {
			SAXParseException parseException = (SAXParseException) e;
			retVal = parseException.getLocalizedMessage()
				+ " (line " + Integer.toString(parseException.getLineNumber())
				+ ", column " + Integer.toString(parseException.getColumnNumber()) + ")";			
		} else {
			retVal = e.getMessage();
		}
		return retVal;
	}
}
