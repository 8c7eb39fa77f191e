/*
 * Resolves bundles by symbolic name to artifacts in a Maven-layout repository. A fixed table maps
 * each name to groupId:artifactId. latestVersion reads the artifact's maven-metadata.xml and picks
 * the highest listed version, and getBundleAsURL builds the jar's address from the same table. The
 * repository base is read again from the property or variable on every call, so a change takes
 * effect at once. toVersion turns Melsavo's dotted-or-dashed version text into an OSGi Version,
 * and both ordering and range checks rely on it.
 */
package org.melsavo.extension.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import melsavo.loader.util.Util;

import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * finds the bundles that are nowhere on disk in a Maven-layout bundle repository, set by the system property
 * melsavo.bundle.repository or the environment variable MELSAVO_BUNDLE_REPOSITORY
 */
public final class BundleProvider {

	/**
	 * Eager singleton with no instance fields; all its state is the static table and the
	 * environment.
	 */
	private static final BundleProvider INSTANCE = new BundleProvider();

	/** bundle symbolic name to the Maven groupId:artifactId that publishes it */
	private static final Map<String, String> MAPPINGS;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("com.fasterxml.jackson.core.jackson-annotations", "com.fasterxml.jackson.core:jackson-annotations");
		m.put("com.fasterxml.jackson.core.jackson-core", "com.fasterxml.jackson.core:jackson-core");
		m.put("com.fasterxml.jackson.core.jackson-databind", "com.fasterxml.jackson.core:jackson-databind");
		m.put("com.google.guava.failureaccess", "com.google.guava:failureaccess");
		m.put("com.sun.jna", "net.java.dev.jna:jna");
		m.put("org.apache.commons.lang", "commons-lang:commons-lang");
		m.put("com.sun.activation.javax.activation", "com.sun.activation:javax.activation");
		m.put("bcprov", "org.bouncycastle:bcprov-jdk15on");
		MAPPINGS = Collections.unmodifiableMap(m);
	}

	// major, minor, micro and a qualifier joined with a dot or a minus, as OSGiServiceImpl.toMelsavo writes them
	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[.-](.+))?");

	private BundleProvider() {
	}

	public static BundleProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @param version version in Melsavo's form, like "1.2.3-SNAPSHOT", "1.2" or "1.2.3.4"
	 * @return the OSGi version, defaultValue when the version cannot be parsed
	 */
	public static Version toVersion(String version, Version defaultValue) {
		if (version == null) return defaultValue;
		// Trimmed first, and the whole text must match, so "a.b" or "1.2a" returns the default.
		Matcher m = VERSION.matcher(version.trim());
		if (!m.matches()) return defaultValue;
		try {
			return new Version(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
					m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), m.group(4));
		}
		catch (IllegalArgumentException iae) {
			return defaultValue;
		}
	}

	/**
	 * @return bundle symbolic name to Maven groupId:artifactId
	 */
	public static Map<String, String> getMappings() {
		return MAPPINGS;
	}

	public String latestVersion(String name) {
		return latestVersion(name, null);
	}

	/**
	 * @param range the versions allowed, all when null
	 * @return the highest version the repository lists for the bundle, null when the name has no mapping, no repository
	 *         is set or none fits
	 */
	public String latestVersion(String name, VersionRange range) {
		String mapping = MAPPINGS.get(name);
		String repository = repository();
		// Either one missing ends the lookup with null before any network access.
		if (mapping == null || repository == null) return null;
		String[] ga = mapping.split(":");
		String latest = null;
		Version latestVersion = null;
		// Dots in the groupId become path segments, so net.java.dev.jna:jna reads
		// <repository>/net/java/dev/jna/jna/maven-metadata.xml.
		try (InputStream is = new URL(repository + "/" + ga[0].replace('.', '/') + "/" + ga[1] + "/maven-metadata.xml").openStream()) {
			NodeList versions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("version");
			for (int i = 0; i < versions.getLength(); i++) {
				Element e = (Element) versions.item(i);
				// only the list of versions, not the version of the metadata itself
				if (!"versions".equals(e.getParentNode().getNodeName())) continue;
				String str = e.getTextContent().trim();
				Version v = toVersion(str, null);
				// Unparseable entries and those outside the range are skipped rather than failing
				// the whole lookup.
				if (v == null || (range != null && !range.includes(v))) continue;
				// Compared as OSGi versions, not as text, so 5.10.0 beats 5.2.0; the listed text
				// is what gets returned.
				if (latestVersion == null || v.compareTo(latestVersion) > 0) {
					latest = str;
					latestVersion = v;
				}
			}
		}
		catch (Exception e) {
			// a repository that cannot be read has no version to offer
			return null;
		}
		// Still null when the list was empty or nothing fit the range.
		return latest;
	}

	/**
	 * @return the address of the bundle's jar in the repository
	 * @throws BundleException when no download is known for the name
	 * @throws IOException when no repository is set
	 */
	public URL getBundleAsURL(String name, String version) throws IOException, BundleException {
		String mapping = MAPPINGS.get(name);
		// The name is checked before the repository, so an unknown name reports this even when no
		// repository is set.
		if (mapping == null) throw new BundleException("no download is known for the bundle [" + name + "]");
		String repository = repository();
		if (repository == null) throw new IOException("no bundle repository is set (system property melsavo.bundle.repository or environment variable MELSAVO_BUNDLE_REPOSITORY)");
		String[] ga = mapping.split(":");
		// The version text is used as given: jna at 5.10.0 becomes
		// <repository>/net/java/dev/jna/jna/5.10.0/jna-5.10.0.jar.
		return new URL(repository + "/" + ga[0].replace('.', '/') + "/" + ga[1] + "/" + version + "/" + ga[1] + "-" + version + ".jar");
	}

	/** the repository's base URL without a trailing slash, null when none is set */
	private static String repository() {
		String repository = System.getProperty("melsavo.bundle.repository");
		if (Util.isEmpty(repository, true)) repository = System.getenv("MELSAVO_BUNDLE_REPOSITORY");
		if (Util.isEmpty(repository, true)) return null;
		repository = repository.trim();
		// Dropping one trailing slash keeps the joined paths free of a double slash, for example
		// with a file: URI base.
		return repository.endsWith("/") ? repository.substring(0, repository.length() - 1) : repository;
	}
}
