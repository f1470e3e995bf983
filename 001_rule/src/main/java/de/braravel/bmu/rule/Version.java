/*
 * Reads the major, minor and revision values once, when the class loads, from a properties file on
 * the classpath and joins them as major.minor.revision. An IOException only prints its stack trace
 * and leaves all three fields null, so getVersion then returns null.null.null; a single missing
 * key gives, e.g., 1.2.null.
 */
package de.braravel.bmu.rule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Version {

	private final static String VERSIONPROPFILE = "/BMUPruefBibliothek_version.properties";
	private final static String PROP_MAJORVERSION =  "majorVersion";
	private final static String PROP_MINORVERSION = "minorVersion"; 
	private final static String PROP_REVISIONNUMBER = "revisionNumber";

	private static String _majorVersion;
	private static String _minorVersion;
	private static String _revisionNumber;
	
	
	static {
		Properties props = new Properties();
		try {
			try (InputStream in = Version.class.getResourceAsStream(VERSIONPROPFILE)) {
				props.load(in);
			}
			_majorVersion = props.getProperty(PROP_MAJORVERSION);
			_minorVersion = props.getProperty(PROP_MINORVERSION);
			_revisionNumber = props.getProperty(PROP_REVISIONNUMBER);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	private Version() {
	}
	
	public static String getVersion() {
		return _majorVersion + "." + _minorVersion + "." + _revisionNumber;
	}
}
