package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheckDigitTest {

  @Test
  void checkDigitOfValidAndInvalidInput() {
    // '#' belongs to the alphabet and lower-case letters do not. -1 means a character outside it,
    // not a check digit.
    assertEquals(2, CheckDigit.getCheckDigit("C#4567890"));
    assertEquals(1, CheckDigit.getCheckDigit("ABC123"));
    // lower-case letters are not in the alphabet of the check digit
    assertEquals(-1, CheckDigit.getCheckDigit("abc"));
    // the same at the second position, where the factor-5 table is asked
    assertEquals(-1, CheckDigit.getCheckDigit("A?"));
  }
}
