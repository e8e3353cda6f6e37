/*
 * Parses server version strings and the "--version" output of tools into versions, then checks how
 * they compare and match.
 */
package t3.utils.connman.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The version rules features are gated on: server versions from buildInfo, tool versions from
 * "--version" output.
 */
class ServerVersionTest {

	@Test
	void serverVersionsCompareByNumberNotText() {
		// The -rc1 suffix is dropped, and 10 compares above 4 as a number, although "10" sorts
		// before "4" as text.
		ServerVersion server = ServerVersion.parse("4.10.2-rc1");
		assertEquals(ServerVersion.of(4, 10, 2), server);
		assertTrue(server.isAtLeast(ServerVersion.of(4, 4)));
		assertTrue(server.isLessThan(ServerVersion.of(5, 0)));
		// A missing patch number counts as 0, so 3.2 is below 3.2.9.
		assertFalse(ServerVersion.parse("3.2").isAtLeast(ServerVersion.of(3, 2, 9)));
		assertNull(ServerVersion.parse("unknown"));
	}

	@Test
	void toolVersionsAreReadFromVersionOutput() {
		assertEquals(ExecutableVersion.of(100, 9, 4), ExecutableVersion.parse("mongodump version: 100.9.4"));
		// A leading r before the numbers is accepted.
		assertEquals(ExecutableVersion.of(4, 2, 0), ExecutableVersion.parse("mongodump version: r4.2.0"));
		// A bare number without the "version:" text gives null from parse, but parseAlternative
		// reads it.
		assertNull(ExecutableVersion.parse("2.1.1"));
		assertEquals(ExecutableVersion.of(2, 1, 1), ExecutableVersion.parseAlternative("2.1.1"));
		assertTrue(ExecutableVersion.of(4, 2, 0).matches(4, 2, 0));
		// matches compares all three parts, so a different minor version fails.
		assertFalse(ExecutableVersion.of(4, 0, 28).matches(4, 2, 0));
	}
}
