/*
 * Covers S3BucketSuffix, which maps logical bucket names to remote ones by adding a prefix and a
 * suffix for each region, and maps them back. It also covers exclusion patterns, parsing the
 * JSON-like settings and reading them from system properties. The after-each hook clears every
 * property a test may set, so no value carries over.
 */
package org.melsavo.extension.resource.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class S3BucketSuffixTest {

	private static final String[] PROPERTIES = { "melsavo.s3.bucketsuffixes", "melsavo.s3.bucketsuffixexclude",
			"melsavo.s3.bucketprefixes", "melsavo.s3.bucketprefixexclude" };

	@AfterEach
	void clearProperties() {
		for (String p: PROPERTIES)
			System.clearProperty(p);
	}

	@Test
	void mapsLogicalAndRemoteNames() throws S3Exception {
		// Region keys match after trimming and ignoring case, as "US-West-2 " shows; "public"
		// skips the prefix and "logs-*" skips the suffix.
		S3BucketSuffix bs = S3BucketSuffix.create(Map.of("us-west-2", "livestock-"), Set.of("public"),
				Map.of("US-West-2 ", "-dr"), Set.of("logs-*"), "us-west-2");
		assertEquals("livestock-data-dr", bs.toRemote("data"));
		assertEquals("public-dr", bs.toRemote("public"));
		// logs-a matches logs-*, so it gets only the prefix.
		assertEquals("livestock-logs-a", bs.toRemote("logs-a"));
		// The other region has no entries, so the name passes through unchanged.
		assertEquals("data", bs.toRemote("data", "eu-west-1"));
		assertEquals("data", bs.toLogical("livestock-data-dr"));
		assertEquals("public", bs.toLogical("public-dr"));
		assertEquals("logs-a", bs.toLogical("livestock-logs-a"));
		// A remote name that fits no mapping has no logical name.
		assertNull(bs.toLogical("other"));

		S3BucketSuffix eu = bs.withRegion("eu-west-1");
		assertEquals("data", eu.toRemote("data"));
		// The cache key includes the region, so the two mappings do not share cached entries.
		assertNotEquals(bs.toCacheKey(), eu.toCacheKey());
		assertEquals("bucketPrefixes:{us-west-2=livestock-};excludePrefix:[public];"
				+ "bucketSuffixes:{us-west-2=-dr};exclude:[logs-*];region:us-west-2", bs.toString());
		// A blank value counts as none, and with nothing left the shared EMPTY instance comes
		// back.
		assertSame(S3BucketSuffix.EMPTY, S3BucketSuffix.create(Map.of("eu-west-1", " "), Set.of("x"), "eu-west-1"));
	}

	@Test
	void parsesDefinitionsAndRefusesBadOnes() throws S3Exception {
		assertEquals(Map.of("eu-west-1", "-dr", "us-east-1", "-x"),
				S3BucketSuffix.parseSuffixes(" {\"eu-west-1\" : \"-dr\", \"us-east-1\":\"-\\u0078\"} "));
		assertEquals(Map.of("us-west-2", "livestock-"), S3BucketSuffix.parsePrefixes("{\"us-west-2\":\"livestock-\"}"));
		assertTrue(S3BucketSuffix.parseSuffixes("").isEmpty());
		// Exclusions split on commas and are trimmed, and empty entries are dropped.
		assertEquals(Set.of("a", "logs-*"), S3BucketSuffix.parseExclude(" a, ,logs-* "));

		// A trailing comma, a repeated key and text after the closing brace are each refused with
		// S3Exception.
		assertThrows(S3Exception.class, () -> S3BucketSuffix.parseSuffixes("{\"eu-west-1\":\"-dr\",}"));
		assertThrows(S3Exception.class, () -> S3BucketSuffix.parseSuffixes("{\"a\":\"-x\",\"a\":\"-y\"}"));
		assertThrows(S3Exception.class, () -> S3BucketSuffix.parsePrefixes("{\"a\":\"x-\"} {}"));
		// Both of these definitions are refused when the mapping is created.
		assertThrows(S3Exception.class, () -> S3BucketSuffix.create(Map.of("eu-west-1", "_dr"), null, null));
		assertThrows(S3Exception.class, () -> S3BucketSuffix.create(Map.of("eu-west-1", "-x"), null, null, null, null));
	}

	@Test
	void readsTheSettings() throws S3Exception {
		// With nothing set, the suffixes read as null rather than as an empty map.
		assertNull(S3BucketSuffix.suffixesFromEnv());
		System.setProperty("melsavo.s3.bucketsuffixes", "{\"eu-west-1\":\"-dr\"}");
		System.setProperty("melsavo.s3.bucketsuffixexclude", "a,b*");
		System.setProperty("melsavo.s3.bucketprefixes", "{\"eu-west-1\":\"p-\"}");
		System.setProperty("melsavo.s3.bucketprefixexclude", "c");
		assertEquals(Map.of("eu-west-1", "-dr"), S3BucketSuffix.suffixesFromEnv());
		assertEquals(Set.of("a", "b*"), S3BucketSuffix.excludeFromEnv());
		assertEquals(Map.of("eu-west-1", "p-"), S3BucketSuffix.prefixesFromEnv());
		assertEquals(Set.of("c"), S3BucketSuffix.prefixExcludeFromEnv());

		System.setProperty("melsavo.s3.bucketprefixes", "{\"eu-west-1\"}");
		S3Exception se = assertThrows(S3Exception.class, S3BucketSuffix::prefixesFromEnv);
		// The error names the environment variable form too, so either source of the bad value can
		// be traced.
		assertTrue(se.getMessage().contains("MELSAVO_S3_BUCKETPREFIXES"), se.getMessage());
	}
}
