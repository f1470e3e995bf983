package de.prinelix.xml;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a date as xsd:dateTime with the offset of the given time zone, e.g.
 * 2024-05-06T07:08:09+02:00 (Z for UTC).
 */
public class DateToXsdDatetimeFormatter
{
	/**
	 * XXX writes the offset with a colon (+02:00) and writes Z for zero, as xsd:dateTime needs.
	 * SimpleDateFormat keeps state, so format() must not run on two threads at once.
	 */
	private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	public DateToXsdDatetimeFormatter(TimeZone timeZone)
	{
		_format.setTimeZone(timeZone);
	}

	public String format(Date date)
	{
		return _format.format(date);
	}
}
