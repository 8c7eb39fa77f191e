/*
 * Exercises OSGiServiceImpl against real bundle jars that TestBundles compiles into a temporary
 * root. It covers install and uninstall, loading by name and version, and resolving what a bundle
 * imports or requires. It also covers download from a file-based Maven repository, launching again
 * after shutdown, and the default root. Each test builds its own service, and the after-each hook
 * shuts it down and clears both system properties, so no framework or setting leaks into the next
 * test.
 */
package org.melsavo.extension.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import melsavo.runtime.osgi.OSGiService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

class OSGiServiceImplTest {

	/**
	 * Fresh for each test; it is the service's root and holds bundles/ and the other jars the
	 * tests write.
	 */
	@TempDir
	File root;

	private OSGiService service;

	@AfterEach
	void shutdown() {
		if (service != null) service.shutdown();
		System.clearProperty("melsavo.bundle.repository");
		System.clearProperty("melsavo.resource.root");
	}

	/**
	 * The directory under the root where installed jars are copied and searched first.
	 */
	private File bundles() {
		return new File(root, "bundles");
	}

	@Test
	void installsLoadsFindsAndUninstalls() throws Exception {
		service = new OSGiServiceImpl(root);
		// The manifest puts a dot before the qualifier, yet the copy's file name and the ids use
		// Melsavo's dash form.
		File jar = TestBundles.jar(new File(root, "in/foo.jar"), "foo.Foo", "Bundle-SymbolicName", "foo", "Bundle-Version", "1.2.3.SNAPSHOT");
		assertTrue(service.install(jar, true));
		File copy = new File(bundles(), "foo-1.2.3-SNAPSHOT.jar");
		assertTrue(copy.isFile());

		Class<?> clazz = service.loadClass("foo", "1.2.3-SNAPSHOT", "foo.Foo");
		assertEquals("foo:1.2.3-SNAPSHOT", service.getId(clazz));
		// The jar's own manifest gives the same id as the loaded class.
		assertEquals("foo:1.2.3-SNAPSHOT", service.getId(jar));
		Map<String, Object> info = service.getInfo(clazz);
		assertEquals("foo", info.get("name"));
		assertEquals("active", info.get("state"));
		assertSame(clazz, service.findClass("foo.Foo"));
		assertSame(clazz, service.findClass("foo.Foo", "foo"));
		// Limiting the search to a bundle that is not installed yields null, not an exception.
		assertNull(service.findClass("foo.Foo", "bar"));

		// Uninstalling by the original jar also deletes the copy kept in the bundles directory.
		service.uninstall(jar);
		assertNull(service.findClass("foo.Foo"));
		assertFalse(copy.exists());
	}

	@Test
	void loadsResourcesAndClassLoaderFromAnAdditionalDirectory() throws Exception {
		service = new OSGiServiceImpl(root);
		File extra = new File(root, "extra");
		// The jar lies only in the extra directory; its manifest version 2.0 must match a request
		// for 2.0.0.
		TestBundles.jar(new File(extra, "res.jar"), "res.Res", "Bundle-SymbolicName", "res", "Bundle-Version", "2.0");
		ClassLoader cl = service.getClassLoader("res", "2.0.0", new File[] { extra });
		assertEquals("res:2.0.0", service.getId(cl.loadClass("res.Res")));
		// Without the extra directory the same loader comes back, so the bundle stays installed
		// and 2.0 and 2.0.0 name one version.
		assertSame(cl, service.getClassLoader("res", "2.0"));
		try (InputStream is = service.getResourceAsStream("res", "2.0.0", "hello.txt")) {
			// hello.txt holds the jar's file name, which shows which jar served it.
			assertEquals("res.jar", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertNotNull(service.getResource("res", "2.0.0", "hello.txt"));
	}

	@Test
	void loadsWhatTheStartNeeds() throws Exception {
		service = new OSGiServiceImpl(root);
		// Neither jar is installed first, so loading app must resolve lib's exported package from
		// the bundles directory on its own.
		TestBundles.jar(new File(bundles(), "lib.jar"), "lib.Lib", "Bundle-SymbolicName", "lib", "Bundle-Version", "1.0", "Export-Package", "lib;version=1.1");
		TestBundles.jar(new File(bundles(), "app.jar"), "app.App", "Bundle-SymbolicName", "app", "Bundle-Version", "1.0", "Import-Package",
				"lib;version=\"[1.0,2)\"");
		assertEquals("app:1.0.0", service.getId(service.loadClass("app", "1.0.0", "app.App")));
		// lib was never named, yet it is running after app loads.
		assertEquals("lib:1.0.0", service.getId(service.findClass("lib.Lib")));

		File extra = new File(root, "extra");
		TestBundles.jar(new File(bundles(), "dep2.jar"), "dep.Dep", "Bundle-SymbolicName", "dep", "Bundle-Version", "2.0");
		TestBundles.jar(new File(extra, "dep1.jar"), "dep.Dep", "Bundle-SymbolicName", "dep", "Bundle-Version", "1.5");
		TestBundles.jar(new File(bundles(), "host.jar"), "host.Host", "Bundle-SymbolicName", "host", "Bundle-Version", "1.0", "Require-Bundle",
				"dep;bundle-version=\"[1.0,2.0)\"");
		// host requires dep in [1.0,2.0), which excludes the 2.0 in bundles, so the 1.5 found only
		// in the extra directory must be chosen.
		service.loadClass("host", "1.0.0", "host.Host", new File[] { extra }, false);
		assertEquals("dep:1.5.0", service.getId(service.findClass("dep.Dep")));
	}

	@Test
	void downloadsTheLatestVersionFromTheRepository() throws Exception {
		File repo = new File(root, "repo");
		File dir = new File(repo, "net/java/dev/jna/jna");
		// Listed out of order, with 5.10.0 there to catch ordering by text.
		for (String v: new String[] { "5.1.0", "5.10.0", "5.2.0" })
			TestBundles.jar(new File(dir, v + "/jna-" + v + ".jar"), "jna.Native", "Bundle-SymbolicName", "com.sun.jna", "Bundle-Version", v);
		Files.writeString(new File(dir, "maven-metadata.xml").toPath(), "<metadata><groupId>net.java.dev.jna</groupId><artifactId>jna</artifactId>"
				+ "<versioning><versions><version>5.1.0</version><version>5.10.0</version><version>5.2.0</version></versions></versioning></metadata>");
		// A file: URI works as the repository base; toURI ends an existing directory with a slash,
		// which the provider strips.
		System.setProperty("melsavo.bundle.repository", repo.toURI().toString());

		// The range [5.0,5.5) excludes 5.10.0, which leaves 5.2.0 the highest.
		assertEquals("5.2.0", BundleProvider.getInstance().latestVersion("com.sun.jna", new VersionRange("[5.0,5.5)")));
		service = new OSGiServiceImpl(root);
		// With a null version and nothing installed, the highest listed version is fetched and
		// stored under the bundle's symbolic name.
		assertEquals("com.sun.jna:5.10.0", service.getId(service.loadClass("com.sun.jna", null, "jna.Native")));
		assertTrue(new File(bundles(), "com.sun.jna-5.10.0.jar").isFile());
	}

	@Test
	void failsOnWhatIsNowhereAndLaunchesAgain() throws Exception {
		service = new OSGiServiceImpl(root);
		IOException ioe = assertThrows(IOException.class, () -> service.loadClass("nowhere", "1.0.0", "x.X"));
		// The message must name the bundle that was not found.
		assertTrue(ioe.getMessage().contains("nowhere"), ioe.getMessage());
		// A jar without Bundle-SymbolicName is refused with false, not an exception.
		assertFalse(service.install(TestBundles.jar(new File(root, "plain.jar"), null), true));

		assertTrue(service.install(TestBundles.jar(new File(root, "in/foo.jar"), "foo.Foo", "Bundle-SymbolicName", "foo", "Bundle-Version", "1.0"), true));
		assertTrue(service.install(TestBundles.jar(new File(root, "in/bar.jar"), "bar.Bar", "Bundle-SymbolicName", "bar", "Bundle-Version", "1.0"), true));
		service.shutdown();
		// After shutdown no context exists until the next call.
		assertNull(service.getBundleContext());
		// the next use launches the framework on the same cache, which still holds the other started bundle
		assertEquals("foo:1.0.0", service.getId(service.loadClass("foo", "1.0.0", "foo.Foo")));
		// bar was never loaded again, so finding it shows the cached bundle came back active.
		assertEquals("bar:1.0.0", service.getId(service.findClass("bar.Bar")));
	}

	@Test
	void keepsTheBundlesInTheResourceRootWithoutARoot() throws Exception {
		// With no root argument, the directory comes from this property; both the bundles and the
		// framework cache land there.
		System.setProperty("melsavo.resource.root", root.getPath());
		service = new OSGiServiceImpl();
		// With start false, installing still copies the jar into the bundles directory.
		assertTrue(service.install(TestBundles.jar(new File(root, "in/foo.jar"), null, "Bundle-SymbolicName", "foo", "Bundle-Version", "1.0"), false));
		assertTrue(new File(bundles(), "foo-1.0.0.jar").isFile());
		assertTrue(new File(root, "felix-cache").isDirectory());
	}

	@Test
	void readsVersionsInMelsavosForm() {
		assertEquals(new Version(1, 2, 3, "SNAPSHOT"), BundleProvider.toVersion("1.2.3-SNAPSHOT", null));
		assertEquals(new Version(1, 2, 0), BundleProvider.toVersion("1.2", null));
		assertEquals(new Version(1, 2, 3, "4"), BundleProvider.toVersion("1.2.3.4", null));
		// Unparseable text returns the very default instance passed in.
		assertSame(Version.emptyVersion, BundleProvider.toVersion("a.b", Version.emptyVersion));
	}
}
