package de.prinelix.util;

import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checksummenberechnung.
 */
public class CheckDigit {

  /**
   * Erlaubte Zeichen.
   */
  private static final char[] ASCII_CODE = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '\u00c4', '\u00d6', '\u00dc',
      '#' };

  /**
   * Modulo.
   */
  private static final int MODULO = 10;

  /**
   * Faktor <b>1</b> für ungerade Ziffern.
   */
  private static final int FACTOR_ODD = 1;

  /**
   * Faktor <b>5</b> für gerade Ziffern.
   */
  private static final int FACTOR_EVEN = 5;

  /**
   * log4j logger.
   */
  private static final Logger _logger = LogManager.getLogger(CheckDigit.class);

  /**
   * Map für die Ziffern bei ungeraden Positionen und den berechneten Werten bei Faktor 1 und anschl. Quersumme.
   */
  private static HashMap<Character, Integer> _oddMap = new HashMap<Character, Integer>();

  /**
   * Map für die Ziffern bei geraden Positionen und den berechneten Werten bei Faktor 5 und anschl. Quersumme.
   */
  private static HashMap<Character, Integer> _evenMap = new HashMap<Character, Integer>();

  /**
   * Init ok.
   */
  private static volatile boolean _initialized = false;

  /**
   * Initialisierung der globalen map mit den Werten aller möglichen Ziffern.
   */
  private static synchronized void init() {
    // Each table value is the digit sum of the character code times the factor. For example 'A'
    // (65) gives 6+5=11 as odd and 325 -> 3+2+5=10 as even.
    for (int i = 0; i < ASCII_CODE.length; i++) {
      Character ch = new Character(ASCII_CODE[i]);
      int numVal = ASCII_CODE[i];
      int sum = numVal * FACTOR_ODD;
      int checksum = 0;
      for (; sum != 0; sum /= MODULO) {
        checksum += sum % MODULO;
      }
      _logger.debug("<init> ODD ASCII: " + ch + ", numVal=" + numVal + ", checkSum=" + checksum);
      _oddMap.put(ch, new Integer(checksum));

      sum = numVal * FACTOR_EVEN;
      checksum = 0;
      for (; sum != 0; sum /= MODULO) {
        checksum += sum % MODULO;
      }
      _logger.debug("<init> EVEN ASCII: " + ch + ", numVal=" + numVal + ", checkSum=" + checksum);
      _evenMap.put(ch, new Integer(checksum));

    }
    // Set only after both maps are full. Two first callers may both run init, one after the other;
    // they put the same values.
    _initialized = true;
  } // init

  /**
   * Berechnet die Prüfziffer für einen characterstring.
   * @param source String<br>
   *          Ausgangsstring für die Berechnung.
   * @return int<br>
   *         Prüfziffer oder -1 wenn ein ungültiges Zeichen im String enthalten ist.
   */
  public static final int getCheckDigit(final String source) {
    if (!_initialized) {
      init();
    }
    int sum = 0;
    int value;
    int factor = FACTOR_ODD;
    // Factors alternate starting with 1 at index 0, so index 0 counts as odd.
    for (int i = 0; i < source.length(); i++) {
      Character ch = new Character(source.charAt(i));
      Integer val = null;
      if (factor == FACTOR_ODD) {
        val = _oddMap.get(ch);
        factor = FACTOR_EVEN;
      } else {
        val = _evenMap.get(ch);
        factor = FACTOR_ODD;
      }
      if (val == null) {
        _logger.debug("Ungültiges Zeichen: " + ch);
        // Any character outside ASCII_CODE, lowercase letters included, aborts with -1 instead of
        // a digit.
        return -1;
      } else {
        value = val.intValue();
        _logger.debug("<getCheckDigit> ch=" + ch + ", val=" + value);
        sum += value;
      }
    }
    // Result is always 0..9. For example sum 23 gives 9 - 3 = 6; an empty source gives 9.
    return (MODULO - 1) - sum % MODULO;

  } // getCheckDigit

  /**
   * Test.
   * @param argv Argumente
   */
  public static void main(final String[] argv) {
    LogUtils.initLogging(Level.INFO);
    String input = "C#4567890";
    _logger.info("input=" + input + ", checksum=" + CheckDigit.getCheckDigit(input));
  }

} // CheckDigit
