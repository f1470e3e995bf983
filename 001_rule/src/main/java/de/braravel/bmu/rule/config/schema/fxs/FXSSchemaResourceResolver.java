package de.braravel.bmu.rule.config.schema.fxs;

import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.LSInputImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves imports between the configured FXS schemas: a namespace that one of them declares is
 * read from that schema's location, relative ones below the FXS schema base directory.
 */
public class FXSSchemaResourceResolver implements LSResourceResolver {

	private static final Log LOGGER = LogFactory.getLog(FXSSchemaResourceResolver.class);

	private List<FXSSCHEMATYPE> _fxsSchemaList;

	public FXSSchemaResourceResolver(List<FXSSCHEMATYPE> fxsSchemaList) {

		_fxsSchemaList = fxsSchemaList;
	}

	/**
	 * Returns null for a namespace that no configured schema declares, so the factory falls back
	 * to its own resolution of the schemaLocation.
	 */
	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {

		for (FXSSCHEMATYPE fxsSchema : _fxsSchemaList) {
			if (namespaceURI != null && namespaceURI.equals(fxsSchema.getNSUri())) {
				try {
					// A location is tried as given first. Only a relative path that does not exist
					// from the working directory is read below the FXS base directory.
					File f = new File(fxsSchema.getLocation());
					if (!f.exists() && !f.isAbsolute()) {
						f = new File(RuleFactory.getInstance().getFxsSchemaBaseDir(), fxsSchema.getLocation());
					}
					LSInputImpl input = new LSInputImpl();
					input.setByteStream(new FileInputStream(f));
					// The file's own URI as base, so relative imports inside that schema resolve
					// against its folder.
					input.setBaseURI(f.toURI().toString());
					return input;
				} catch (FileNotFoundException | BMUException e) {
					LOGGER.error("Schema nicht gefunden: " + fxsSchema.getLocation(), e);
				}
			}
		}
		return null;
	}
}
