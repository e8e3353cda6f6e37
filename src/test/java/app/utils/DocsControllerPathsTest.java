package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** File and folder names made from connection, database and collection names for exports. */
class DocsControllerPathsTest {

	@Test
	void invalidCharactersAreReplaced() {
		assertEquals("shop_orders_2024", FileNameSanitizer.sanitizePath("shop/orders:2024", "_"));
		assertEquals("a-b-c-d", FileNameSanitizer.sanitizePath("a<b>c|d", "-"));
		assertEquals("", FileNameSanitizer.sanitizePath(null, "_"));
	}

	@Test
	void fileNamesAvoidTrailingDotsAndReservedNames() {
		assertEquals("report", FileNameSanitizer.sanitizeFileName("report. ", "_"));
		assertEquals("_CON", FileNameSanitizer.sanitizeFileName("CON", "_"));
		assertEquals("_nul.json", FileNameSanitizer.sanitizeFileName("nul.json", "_"));
		assertEquals("unnamed", FileNameSanitizer.sanitizeFileName("...", "_"));
		assertTrue(FileNameSanitizer.isValidFileName("orders.json"));
		assertFalse(FileNameSanitizer.isValidFileName("orders?.json"));
	}
}
