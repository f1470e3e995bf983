/*
 * Checks that the formatter writes a Date in the given time zone with its offset, writes UTC with
 * a Z suffix, and that the Berlin text parses back to the same instant.
 */
package de.prinelix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;

class DateToXsdDatetimeFormatterTest {

  @Test
  void formatsAnXsdDateTimeThatParsesBack() throws Exception {
    Date date = new Date(1714972089000L); // 2024-05-06T05:08:09Z
    String berlin = new DateToXsdDatetimeFormatter(TimeZone.getTimeZone("Europe/Berlin")).format(date);
    // Berlin is two hours ahead of UTC at that instant, so 05:08:09 UTC appears as 07:08:09 with
    // +02:00.
    assertEquals("2024-05-06T07:08:09+02:00", berlin);
    assertEquals("2024-05-06T05:08:09Z", new DateToXsdDatetimeFormatter(TimeZone.getTimeZone("UTC")).format(date));
    assertEquals(date, DatatypeFactory.newInstance().newXMLGregorianCalendar(berlin).toGregorianCalendar().getTime());
  }
}
