package de.braravel.bmu.rule.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility-Methoden für Datumswerte
 */
public final class DateUtils {

	/**
	 * HH is the 24-hour clock. Formatting uses the default time zone.
	 */
	private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * Formatiert Datum und Uhrzeit, z.B. "24.12.2024 18:30:00"; null ergibt "null".
	 *
	 * @param date Datum
	 * @return formatierter Zeitpunkt
	 */
	public static String toDateTimeString(Date date) {
		if (date == null) {
			return "null";
		}
		// SimpleDateFormat is not thread-safe, so each call formats with its own instance.
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
	}
}
