/*
 * Builds minimal bundle jars on disk for the OSGi tests. The manifest takes whatever headers are
 * given, and hello.txt holds the jar's own file name. The optional class is compiled on the fly
 * with the system Java compiler. The same file comes back, so a test can pass it straight to
 * install.
 */
package org.melsavo.extension.osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

/**
 * small bundle jars for the tests: an OSGi R4 manifest, one empty public class and the resource hello.txt
 */
final class TestBundles {

	/**
	 * @param className class to compile into the jar, like "foo.Foo", none when null
	 * @param headers manifest headers, as name and value one after the other
	 */
	static File jar(File file, String className, String... headers) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		// Headers go in name and value pairs, so their count must be even.
		for (int i = 0; i < headers.length; i += 2)
			mf.getMainAttributes().putValue(headers[i], headers[i + 1]);
		file.getParentFile().mkdirs();
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), mf)) {
			jos.putNextEntry(new JarEntry("hello.txt"));
			// Writing the file name lets a test tell which jar a resource came from.
			jos.write(file.getName().getBytes(StandardCharsets.UTF_8));
			if (className != null) {
				String path = className.replace('.', '/');
				File src = Files.createTempDirectory("src").toFile();
				File java = new File(src, path + ".java");
				java.getParentFile().mkdirs();
				// The class name must hold a package: "foo.Foo" gives package foo and class Foo.
				int dot = className.lastIndexOf('.');
				Files.writeString(java.toPath(), "package " + className.substring(0, dot) + "; public class " + className.substring(dot + 1) + " {}");
				// run returns 0 on success, and the class file lands under src at its package
				// path, where it is read back next.
				if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()) != 0) throw new IOException("compile failed");
				jos.putNextEntry(new JarEntry(path + ".class"));
				jos.write(Files.readAllBytes(new File(src, path + ".class").toPath()));
			}
		}
		return file;
	}
}
