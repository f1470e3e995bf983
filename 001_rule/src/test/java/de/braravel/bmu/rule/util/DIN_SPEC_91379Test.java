/*
 * Checks DIN_SPEC_91379. matches returns -1 when every character is allowed, or otherwise the
 * index of the first one that is not. replace puts the given character at each index that is not
 * allowed.
 */
package de.braravel.bmu.rule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DIN_SPEC_91379Test {

	@Test
	void matchesGivesMinusOneOrFirstBadPosition() {
		assertEquals(-1, DIN_SPEC_91379.matches("Müller-Lüdenscheidt, Straße 1a, K\u035fH C\u0328\u0306 € \t"));
		assertEquals(3, DIN_SPEC_91379.matches("ABC\u30abDEF"));
		// A string whose very first character is outside the set gives 0.
		assertEquals(0, DIN_SPEC_91379.matches("\u041c\u043e\u0441\u043a\u0432\u0430"));
		String hundred = "x".repeat(100);
		// 100 x and 50 y take indexes 0 to 149, so the disallowed character sits at index 150.
		assertEquals(150, DIN_SPEC_91379.matches(hundred + "y".repeat(50) + "\ue053z"));
		// All 201 characters are allowed, so a long input is checked to its end.
		assertEquals(-1, DIN_SPEC_91379.matches(hundred + hundred + "ä"));
	}

	@Test
	void replacePutsCharacterAtEachBadPosition() {
		// Each disallowed character is replaced one for one, so the length stays 7.
		assertEquals("AB_C__D", DIN_SPEC_91379.replace("AB\u30abC\ue053\ue053D", '_'));
		assertEquals("Müller", DIN_SPEC_91379.replace("Müller", '_'));
	}
}
