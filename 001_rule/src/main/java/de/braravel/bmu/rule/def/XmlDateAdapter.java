/*
 * Converts between java.util.Date and its day-precision year-month-day XML text for JAXB, using
 * one shared pattern for both parsing and formatting.
 */
package de.braravel.bmu.rule.def;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter zum Verarbeiten Datumswerte.
 * 
 * 
 */
public class XmlDateAdapter extends XmlAdapter<String, Date> {

    private DateFormat _df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Erstellt ein neuen XmlDateAdapter 
     */
    public XmlDateAdapter() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Date unmarshal(String date) throws Exception {
        return _df.parse(date);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String marshal(Date date) throws Exception {
        // Any time of day is dropped, so a round trip yields midnight.
        return _df.format(date);
    }
}
