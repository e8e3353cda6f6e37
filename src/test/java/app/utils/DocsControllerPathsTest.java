package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** File and folder names made from connection, database and collection names for exports. */
class DocsControllerPathsTest {

	@Test
	void invalidCharactersAreReplaced() {
		assertEquals("shop_orders_2024", DocsController.sanitizePath("shop/orders:2024", "_"));
		assertEquals("a-b-c-d", DocsController.sanitizePath("a<b>c|d", "-"));
		assertEquals("", DocsController.sanitizePath(null, "_"));
	}

	@Test
	void fileNamesAvoidTrailingDotsAndReservedNames() {
		assertEquals("report", DocsController.sanitizeFileName("report. ", "_"));
		assertEquals("_CON", DocsController.sanitizeFileName("CON", "_"));
		assertEquals("_nul.json", DocsController.sanitizeFileName("nul.json", "_"));
		assertEquals("unnamed", DocsController.sanitizeFileName("...", "_"));
		assertTrue(DocsController.isValidFileName("orders.json"));
		assertFalse(DocsController.isValidFileName("orders?.json"));
	}
}
