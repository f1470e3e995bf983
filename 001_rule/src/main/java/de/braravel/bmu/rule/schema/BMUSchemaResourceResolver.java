package de.braravel.bmu.rule.schema;

import java.io.InputStream;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Löst Includes und Imports der BMU-Schemas im Klassenpfad unterhalb eines Wurzelverzeichnisses auf.
 */
public class BMUSchemaResourceResolver implements LSResourceResolver {

	private static final Log LOGGER = LogFactory.getLog(BMUSchemaResourceResolver.class);

	private String _classpathRoot;

	public BMUSchemaResourceResolver(String classpathRoot) {
		_classpathRoot = classpathRoot;
	}

	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		// Without a systemId there is nothing to locate; returning null leaves resolution to the
		// schema factory.
		if (systemId == null) {
			return null;
		}
		// Base URIs of resolved files are kept as classpath paths, so relative locations resolve
		// against the including file's folder.
		String base = (baseURI != null && baseURI.startsWith(_classpathRoot)) ? baseURI : _classpathRoot;
		// With root "/schema/", baseURI "/schema/en/x.xsd" and systemId "lib/a.xsd", the path is
		// "/schema/en/lib/a.xsd". The root needs a trailing slash, or its last segment is dropped.
		String path = URI.create(base).resolve(systemId).toString();
		// A path starting with a slash is taken from the classpath root; any other is relative to
		// this class's package.
		InputStream is = BMUSchemaResourceResolver.class.getResourceAsStream(path);
		if (is == null) {
			LOGGER.error("Schema nicht gefunden: " + path);
			return null;
		}
		LSInputImpl input = new LSInputImpl();
		input.setByteStream(is);
		input.setBaseURI(path);
		return input;
	}
}
