package de.braravel.bmu.rule.schema;

import java.io.InputStream;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Löst Includes und Imports zwischen den BMU-Schemadateien aus dem Klassenpfad unter einer
 * Wurzel auf.
 */
public class BMUSchemaResourceResolver implements LSResourceResolver {

	private static final Log LOGGER = LogFactory.getLog(BMUSchemaResourceResolver.class);

	/** Klassenpfad-Wurzel der Schemadateien, z.B. "/de/braravel/bmu/schema-1.04a/". */
	private String _classpathRoot;

	public BMUSchemaResourceResolver(final String classpathRoot) {
		_classpathRoot = classpathRoot;
	}

	/**
	 * Der systemId wird gegen den Pfad der einbindenden Datei aufgelöst. Ohne diesen (die
	 * Schemadateien werden als Streams übergeben, Xerces meldet dann baseURI null) gilt er
	 * relativ zur Wurzel.
	 */
	@Override
	public LSInput resolveResource(final String type, final String namespaceURI, final String publicId,
			final String systemId, final String baseURI) {
		if (systemId == null) {
			return null;
		}
		String base = _classpathRoot;
		if (baseURI != null && baseURI.startsWith(_classpathRoot)) {
			base = baseURI;
		}
		final String path = URI.create(base).resolve(systemId).getPath();
		final InputStream in = BMUSchemaResourceResolver.class.getResourceAsStream(path);
		if (in == null) {
			LOGGER.error("Schema not found: " + path);
			return null;
		}
		LOGGER.debug("Resolved " + systemId + " to " + path);
		final LSInputImpl input = new LSInputImpl();
		input.setByteStream(in);
		input.setBaseURI(path);
		return input;
	}
}
