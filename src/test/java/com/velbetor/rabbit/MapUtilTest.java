/*
 * Checks MapUtil's two text forms of a string map, the braced comma-separated form and the
 * ampersand-separated form, both percent-decoded as UTF-8, and the inputs each parser refuses.
 */
package com.velbetor.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapUtilTest {

	@Test
	void parsesBothFormsWithUtf8ByDefault() {
		Map<String, String> expected = Map.of("a", "1", "b c", "ü", "empty", "");
		// Outer blanks are trimmed, + decodes to a space, and a key with no = gets an empty value.
		assertEquals(expected, MapUtil.parse(" {a=1, b+c=%C3%BC, empty} "));
		assertEquals(expected, MapUtil.parseUrlEncoded("a=1&b+c=%C3%BC&empty"));
	}

	@Test
	void refusesEmptyInputAndMissingBraces() {
		assertThrows(InvalidParameterException.class, () -> MapUtil.parse("  "));
		assertThrows(InvalidParameterException.class, () -> MapUtil.parse("a=1}"));
		assertThrows(InvalidParameterException.class, () -> MapUtil.parse("{a=1"));
		assertThrows(InvalidParameterException.class, () -> MapUtil.parseUrlEncoded(""));
	}
}
