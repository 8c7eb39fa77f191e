/*
 * Contract for loading classes, class loaders and resources out of OSGi bundles, and for
 * installing, uninstalling and describing those bundles. Bundles are picked by symbolic name and
 * version, or by the jar, class or class loader they came from. Ids are written as name:version.
 * Callers need no start step: the framework comes up on first use, and after shutdown the next
 * call brings it up again.
 */
package melsavo.runtime.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * the OSGi framework the bundles are loaded in, launched on first use
 */
public interface OSGiService {

	/**
	 * @return the context of the running framework, null when none runs
	 */
	public Object getBundleContext();

	public Class<?> loadClass(String name, String version, String className) throws IOException, ClassNotFoundException;

	/**
	 * @param name symbolic name of the bundle
	 * @param version version of the bundle, in Melsavo's or in OSGi's form
	 * @param className class to load from the bundle
	 * @param additionalBundleDirectories directories searched for the bundle after the bundle directory
	 * @param versionOnlyMattersForDownload whether any version already there is good enough
	 */
	public Class<?> loadClass(String name, String version, String className, File[] additionalBundleDirectories, boolean versionOnlyMattersForDownload)
			throws IOException, ClassNotFoundException;

	/**
	 * @return the class from the first running bundle that has it, null when none has
	 */
	public Class<?> findClass(String className);

	/**
	 * @param bundleNames symbolic names of the bundles to search, all bundles when none is given
	 */
	public Class<?> findClass(String className, String... bundleNames);

	public URL getResource(String name, String version, String path);

	public InputStream getResourceAsStream(String name, String version, String path) throws IOException;

	public ClassLoader getClassLoader(String name, String version) throws IOException;

	public ClassLoader getClassLoader(String name, String version, File[] additionalBundleDirectories) throws IOException;

	/**
	 * @return false when the jar is no bundle
	 */
	public boolean install(File jar, boolean start) throws IOException;

	public void uninstall(File jar) throws IOException;

	/**
	 * @return "name:version" of the bundle the class comes from, null for a class of no bundle
	 */
	public String getId(Class<?> clazz);

	/**
	 * Ids carry the version in Melsavo's form, so a jar with Bundle-Version 1.2.3.SNAPSHOT reads
	 * as foo:1.2.3-SNAPSHOT.
	 */
	public String getId(ClassLoader classLoader);

	public String getId(File jar);

	/**
	 * The map holds at least the keys name and state, with state in lower-case text such as
	 * active.
	 */
	public Map<String, Object> getInfo(Class<?> clazz);

	/**
	 * stops the framework, the next use launches it again
	 */
	public void shutdown();
}
