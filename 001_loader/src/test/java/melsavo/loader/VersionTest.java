/*
 * Pins the loader's VERSION constant to 6.2 as a double.
 */
package melsavo.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void readsTheVersion() {
		assertEquals(6.2d, Version.VERSION);
	}
}
