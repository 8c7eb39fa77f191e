package org.melsavo.extension.resource.s3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import melsavo.loader.util.Util;

/**
 * Region dependent manipulation of the bucket names used for the requests to S3:
 *
 * <ul>
 * <li>a <b>suffix</b> (like "-dr") which defines a remote bucket {@code <logical><suffix>}
 * <li>a <b>prefix</b> (like "livestock-") which defines a remote bucket {@code <prefix><logical>}
 * </ul>
 *
 * Each prefix/suffix is bound to a region. Logical bucket names listed in the exclude lists (a name may end with a
 * "*" to match all names starting with it) are not prefixed/suffixed.
 */
public final class S3BucketSuffix {

	/**
	 * an "empty" instance, used when no suffix and no prefix is defined at all
	 */
	public static final S3BucketSuffix EMPTY = new S3BucketSuffix(Collections.<String, String>emptyMap(),
			Collections.<String>emptySet(), Collections.<String, String>emptyMap(), Collections.<String>emptySet(), null);

	// suffixes and prefixes become part of a bucket name, so they may only consist of lower case letters, digits,
	// dots and hyphens
	private static final Pattern VALID_SUFFIX = Pattern.compile("[a-z0-9.\\-]+");
	/**
	 * A prefix starts the bucket name, so its first character must be a letter or digit. A suffix
	 * may start with a hyphen, as in "-dr".
	 */
	private static final Pattern VALID_PREFIX = Pattern.compile("[a-z0-9][a-z0-9.\\-]*");

	private static final String EXAMPLE_SUFFIXES = "{\"eu-west-1\":\"-dr\"}";
	private static final String EXAMPLE_PREFIXES = "{\"us-west-2\":\"livestock-\"}";

	private final Map<String, String> suffixes; // region name (lower case) -> suffix
	private final Set<String> exclude; // logical bucket names (may end with a "*") not to be suffixed
	private final Map<String, String> prefixes; // region name (lower case) -> prefix
	private final Set<String> prefixExclude; // logical bucket names (may end with a "*") not to be prefixed
	private final String region; // default region

	private S3BucketSuffix(Map<String, String> suffixes, Set<String> exclude, Map<String, String> prefixes,
			Set<String> prefixExclude, String region) {
		this.suffixes = suffixes;
		this.exclude = exclude;
		this.prefixes = prefixes;
		this.prefixExclude = prefixExclude;
		this.region = region;
	}

	/**
	 * only the suffix based parameters, shortcut for {@link #create(Map, Set, Map, Set, String)} without prefixes
	 */
	public static S3BucketSuffix create(Map<String, String> suffixes, Set<String> exclude, String region)
			throws S3Exception {
		return create(null, null, suffixes, exclude, region);
	}

	/**
	 * container for the region dependent prefixes and suffixes.
	 *
	 * @param prefixes region -> prefix (prepended to the bucket name)
	 * @param prefixExclude bucket names (may end with a "*") not to be prefixed
	 * @param suffixes region -> suffix (appended to the bucket name)
	 * @param exclude bucket names (may end with a "*") not to be suffixed
	 * @param region the default region
	 * @return instance, or {@link #EMPTY} when both prefixes and suffixes are empty
	 */
	public static S3BucketSuffix create(Map<String, String> prefixes, Set<String> prefixExclude,
			Map<String, String> suffixes, Set<String> exclude, String region) throws S3Exception {
		Map<String, String> pfx = toRegionMap(prefixes, true);
		Map<String, String> sfx = toRegionMap(suffixes, false);
		// Excludes and the region are discarded when no affix survives, because EMPTY carries
		// none.
		if (pfx.isEmpty() && sfx.isEmpty()) return EMPTY;

		return new S3BucketSuffix(Collections.unmodifiableMap(sfx), toNameSet(exclude),
				Collections.unmodifiableMap(pfx), toNameSet(prefixExclude), normalizeRegion(region));
	}

	private static Map<String, String> toRegionMap(Map<String, String> in, boolean prefix) throws S3Exception {
		Map<String, String> result = new LinkedHashMap<>();
		if (in == null) return result;
		String kind = prefix ? "prefix" : "suffix";
		for (Map.Entry<String, String> e: in.entrySet()) {
			// Regions are trimmed and lower-cased, so "EU-West-1 " and "eu-west-1" are the same
			// key. A later duplicate overwrites the earlier one.
			String r = normalizeRegion(e.getKey());
			if (r == null)
				throw new S3Exception("bucket " + kind + " configuration has an entry with an empty region");
			// A null value is treated like "" and the entry is skipped after validation.
			String v = e.getValue() == null ? "" : e.getValue().trim();
			if (prefix) validatePrefix(r, v);
			else validateSuffix(r, v);
			// an empty entry simply means "no prefix/suffix in this region"
			if (v.isEmpty()) continue;
			result.put(r, v);
		}
		return result;
	}

	private static Set<String> toNameSet(Set<String> names) {
		Set<String> result = new LinkedHashSet<>();
		if (names != null) {
			for (String n: names) {
				// Blank names are dropped and the others trimmed. A name of just "*" matches every
				// bucket.
				if (!Util.isEmpty(n, true)) result.add(n.trim());
			}
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * creates an instance for a different region while all the other settings (suffixes, excludes, ...) stay untouched.
	 *
	 * @param region region to use
	 * @return a new instance with the region replaced, or this instance when it is empty
	 */
	public S3BucketSuffix withRegion(String region) {
		if (isEmpty()) return this;
		return new S3BucketSuffix(suffixes, exclude, prefixes, prefixExclude, normalizeRegion(region));
	}

	public boolean isEmpty() {
		return suffixes.isEmpty() && prefixes.isEmpty();
	}

	public String getRegion() {
		return region;
	}

	public Map<String, String> getSuffixes() {
		return suffixes;
	}

	public Set<String> getExclude() {
		return exclude;
	}

	public Map<String, String> getPrefixes() {
		return prefixes;
	}

	public Set<String> getPrefixExclude() {
		return prefixExclude;
	}

	/**
	 * @param region region to use
	 * @return the suffix for the region, {@code null} when no suffix is defined for it
	 */
	public String getSuffix(String region) {
		if (suffixes.isEmpty()) return null;
		// The lookup region is normalized the same way as the map keys.
		String r = normalizeRegion(region);
		if (r == null) return null;
		return suffixes.get(r);
	}

	/**
	 * @param region region to use
	 * @return the prefix for the region, {@code null} when no prefix is defined for it
	 */
	public String getPrefix(String region) {
		if (prefixes.isEmpty()) return null;
		String r = normalizeRegion(region);
		if (r == null) return null;
		return prefixes.get(r);
	}

	/**
	 * whether the bucket is excluded from the suffixing (independent of the region)
	 *
	 * @param logicalBucket bucketname used within the application
	 * @return whether the bucket is excluded
	 */
	public boolean isExcluded(String logicalBucket) {
		return matches(exclude, logicalBucket);
	}

	/**
	 * whether the bucket is excluded from the prefixing (independent of the region)
	 *
	 * @param logicalBucket bucketname used within the application
	 * @return whether the bucket is excluded (from the prefix)
	 */
	public boolean isExcludedFromPrefix(String logicalBucket) {
		return matches(prefixExclude, logicalBucket);
	}

	private static boolean matches(Set<String> names, String logicalBucket) {
		if (logicalBucket == null) return false;
		for (String ex: names) {
			if (ex.endsWith("*")) {
				// "logs-*" matches "logs-a" and also "logs-" itself, because the comparison uses
				// the text before the "*".
				if (logicalBucket.startsWith(ex.substring(0, ex.length() - 1))) return true;
			}
			else if (ex.equals(logicalBucket)) return true;
		}
		return false;
	}

	/**
	 * converts the logical bucketname (used within the application) into the remote bucketname (actually addressed in S3)
	 *
	 * @param logicalBucket bucketname used within the application
	 * @param explicitRegion region of the bucket, the default region is used when empty
	 * @return the remote bucketname including the region dependent prefix and suffix, the logical bucketname unchanged
	 *         when the bucket is excluded or no prefix/suffix is defined for its region
	 */
	public String toRemote(String logicalBucket, String explicitRegion) {
		if (isEmpty() || Util.isEmpty(logicalBucket)) return logicalBucket;

		// A blank explicit region falls back to the default region. If that is also null, no affix
		// applies and the name is returned unchanged.
		String r = Util.isEmpty(explicitRegion, true) ? this.region : explicitRegion;
		String prefix = effectivePrefix(r, logicalBucket);
		String suffix = effectiveSuffix(r, logicalBucket);
		if (prefix == null && suffix == null) return logicalBucket;
		// With prefix "livestock-" and suffix "-dr": "data" becomes "livestock-data-dr". If "data"
		// is only in the prefix excludes, it becomes "data-dr".
		return (prefix == null ? "" : prefix) + logicalBucket + (suffix == null ? "" : suffix);
	}

	/**
	 * @see #toRemote(String, String)
	 */
	public String toRemote(String logicalBucket) {
		return toRemote(logicalBucket, null);
	}

	private String effectivePrefix(String region, String logicalBucket) {
		String prefix = getPrefix(region);
		return prefix == null || isExcludedFromPrefix(logicalBucket) ? null : prefix;
	}

	private String effectiveSuffix(String region, String logicalBucket) {
		String suffix = getSuffix(region);
		return suffix == null || isExcluded(logicalBucket) ? null : suffix;
	}

	/**
	 * converts a remote bucketname (actually addressed in S3) into the logical bucketname (used within the application),
	 * based on the default region.
	 *
	 * @param remoteBucket bucketname actually addressed in S3
	 * @return the logical bucketname, {@code null} when no candidate maps back to the remote bucketname
	 */
	public String toLogical(String remoteBucket) {
		// Only the default region's affixes are considered; an explicit region cannot be given
		// here.
		if (isEmpty() || Util.isEmpty(remoteBucket)) return remoteBucket;

		String prefix = getPrefix(region);
		String suffix = getSuffix(region);
		// without any prefix or suffix the remote name is the logical one anyway
		if (prefix == null && suffix == null) return remoteBucket;

		// the possible logical names, order matters: the verbatim name first, then both affixes stripped,
		// then prefix only, then suffix only
		String[] candidates = new String[] { remoteBucket,
				// prefix and suffix stripped
				prefix != null && suffix != null ? strip(remoteBucket, prefix, suffix) : null,
				// only one of them stripped
				prefix != null ? strip(remoteBucket, prefix, null) : null,
				suffix != null ? strip(remoteBucket, null, suffix) : null };

		// Each candidate is checked by mapping it forward. For "livestock-data-dr", the verbatim
		// name would map to "livestock-livestock-data-dr-dr" unless excluded. Stripping both
		// affixes gives "data", which maps back and is returned.
		for (String candidate: candidates) {
			if (candidate == null) continue;
			// a candidate is only accepted when it maps back to the remote name
			if (remoteBucket.equals(toRemote(candidate, null))) return candidate;
		}
		// Reached when the remote name lacks the expected affixes and is not itself excluded, for
		// example "other" when a suffix "-dr" applies.
		return null;
	}

	private static String strip(String name, String prefix, String suffix) {
		if (prefix != null) {
			if (!name.startsWith(prefix)) return null;
			name = name.substring(prefix.length());
		}
		if (suffix != null) {
			if (!name.endsWith(suffix)) return null;
			name = name.substring(0, name.length() - suffix.length());
		}
		// Stripping everything, for example "livestock-" with prefix "livestock-", yields null so
		// an empty logical name is never a candidate.
		return name.isEmpty() ? null : name;
	}

	/**
	 * @return a key identifying this prefix/suffix setup, an empty string when it is empty
	 */
	public String toCacheKey() {
		if (isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		// Built from the insertion-ordered map and set text, so the same entries in a different
		// order give a different key. The region is part of the key, so instances from withRegion
		// differ.
		if (!suffixes.isEmpty()) sb.append("suffixes:").append(suffixes).append(";exclude:").append(exclude).append(";");
		if (!prefixes.isEmpty()) sb.append("prefixes:").append(prefixes).append(";prefixExclude:").append(prefixExclude).append(";");
		sb.append("suffixRegion:").append(region);
		return sb.toString();
	}

	@Override
	public String toString() {
		if (isEmpty()) return "bucketSuffixes:none";
		StringBuilder sb = new StringBuilder();
		if (!prefixes.isEmpty()) {
			sb.append("bucketPrefixes:").append(prefixes).append(prefixExclude.isEmpty() ? "" : ";excludePrefix:" + prefixExclude).append(";");
		}
		if (!suffixes.isEmpty()) {
			sb.append("bucketSuffixes:").append(suffixes).append(exclude.isEmpty() ? "" : ";exclude:" + exclude);
		}
		return sb.toString() + (region == null ? "" : ";region:" + region);
	}

	private static String normalizeRegion(String region) {
		if (Util.isEmpty(region, true)) return null;
		return region.trim().toLowerCase(Locale.ENGLISH);
	}

	private static void validateSuffix(String region, String suffix) throws S3Exception {
		if (suffix.isEmpty()) return;
		// The 60-character limit applies to each affix alone. The length of the combined remote
		// name is not checked here.
		if (VALID_SUFFIX.matcher(suffix).matches() && suffix.length() <= 60) return;
		throw new S3Exception("invalid bucket suffix [" + suffix + "] for region [" + region
				+ "], a suffix can only contain lower case letters, digits, dots and hyphens (like \"-dr\") "
				+ "and has a maximum length of 60 characters");
	}

	private static void validatePrefix(String region, String prefix) throws S3Exception {
		if (prefix.isEmpty()) return;
		if (VALID_PREFIX.matcher(prefix).matches() && prefix.length() <= 60) return;
		throw new S3Exception("invalid bucket prefix [" + prefix + "] for region [" + region
				+ "], a prefix can only contain lower case letters, digits, dots and hyphens, has to start "
				+ "with a letter or a digit (like \"livestock-\") and has a maximum length of 60 characters");
	}

	/**
	 * parses the json definition for the suffixes, a json object of region -> suffix.
	 *
	 * @param json json text. An empty string results in an empty map
	 * @return region -> suffix
	 * @throws S3Exception when the definition is invalid
	 */
	public static Map<String, String> parseSuffixes(String json) throws S3Exception {
		return parseRegionMap(json, "suffixes", EXAMPLE_SUFFIXES);
	}

	/**
	 * parses the json definition for the prefixes, same rules as for the suffixes.
	 *
	 * @param json json text. An empty string results in an empty map
	 * @return region -> prefix
	 * @throws S3Exception when the definition is invalid
	 */
	public static Map<String, String> parsePrefixes(String json) throws S3Exception {
		return parseRegionMap(json, "prefixes", EXAMPLE_PREFIXES);
	}

	private static Map<String, String> parseRegionMap(String json, String kind, String example) throws S3Exception {
		Map<String, String> result = new LinkedHashMap<>();
		if (Util.isEmpty(json, true)) return result;

		// Input is trimmed before parsing, so surrounding whitespace never reaches the
		// trailing-content check.
		Json parser = new Json(json.trim(), kind, example);
		parser.skipWs();
		parser.expect('{');
		parser.skipWs();
		if (parser.peek() != '}') {
			while (true) {
				parser.skipWs();
				String key = parser.readString();
				parser.skipWs();
				parser.expect(':');
				parser.skipWs();
				String value = parser.readString();
				// Duplicates are detected on the raw key text only. "EU-WEST-1" and "eu-west-1"
				// both pass here and are merged later by toRegionMap, where the later one wins.
				if (result.containsKey(key)) throw parser.error("duplicate region [" + key + "]");
				result.put(key, value);
				parser.skipWs();
				// A trailing comma, as in {"a":"b",}, fails in the next readString, which expects
				// a quote.
				char c = parser.next();
				if (c == '}') break;
				if (c != ',') throw parser.error("expected , or }");
			}
		}
		else parser.pos++;
		parser.skipWs();
		// Rejects anything after the object, for example a second object.
		if (parser.pos != parser.text.length()) throw parser.error("unexpected content after the closing }");
		return result;
	}

	/**
	 * parses a comma separated list of logical bucket names which should not be prefixed/suffixed, wildcards can only be
	 * used at the end of a name.
	 *
	 * @param list comma separated list of logical bucket names (may end with a "*"). An empty string results in an empty set
	 * @return names without any empty elements
	 */
	public static Set<String> parseExclude(String list) {
		Set<String> result = new LinkedHashSet<>();
		if (Util.isEmpty(list, true)) return result;
		for (String s: list.split(",")) {
			if (!Util.isEmpty(s, true)) result.add(s.trim());
		}
		return result;
	}

	/**
	 * region -> suffix map defined by the environment variable / system property
	 * (env {@code MELSAVO_S3_BUCKETSUFFIXES}, same json object as for {@link #parseSuffixes(String)})
	 *
	 * @return region -> suffix map, {@code null} when no environment defines any
	 * @throws S3Exception when the environment definition is invalid
	 */
	public static Map<String, String> suffixesFromEnv() throws S3Exception {
		String text = S3Util.getSystemPropOrEnvVar("melsavo.s3.bucketsuffixes", null);
		// A blank value counts as undefined, so callers can tell "not set" (null) from "set to {}"
		// (empty map).
		if (text == null || Util.isEmpty(text, true)) return null;
		try {
			return parseSuffixes(text);
		}
		catch (S3Exception se) {
			// Only the message of the parse error is carried over into the new exception.
			throw new S3Exception(
					"invalid value for the environment variable MELSAVO_S3_BUCKETSUFFIXES (system property "
							+ "melsavo.s3.bucketsuffixes): " + se.getMessage());
		}
	}

	/**
	 * bucket exclude list defined by the environment variable / system property (comma separated list of logical bucket
	 * names, env {@code MELSAVO_S3_BUCKETSUFFIXEXCLUDE})
	 *
	 * @return exclude list, {@code null} when no environment defines it
	 */
	public static Set<String> excludeFromEnv() {
		String text = S3Util.getSystemPropOrEnvVar("melsavo.s3.bucketsuffixexclude", null);
		if (text == null || Util.isEmpty(text, true)) return null;
		return parseExclude(text);
	}

	/**
	 * region -> prefix map defined by the environment variable / system property
	 * (env {@code MELSAVO_S3_BUCKETPREFIXES}, same json object as for the suffixes)
	 *
	 * @return region -> prefix map, {@code null} when no environment defines any
	 * @throws S3Exception when the environment definition is invalid
	 */
	public static Map<String, String> prefixesFromEnv() throws S3Exception {
		String text = S3Util.getSystemPropOrEnvVar("melsavo.s3.bucketprefixes", null);
		if (text == null || Util.isEmpty(text, true)) return null;
		try {
			return parsePrefixes(text);
		}
		catch (S3Exception se) {
			throw new S3Exception(
					"invalid value for the environment variable MELSAVO_S3_BUCKETPREFIXES (system property "
							+ "melsavo.s3.bucketprefixes): " + se.getMessage());
		}
	}

	/**
	 * bucket prefix exclude list defined by the environment variable / system property (comma separated list of logical
	 * bucket names, env {@code MELSAVO_S3_BUCKETPREFIXEXCLUDE})
	 *
	 * @return exclude list, {@code null} when no environment defines it
	 */
	public static Set<String> prefixExcludeFromEnv() {
		String text = S3Util.getSystemPropOrEnvVar("melsavo.s3.bucketprefixexclude", null);
		if (text == null || Util.isEmpty(text, true)) return null;
		return parseExclude(text);
	}

	/**
	 * small purpose built json parsing for the {region:suffix} map
	 */
	private static final class Json {
		private final String text;
		private final String kind;
		private final String example;
		private int pos = 0;

		private Json(String text, String kind, String example) {
			this.text = text;
			this.kind = kind;
			this.example = example;
		}

		private S3Exception error(String msg) {
			return new S3Exception("invalid bucket " + kind + " definition, " + msg + " at position " + pos
					+ ", expected a json object like " + example);
		}

		private void skipWs() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		private char peek() throws S3Exception {
			if (pos >= text.length()) throw error("unexpected end");
			return text.charAt(pos);
		}

		private char next() throws S3Exception {
			char c = peek();
			pos++;
			return c;
		}

		private void expect(char expected) throws S3Exception {
			char c = peek();
			if (c != expected) throw error("expected " + expected + " but found " + c);
			pos++;
		}

		private String readString() throws S3Exception {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = next();
				// Running out of text before the closing quote throws "unexpected end" from
				// next().
				if (c == '"') return sb.toString();
				if (c == '\\') {
					char escaped = next();
					switch (escaped) {
					case '"':
					case '\\':
					case '/':
						sb.append(escaped);
						break;
					case 'u':
						if (pos + 4 > text.length()) throw error("incomplete unicode escape");
						try {
							sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						}
						catch (NumberFormatException nfe) {
							throw error("invalid unicode escape");
						}
						pos += 4;
						break;
					default:
						throw error("unsupported escape \\" + escaped);
					}
				}
				else sb.append(c);
			}
		}
	}

}
