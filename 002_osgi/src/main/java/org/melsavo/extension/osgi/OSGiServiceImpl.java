package org.melsavo.extension.osgi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melsavo.loader.engine.CFMLEngineFactory;
import melsavo.runtime.osgi.OSGiService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleReference;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class OSGiServiceImpl implements OSGiService {

	private Framework framework;
	private File root;
	private File bundleDirectory;

	public OSGiServiceImpl() {
	}

	public OSGiServiceImpl(File root) {
		this.root = root;
	}

	/**
	 * Launches the framework on first use and caches it; the method is synchronized so concurrent
	 * callers never launch two frameworks. When no root was given, the engine's resource root is
	 * used and kept.
	 */
	private synchronized Framework framework() throws IOException {
		if (framework != null) return framework;
		try {
			if (root == null) root = CFMLEngineFactory.getInstance().getCFMLEngineFactory().getResourceRoot();
			bundleDirectory = new File(root, "bundles");
			if (!bundleDirectory.isDirectory()) bundleDirectory.mkdirs();
			// Only the first FrameworkFactory found is used. If there is none, next() throws, and
			// the catch below wraps that in an IOException.
			FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class, getClass().getClassLoader()).iterator().next();
			// Order matters: packaged defaults come first, the framework's own defaults only fill
			// gaps, and the cache root and boot delegation are forced afterwards.
			Map<String, String> config = readDefaults();
			addFelixDefaults(config, factory.getClass());
			config.put("felix.cache.rootdir", root.getAbsolutePath());
			String delegation = config.get(Constants.FRAMEWORK_BOOTDELEGATION);
			// melsavo.* is always delegated to the parent loader and put in front of any configured
			// list, e.g. "com.foo.*" becomes "melsavo.*,com.foo.*".
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, delegation == null || delegation.trim().isEmpty() ? "melsavo.*" : "melsavo.*," + delegation);
			// a property set on the JVM or in the environment overrides the default
			for (String key : new ArrayList<>(config.keySet())) {
				// Only keys already in the config can be overridden. The environment name is the
				// key upper-cased with dots as underscores, e.g. felix.cache.rootdir is read from
				// FELIX_CACHE_ROOTDIR. Boot delegation is never overridden, so melsavo.* stays in
				// it.
				String over = System.getProperty(key);
				if (over == null) over = System.getenv(key.replace('.', '_').toUpperCase());
				if (over != null && !over.trim().isEmpty() && !Constants.FRAMEWORK_BOOTDELEGATION.equals(key)) config.put(key, over.trim());
			}
			// when the launch fails with an existing cache, delete the cache and launch once more
			File cache = new File(root, "felix-cache");
			// Checked before the first launch, since that launch may create the cache. A failure
			// with no earlier cache is rethrown instead of retried.
			boolean cacheExisted = cache.exists();
			Framework f;
			try {
				f = startFramework(factory, config);
			}
			catch (Exception e) {
				if (!cacheExisted) throw e;
				deleteRecursive(cache);
				f = startFramework(factory, config);
			}
			// Assigned only after a successful start, so a failed launch leaves the field null and
			// the next call tries again.
			return framework = f;
		}
		catch (IOException ioe) {
			// An IOException passes through unchanged; any other failure is wrapped below.
			throw ioe;
		}
		catch (Exception e) {
			throw new IOException("failed to start the OSGi framework: " + e.getMessage(), e);
		}
	}

	private static Framework startFramework(FrameworkFactory factory, Map<String, String> config) throws BundleException, InterruptedException {
		Framework f = factory.newFramework(config);
		f.init();
		try {
			f.start();
		}
		catch (Exception e) {
			// stop the initialised framework, so its threads and cache lock are released before
			// the next launch
			f.stop();
			f.waitForStop(0);
			throw e;
		}
		return f;
	}

	/** removal is best effort */
	private static void deleteRecursive(File file) {
		// listFiles gives null for a plain file or an unreadable directory; the file itself is
		// still deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child: children)
				deleteRecursive(child);
		}
		file.delete();
	}

	/** the org.* and felix.* keys of resources/default.properties, without surrounding quotes */
	private static Map<String, String> readDefaults() throws IOException {
		// A missing resource gives an empty map, not an error.
		Properties props = new Properties();
		URL url = ownResource(OSGiServiceImpl.class, "resources/default.properties");
		if (url != null) {
			try (InputStream is = url.openStream()) {
				props.load(is);
			}
		}
		Map<String, String> config = new HashMap<>();
		for (String key: props.stringPropertyNames()) {
			// Keys outside org.* and felix.* in the file are ignored.
			if (!key.startsWith("org.") && !key.startsWith("felix.")) continue;
			config.put(key, removeQuotes(props.getProperty(key)));
		}
		return config;
	}

	/** the properties that belong to the framework itself, only used when the configured ones do not define it */
	static void addFelixDefaults(Map<String, String> config, Class<?> felixClass) throws IOException {
		// only take the properties from the jar that holds the framework class
		URL url = ownResource(felixClass, "default.properties");
		// Nothing is added when the framework class has no class loader or the jar has no such
		// file.
		if (url == null) return;
		Properties props = new Properties();
		try (InputStream is = url.openStream()) {
			props.load(is);
		}
		// only used when the file defines the system packages or capabilities
		if (props.getProperty("org.osgi.framework.system.packages") == null && props.getProperty("org.osgi.framework.system.capabilities") == null) return;
		// Configured values always win; the framework's file only fills keys that are not set yet.
		for (String key: props.stringPropertyNames()) {
			if (!config.containsKey(key)) config.put(key, props.getProperty(key));
		}
		if (!config.containsKey("felix.systempackages.substitution")) config.put("felix.systempackages.substitution", "true");
	}

	/**
	 * the resource from the location the class was loaded from, otherwise the first one the class loader finds
	 */
	static URL ownResource(Class<?> clazz, String path) throws IOException {
		// A class from the bootstrap loader has no loader to ask and gives null.
		ClassLoader cl = clazz.getClassLoader();
		if (cl == null) return null;
		String location = null;
		try {
			CodeSource cs = clazz.getProtectionDomain().getCodeSource();
			if (cs != null && cs.getLocation() != null) location = cs.getLocation().toExternalForm();
		}
		catch (SecurityException se) {
		}
		URL first = null;
		Enumeration<URL> urls = cl.getResources(path);
		while (urls.hasMoreElements()) {
			URL u = urls.nextElement();
			if (first == null) first = u;
			// The class may come from a jar, matched as "jar:<location>!/...", or from a
			// directory, matched by plain prefix. A SecurityException above leaves location null,
			// and then the first resource found is returned.
			if (location != null && u.toExternalForm().startsWith("jar:" + location + "!/")) return u;
			if (location != null && u.toExternalForm().startsWith(location)) return u;
		}
		return first;
	}

	private static String removeQuotes(String str) {
		str = str.trim();
		// The length check keeps a lone quote character as it is. Example: "\"1.0\"" becomes 1.0.
		if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) str = str.substring(1, str.length() - 1);
		return str;
	}

	private BundleContext context() throws IOException {
		return framework().getBundleContext();
	}

	/** the running framework, never launch one */
	private synchronized BundleContext runningContext() {
		// Returns null before the first launch, so callers using this never trigger one.
		return framework == null ? null : framework.getBundleContext();
	}

	@Override
	public Object getBundleContext() {
		return runningContext();
	}

	// OSGi version to the form used by Melsavo, the qualifier is joined with a dot when it starts with a digit, otherwise with a minus
	static String toMelsavo(Version v) {
		String base = v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
		String q = v.getQualifier();
		if (q.isEmpty()) return base;
		char c = q.charAt(0);
		return base + (c >= '0' && c <= '9' ? "." : "-") + q;
	}

	/** the lower bound of a range that includes it, otherwise null */
	static String unmappedVersion(VersionRange range) {
		// Example: [1.0.0,2.0.0) gives 1.0.0, while (1.0.0,2.0.0) and a null range give null.
		if (range == null || range.getLeftType() != '[') return null;
		return toMelsavo(range.getLeft());
	}

	/** does the bundle match, the version is optional and may be given in Melsavo's or in OSGi's form */
	private static boolean matches(String symbolicName, Version bundleVersion, String name, String version) {
		// name must not be null. A bundle without a symbolic name never matches. A version that
		// neither form equals and BundleProvider cannot parse counts as no match.
		if (!name.equals(symbolicName)) return false;
		if (version == null || version.trim().isEmpty()) return true;
		String v = version.trim();
		if (v.equalsIgnoreCase(toMelsavo(bundleVersion)) || v.equalsIgnoreCase(bundleVersion.toString())) return true;
		Version parsed = BundleProvider.toVersion(v, null);
		return parsed != null && parsed.equals(bundleVersion);
	}

	/** does the bundle match, the range is optional, a missing range allows every version */
	private static boolean matches(String symbolicName, Version bundleVersion, String name, VersionRange range) {
		if (!name.equals(symbolicName)) return false;
		return range == null || range.includes(bundleVersion);
	}

	/** the not uninstalled bundle with the highest version that matches */
	private static Bundle find(BundleContext ctx, String name, String version) {
		if (ctx == null) return null;
		Bundle best = null;
		for (Bundle b: ctx.getBundles()) {
			if (b.getState() == Bundle.UNINSTALLED) continue;
			// On equal versions the bundle listed first is kept.
			if (matches(b.getSymbolicName(), b.getVersion(), name, version) && (best == null || b.getVersion().compareTo(best.getVersion()) > 0)) best = b;
		}
		return best;
	}

	/** the not uninstalled bundle with the highest version that matches the range */
	private static Bundle find(BundleContext ctx, String name, VersionRange range) {
		if (ctx == null) return null;
		Bundle best = null;
		for (Bundle b: ctx.getBundles()) {
			if (b.getState() == Bundle.UNINSTALLED) continue;
			if (matches(b.getSymbolicName(), b.getVersion(), name, range) && (best == null || b.getVersion().compareTo(best.getVersion()) > 0)) best = b;
		}
		return best;
	}

	private static void startIfNecessary(Bundle b) throws BundleException {
		if (b.getState() == Bundle.ACTIVE || b.getState() == Bundle.STARTING) return;
		// a fragment is not started
		BundleRevision rev = b.adapt(BundleRevision.class);
		// The framework refuses to start a fragment, so one is treated as done once installed.
		if (rev != null && (rev.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) return;
		b.start();
	}

	/** {symbolic name, version}, null when the file is not an OSGi bundle */
	private static Object[] read(File jar) {
		// Any directive after the name is dropped, e.g. "foo;singleton:=true" gives foo. A missing
		// Bundle-Version parses to 0.0.0. Any read or parse failure gives null.
		try (JarFile jf = new JarFile(jar)) {
			Manifest m = jf.getManifest();
			if (m == null) return null;
			String name = m.getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null) return null;
			int index = name.indexOf(';');
			if (index != -1) name = name.substring(0, index);
			String v = m.getMainAttributes().getValue("Bundle-Version");
			return new Object[] { name.trim(), Version.parseVersion(v) };
		}
		catch (Exception e) {
			return null;
		}
	}

	/** the jars a directory holds, a single file can be passed as well */
	static File[] jars(File location) {
		if (location == null) return null;
		// A single file that is not a .jar gives null. For a path that is not a directory,
		// listFiles also gives null.
		if (location.isFile()) return location.getName().endsWith(".jar") ? new File[] { location } : null;
		return location.listFiles((d, n) -> n.endsWith(".jar"));
	}

	/** the best jar in a directory that matches name and version */
	static File findJar(File dir, String name, String version) {
		File[] jars = jars(dir);
		if (jars == null) return null;
		File best = null;
		Version bestVersion = null;
		for (File jar: jars) {
			Object[] nv = read(jar);
			if (nv == null || !matches((String) nv[0], (Version) nv[1], name, version)) continue;
			Version v = (Version) nv[1];
			// Jars that are not bundles or do not match are skipped; the highest version wins and
			// ties keep the earlier jar.
			if (best == null || v.compareTo(bestVersion) > 0) {
				best = jar;
				bestVersion = v;
			}
		}
		return best;
	}

	/** a jar and the version it carries */
	private static final class JarVersion {

		final File jar;
		final Version version;

		JarVersion(File jar, Version version) {
			this.jar = jar;
			this.version = version;
		}
	}

	private static File findJar(File dir, String name, VersionRange range) {
		JarVersion best = findJarVersion(dir, name, range);
		return best == null ? null : best.jar;
	}

	/**
	 * Returns the version along with the jar so results from several directories can be compared.
	 */
	private static JarVersion findJarVersion(File dir, String name, VersionRange range) {
		File[] jars = jars(dir);
		if (jars == null) return null;
		File best = null;
		Version bestVersion = null;
		for (File jar: jars) {
			Object[] nv = read(jar);
			if (nv == null || !matches((String) nv[0], (Version) nv[1], name, range)) continue;
			Version v = (Version) nv[1];
			if (best == null || v.compareTo(bestVersion) > 0) {
				best = jar;
				bestVersion = v;
			}
		}
		return best == null ? null : new JarVersion(best, bestVersion);
	}

	private Bundle install(BundleContext ctx, File jar) throws IOException {
		try {
			return ctx.installBundle(jar.toURI().toString());
		}
		catch (BundleException be) {
			throw new IOException(be.getMessage(), be);
		}
	}

	/** bundles that are being set up from a Require-Bundle, so that a cyclic requirement does not recurse for ever */
	private static final ThreadLocal<Set<String>> REQUIRING = ThreadLocal.withInitial(HashSet::new);

	/** Require-Bundle entries that are needed, {symbolic name, version range}, optional requirements are left out */
	static List<Object[]> requiredBundles(File jar) {
		List<Object[]> result = new ArrayList<>();
		try (JarFile jf = new JarFile(jar)) {
			Manifest mf = jf.getManifest();
			String header = mf == null ? null : mf.getMainAttributes().getValue("Require-Bundle");
			if (header == null) return result;
			// Splits only on commas outside quotes: the lookahead requires an even number of
			// quotes to follow. Example: a;bundle-version="[1.0,2.0)",b gives two entries.
			for (String entry: header.split(",(?=[^\"]*(?:\"[^\"]*\"[^\"]*)*$)")) {
				String[] parts = entry.split(";(?=[^\"]*(?:\"[^\"]*\"[^\"]*)*$)");
				String name = parts[0].trim();
				if (name.isEmpty()) continue;
				VersionRange range = null;
				boolean optional = false;
				for (int i = 1; i < parts.length; i++) {
					String a = parts[i].trim();
					if (a.startsWith("resolution:=")) optional = "optional".equals(removeQuotes(a.substring(12)));
					else if (a.startsWith("bundle-version=")) {
						try {
							// 15 is the length of "bundle-version=". A range that cannot be parsed
							// stays null, which allows any version.
							range = VersionRange.valueOf(removeQuotes(a.substring(15)));
						}
						catch (IllegalArgumentException iae) {
						}
					}
				}
				if (optional) continue;
				// the framework itself is always present
				if (Constants.SYSTEM_BUNDLE_SYMBOLICNAME.equals(name)) continue;
				// A jar that cannot be read gives the entries collected so far, usually none.
				result.add(new Object[] { name, range });
			}
		}
		catch (IOException ioe) {
		}
		return result;
	}

	/** every bundle a jar requires is loaded as well, a failure is ignored */
	private void loadRequiredBundles(File jar, File[] dirs) {
		Set<String> active = REQUIRING.get();
		// The jar is already being set up further up this thread's stack, so it returns to end the
		// cycle.
		if (!active.add(jar.getAbsolutePath())) return;
		try {
			for (Object[] required: requiredBundles(jar)) {
				try {
					// Without a range, any installed version is accepted.
					if (required[1] == null) load((String) required[0], null, dirs, true);
					else load((String) required[0], (VersionRange) required[1], dirs);
				}
				catch (IOException | RuntimeException re) {
					// best effort, starting the host names what is still missing
				}
			}
		}
		finally {
			active.remove(jar.getAbsolutePath());
			if (active.isEmpty()) REQUIRING.remove();
		}
	}

	private Bundle load(String name, String version, File[] dirs, boolean versionOnlyMatters) throws IOException {
		BundleContext ctx = context();
		// Search order: an installed bundle with this version, then any installed one when
		// versionOnlyMatters, then this version in the bundle directory, then the first additional
		// directory that has it, then any version in the bundle directory when versionOnlyMatters,
		// and last a download.
		Bundle b = find(ctx, name, version);
		// when the version only matters for the download, any installed version is enough
		if (b == null && versionOnlyMatters) b = find(ctx, name, (String) null);
		if (b != null) return b;
		File jar = findJar(bundleDirectory, name, version);
		if (jar == null && dirs != null) {
			for (File dir: dirs) {
				jar = findJar(dir, name, version);
				if (jar != null) break;
			}
		}
		if (jar == null && versionOnlyMatters) jar = findJar(bundleDirectory, name, (String) null);
		if (jar == null) jar = download(name, version);
		// Requirements are installed before the jar itself so they are present when it resolves.
		loadRequiredBundles(jar, dirs);
		return install(ctx, jar);
	}

	/**
	 * loads a bundle that must match a version range, an installed bundle is taken first, otherwise the best jar of the bundle directory and the additional directories,
	 * when none exists the bundle is downloaded
	 */
	private Bundle load(String name, VersionRange range, File[] dirs) throws IOException {
		BundleContext ctx = context();
		Bundle b = find(ctx, name, range);
		if (b != null) return b;
		// Unlike the exact-version load, every directory is searched and the highest version wins;
		// on a tie the bundle directory is preferred.
		JarVersion best = findJarVersion(bundleDirectory, name, range);
		if (dirs != null) {
			for (File dir: dirs) {
				JarVersion candidate = findJarVersion(dir, name, range);
				if (candidate != null && (best == null || candidate.version.compareTo(best.version) > 0)) best = candidate;
			}
		}
		File jar = best == null ? null : best.jar;
		if (jar == null) {
			// no jar on disk, ask the provider for the latest version in the range
			// when it has none, take the version a closed range starts at
			String version = BundleProvider.getInstance().latestVersion(name, range);
			if (version == null) version = unmappedVersion(range);
			jar = download(name, version);
		}
		loadRequiredBundles(jar, dirs);
		return install(ctx, jar);
	}

	/** downloads a bundle from the provider into the bundle directory, without a version the latest one is taken */
	private File download(String name, String version) throws IOException {
		// A null result from the provider ends in the IOException below.
		BundleProvider provider = BundleProvider.getInstance();
		if (version == null || version.trim().isEmpty()) version = provider.latestVersion(name);
		if (version == null) throw new IOException("the bundle [" + name + "] is not available and there is no version to download");
		URL url;
		try {
			url = provider.getBundleAsURL(name, version);
		}
		catch (IOException | BundleException | RuntimeException e) {
			throw new IOException("no download for the bundle [" + name + ":" + version + "]: " + e.getMessage(), e);
		}
		// written to a temporary file until it is known to be a bundle
		File tmp = File.createTempFile(safe(name) + "-", ".jar.tmp", bundleDirectory);
		// File.createTempFile rejects prefixes shorter than three characters, which is why safe
		// pads the name.
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) os.write(buf, 0, len);
			}
			// the download must be an OSGi bundle
			Object[] nv = read(tmp);
			// The file name comes from the downloaded manifest, not from the requested name or
			// version.
			if (nv == null) throw new IOException("the file downloaded from [" + url + "] is not an OSGi bundle");
			File target = new File(bundleDirectory, nv[0] + "-" + toMelsavo((Version) nv[1]) + ".jar");
			// An existing target is reused and the temp file is removed in finally. A failed
			// rename still counts as success if another caller created the target in the meantime.
			if (!target.isFile() && !tmp.renameTo(target) && !target.isFile()) throw new IOException("failed to move the downloaded bundle to [" + target + "]");
			return target;
		}
		finally {
			if (tmp.isFile()) tmp.delete();
		}
	}

	private static String safe(String name) {
		String str = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// Example: "x" becomes "x___", and "a/b" becomes "a_b".
		return str.length() < 3 ? str + "___" : str;
	}

	/**
	 * loads and starts a bundle, when the start fails on a missing package or bundle, that is loaded and the start is tried again
	 */
	private Bundle loadAndStart(String name, String version, File[] dirs, boolean allowVersionFallback) throws IOException {
		// Retries the start as long as each failure names something new to load. Because tried
		// remembers every requirement, the loop ends once a failure names nothing new, and that
		// failure is thrown along with the collected problems.
		Bundle b = load(name, version, dirs, allowVersionFallback);
		Set<String> tried = new HashSet<>();
		List<String> problems = new ArrayList<>();
		for (;;) {
			try {
				startIfNecessary(b);
				return b;
			}
			catch (BundleException be) {
				if (!loadMissing(be.getMessage(), dirs, tried, problems)) {
					String msg = be.getMessage();
					if (!problems.isEmpty()) msg += " (failed to load what is missing: " + String.join("; ", problems) + ")";
					throw new IOException(msg, be);
				}
			}
		}
	}

	// osgi.wiring.bundle=foo)(bundle-version>=1.2.3) and osgi.wiring.package=org.foo)(!(version>=1.0.0))
	private static final Pattern MISSING = Pattern.compile("osgi\\.wiring\\.(bundle|package)=([^)]+)\\)((?:\\((?:!\\()?(?:bundle-)?version[<>]?=[^)]+\\)\\)?)*)");

	/**
	 * Group 1 marks a negation, group 2 is the operator and group 3 is the version.
	 */
	private static final Pattern CONSTRAINT = Pattern.compile("\\((!\\()?(?:bundle-)?version([<>]?=)([^)]+)\\)");

	/** "(version>=1.0.0)(!(version>=2.0.0))" to [1.0.0, 2.0.0), null when there is no constraint */
	static VersionRange toRange(String constraints) {
		// An unnegated "=" gives [v,v]. A negated "=" and unparseable versions are ignored; if
		// nothing is left, the result is null. A missing floor becomes 0.0.0 and a missing ceiling
		// is unbounded, e.g. "(version>=1.2.3)" gives [1.2.3,∞).
		if (constraints == null || constraints.isEmpty()) return null;
		Version floor = null;
		Version ceiling = null;
		boolean floorClosed = true;
		boolean ceilingClosed = false;
		Matcher m = CONSTRAINT.matcher(constraints);
		boolean any = false;
		while (m.find()) {
			boolean not = m.group(1) != null;
			String op = m.group(2);
			Version v;
			try {
				v = Version.parseVersion(m.group(3).trim());
			}
			catch (IllegalArgumentException iae) {
				continue;
			}
			any = true;
			if ("=".equals(op) && !not) {
				ceiling = v;
				floor = v;
				ceilingClosed = true;
				floorClosed = true;
			}
			else if (">=".equals(op)) {
				if (not) {
					ceiling = v;
					ceilingClosed = false;
				}
				else {
					floor = v;
					floorClosed = true;
				}
			}
			else if ("<=".equals(op)) {
				if (not) {
					floor = v;
					floorClosed = false;
				}
				else {
					ceiling = v;
					ceilingClosed = true;
				}
			}
		}
		if (!any) return null;
		if (floor == null) floor = Version.emptyVersion;
		return new VersionRange(floorClosed ? '[' : '(', floor, ceiling, ceilingClosed ? ']' : ')');
	}

	/** packages and the bundles known to export them */
	private static final Map<String, String> PACKAGE_BUNDLE = new HashMap<>();
	static {
		// Used only when no jar in the bundle directory exports the package. Lookup is by exact
		// package name with no prefix matching, so "org.bouncycastle" matches only that package
		// itself.
		PACKAGE_BUNDLE.put("org.bouncycastle.cms", "bouncycastle.mail");
		PACKAGE_BUNDLE.put("org.bouncycastle.mail", "bouncycastle.mail");
		PACKAGE_BUNDLE.put("org.bouncycastle.sasn1", "bouncycastle.mail");
		PACKAGE_BUNDLE.put("org.bouncycastle.tsp", "bouncycastle.tsp");
		PACKAGE_BUNDLE.put("com.fasterxml.jackson.annotation", "com.fasterxml.jackson.core.jackson-annotations");
		PACKAGE_BUNDLE.put("com.fasterxml.jackson.core", "com.fasterxml.jackson.core.jackson-core");
		PACKAGE_BUNDLE.put("com.fasterxml.jackson.databind", "com.fasterxml.jackson.core.jackson-databind");
		PACKAGE_BUNDLE.put("com.google.common.util.concurrent.internal", "com.google.guava.failureaccess");
		PACKAGE_BUNDLE.put("org.apache.lucene.analysis", "apache.lucene");
		PACKAGE_BUNDLE.put("com.sun.jna", "com.sun.jna");
		PACKAGE_BUNDLE.put("org.apache.commons.lang", "org.apache.commons.lang");
		PACKAGE_BUNDLE.put("jcifs.smb", "org.melsavo.jcifs");
		PACKAGE_BUNDLE.put("org.apache.commons.logging", "org.melsavo.commons.logging");
		PACKAGE_BUNDLE.put("javax.activation", "com.sun.activation.javax.activation");
		String[] bcprov = { "asn1", "crypto", "i18n", "jce", "math", "mozilla", "ocsp", "openssl", "voms", "x509" };
		for (String p: bcprov)
			PACKAGE_BUNDLE.put("org.bouncycastle." + p, "bouncycastle.prov");
		PACKAGE_BUNDLE.put("org.bouncycastle", "bcprov");
	}

	/**
	 * loads whatever the failure names that can be loaded, returns if something was done
	 */
	private boolean loadMissing(String message, File[] dirs, Set<String> tried, List<String> problems) {
		// The tried key includes the range, so the same name with a different range is still tried
		// once.
		boolean loaded = false;
		Matcher m = MISSING.matcher(message);
		while (m.find()) {
			boolean isBundle = "bundle".equals(m.group(1));
			String name = m.group(2).trim();
			VersionRange range = toRange(m.group(3));
			if (!tried.add((isBundle ? "b:" : "p:") + name + ":" + range)) continue;
			try {
				if (isBundle) {
					load(name, range, dirs);
					loaded = true;
					continue;
				}
				// For a package, a jar in the bundle directory that exports it comes first. It is
				// only installed here, not started, and additional directories are not searched.
				File jar = findExporting(bundleDirectory, name, range);
				if (jar != null) {
					context().installBundle(jar.toURI().toString());
					loaded = true;
					continue;
				}
				String bundle = PACKAGE_BUNDLE.get(name);
				// a package name the provider has a mapping for is taken as the bundle name
				if (bundle == null && BundleProvider.getMappings().containsKey(name)) bundle = name;
				// After that comes the static table, then a provider mapping for the name.
				if (bundle != null) {
					load(bundle, range, dirs);
					loaded = true;
					continue;
				}
				problems.add("no bundle known that exports the package [" + name + "]" + (range == null ? "" : " " + range));
			}
			catch (IOException | BundleException | RuntimeException re) {
				problems.add((isBundle ? "bundle [" : "package [") + name + "]" + (range == null ? "" : " " + range) + ": " + re.getMessage());
			}
		}
		return loaded;
	}

	private static File findExporting(File dir, String pkg, VersionRange range) {
		File[] jars = jars(dir);
		if (jars == null) return null;
		for (File jar: jars) {
			try (JarFile jf = new JarFile(jar)) {
				Manifest mf = jf.getManifest();
				String exports = mf == null ? null : mf.getMainAttributes().getValue("Export-Package");
				if (exports == null) continue;
				for (String part: exports.split(",(?=[^\"]*(?:\"[^\"]*\"[^\"]*)*$)")) {
					String[] attrs = part.split(";(?=[^\"]*(?:\"[^\"]*\"[^\"]*)*$)");
					if (!pkg.equals(attrs[0].trim())) continue;
					// With no range, any export of the package is enough. An export without a
					// version attribute counts as 0.0.0.
					if (range == null) return jar;
					Version v = Version.emptyVersion;
					for (int i = 1; i < attrs.length; i++) {
						String a = attrs[i].trim();
						if (a.startsWith("version=")) {
							try {
								v = Version.parseVersion(removeQuotes(a.substring(8)));
							}
							catch (IllegalArgumentException iae) {
							}
						}
					}
					if (range.includes(v)) return jar;
				}
			}
			catch (IOException ioe) {
			}
		}
		return null;
	}

	@Override
	public Class<?> loadClass(String name, String version, String className) throws IOException, ClassNotFoundException {
		return loadClass(name, version, className, null, false);
	}

	@Override
	public Class<?> loadClass(String name, String version, String className, File[] additionalBundleDirectories, boolean versionOnlyMattersForDownload)
			throws IOException, ClassNotFoundException {
		return loadAndStart(name, version, additionalBundleDirectories, versionOnlyMattersForDownload).loadClass(className);
	}

	@Override
	public Class<?> findClass(String className) {
		return findClass(className, (String[]) null);
	}

	/**
	 * Never launches the framework and returns null before it runs. The first bundle in framework
	 * order that loads the class wins. Without names, every bundle is tried.
	 */
	@Override
	public Class<?> findClass(String className, String... bundleNames) {
		BundleContext ctx = runningContext();
		if (ctx == null) return null;
		List<String> names = bundleNames == null || bundleNames.length == 0 ? null : Arrays.asList(bundleNames);
		for (Bundle b: ctx.getBundles()) {
			// the system bundle and bundles that are uninstalled or not resolved are skipped
			if (b.getBundleId() == Constants.SYSTEM_BUNDLE_ID || b.getState() == Bundle.UNINSTALLED || b.getState() == Bundle.INSTALLED) continue;
			// The comparison is exact on symbolic name.
			if (names != null && !names.contains(b.getSymbolicName())) continue;
			try {
				return b.loadClass(className);
			}
			catch (ClassNotFoundException | IllegalStateException e) {
				// this bundle does not carry it, try the next one
			}
		}
		return null;
	}

	@Override
	public URL getResource(String name, String version, String path) {
		try {
			// Unlike findClass, this launches the framework if needed. Any IOException, including
			// a failed load or start, gives null.
			return loadAndStart(name, version, null, false).getResource(path);
		}
		catch (IOException ioe) {
			return null;
		}
	}

	@Override
	public InputStream getResourceAsStream(String name, String version, String path) throws IOException {
		URL url = getResource(name, version, path);
		return url == null ? null : url.openStream();
	}

	@Override
	public ClassLoader getClassLoader(String name, String version) throws IOException {
		return getClassLoader(name, version, null);
	}

	@Override
	public ClassLoader getClassLoader(String name, String version, File[] additionalBundleDirectories) throws IOException {
		Bundle b = loadAndStart(name, version, additionalBundleDirectories, false);
		BundleWiring wiring = b.adapt(BundleWiring.class);
		// a bundle that is not wired yet is resolved once
		if (wiring == null) {
			FrameworkWiring fw = framework().adapt(FrameworkWiring.class);
			fw.resolveBundles(Arrays.asList(b));
			wiring = b.adapt(BundleWiring.class);
		}
		if (wiring == null) throw new IOException("the bundle [" + name + ":" + version + "] is not resolved");
		return wiring.getClassLoader();
	}

	/**
	 * Returns false for a file that is not a bundle. The jar is copied into the bundle directory
	 * as name-version.jar, and an existing file of that name is kept as it is.
	 */
	@Override
	public boolean install(File jar, boolean start) throws IOException {
		Object[] nv = read(jar);
		if (nv == null) return false;
		String name = (String) nv[0];
		Version version = (Version) nv[1];
		BundleContext ctx = context();
		try {
			// Only an exact version counts as already installed.
			Bundle b = find(ctx, name, version.toString());
			if (b == null) {
				File target = new File(bundleDirectory, name + "-" + toMelsavo(version) + ".jar");
				if (!target.isFile()) {
					try (InputStream is = new FileInputStream(jar); OutputStream os = new FileOutputStream(target)) {
						byte[] buf = new byte[8192];
						int len;
						while ((len = is.read(buf)) != -1)
							os.write(buf, 0, len);
					}
				}
				b = ctx.installBundle(target.toURI().toString());
			}
			if (start) startIfNecessary(b);
			return true;
		}
		catch (BundleException be) {
			throw new IOException(be.getMessage(), be);
		}
	}

	@Override
	public void uninstall(File jar) throws IOException {
		Object[] nv = read(jar);
		if (nv == null) return;
		String name = (String) nv[0];
		Version version = (Version) nv[1];
		// the framework is not launched just to remove a bundle
		BundleContext ctx = runningContext();
		// find accepts a null context, so without a running framework only the cached jar is
		// removed.
		Bundle b = find(ctx, name, version.toString());
		try {
			if (b != null) {
				if (b.getState() == Bundle.ACTIVE) b.stop();
				b.uninstall();
			}
		}
		catch (BundleException be) {
			throw new IOException(be.getMessage(), be);
		}
		// the cached copy is removed as well
		File dir = bundleDirectory == null ? new File(root == null ? CFMLEngineFactory.getInstance().getCFMLEngineFactory().getResourceRoot() : root, "bundles")
				: bundleDirectory;
		// The bundle directory is worked out without launching the framework.
		File local = findJar(dir, name, version.toString());
		if (local != null) local.delete();
	}

	@Override
	public String getId(Class<?> clazz) {
		if (clazz == null) return null;
		ClassLoader cl = clazz.getClassLoader();
		return cl == null ? null : getId(cl);
	}

	@Override
	public String getId(ClassLoader classLoader) {
		if (!(classLoader instanceof BundleReference)) return null;
		return toId(((BundleReference) classLoader).getBundle());
	}

	@Override
	public String getId(File jar) {
		Object[] nv = read(jar);
		return nv == null ? null : nv[0] + ":" + toMelsavo((Version) nv[1]);
	}

	/** null for the system bundle, an uninstalled bundle and the Melsavo core */
	private static String toId(Bundle b) {
		// The id has the form name:version in Melsavo form, e.g. foo:1.2.3-SNAPSHOT.
		if (b == null || b.getBundleId() == Constants.SYSTEM_BUNDLE_ID || b.getState() == Bundle.UNINSTALLED || "melsavo.core".equals(b.getSymbolicName())) return null;
		return b.getSymbolicName() + ":" + toMelsavo(b.getVersion());
	}

	@Override
	public Map<String, Object> getInfo(Class<?> clazz) {
		if (clazz == null) return null;
		ClassLoader cl = clazz.getClassLoader();
		if (!(cl instanceof BundleReference)) return null;
		Bundle b = ((BundleReference) cl).getBundle();
		// Classes of the system bundle, the Melsavo core or an uninstalled bundle give null.
		if (toId(b) == null) return null;
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("name", b.getSymbolicName());
		info.put("version", toMelsavo(b.getVersion()));
		info.put("id", b.getBundleId());
		info.put("state", toState(b.getState()));
		try {
			info.put("location", b.getLocation());
		}
		catch (IllegalStateException ise) {
			info.put("location", null);
		}
		BundleRevision revision = b.adapt(BundleRevision.class);
		info.put("fragment", revision != null && (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0);
		Map<String, Object> headers = new LinkedHashMap<>();
		try {
			@SuppressWarnings("unchecked")
			Dictionary<String, String> dict = b.getHeaders();
			Enumeration<String> keys = dict.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				headers.put(key, dict.get(key));
			}
		}
		catch (IllegalStateException ise) {
			// an uninstalled bundle refuses to hand out its headers
		}
		info.put("headers", headers);
		return info;
	}

	/** the OSGi states to words */
	private static String toState(int state) {
		switch (state) {
		case Bundle.UNINSTALLED:
			return "uninstalled";
		case Bundle.INSTALLED:
			return "installed";
		case Bundle.RESOLVED:
			return "resolved";
		case Bundle.STARTING:
			return "starting";
		case Bundle.STOPPING:
			return "stopping";
		case Bundle.ACTIVE:
			return "active";
		default:
			return "unknown";
		}
	}

	/** stops the framework when one is running */
	@Override
	public synchronized void shutdown() {
		// A failing stop is ignored. The field is cleared either way, so the next use launches a
		// new framework, once the stop has released the cache.
		if (framework != null) {
			try {
				framework.stop();
				framework.waitForStop(0);
			}
			catch (BundleException | InterruptedException be) {
			}
			framework = null;
		}
	}
}
