package de.braravel.bmu.rule.def;

import de.braravel.bmu.rule.BMUVersion;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter zum Verarbeiten der Version der
 * <code>de.braravel.bmu.rule.BMUVersion</code>
 * 
 * 
 */
public class XmlBMUVersionAdapter extends XmlAdapter<String, BMUVersion> {
    /**
     * Erstellt einen neuen XmlBMUVersionAdapter
     */
    public XmlBMUVersionAdapter() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final BMUVersion unmarshal(String version) throws Exception {
        // Maps the XML string through the version lookup; how unknown strings are treated is
        // decided there.
        return BMUVersion.lookupVersion(version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String marshal(BMUVersion bmuVersion) throws Exception {
        // JAXB also hands over an unset (null) version; it is then left out.
        return bmuVersion != null ? bmuVersion.getVersion() : null;
    }
}
