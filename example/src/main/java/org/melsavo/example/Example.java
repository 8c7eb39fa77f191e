/*
 * Command-line program that installs a bundle jar, loads a named class from it, and prints its
 * bundle id and info. It then builds the S3 bucket mapping from the settings and prints a logical
 * name's remote form and its round trip. It exits with 2 on bad usage and 1 on any failure.
 */
package org.melsavo.example;

import java.io.File;
import java.io.IOException;

import melsavo.loader.Version;
import melsavo.runtime.osgi.OSGiService;

import org.melsavo.extension.osgi.OSGiServiceImpl;
import org.melsavo.extension.resource.s3.S3BucketSuffix;

/**
 * a caller of the three parts: loads a class from a bundle jar on the engine's resource root, then maps a bucket name
 * with the S3 settings
 */
public final class Example {

	public static void main(String[] args) {
		if (args.length != 4) {
			System.err.println("usage: <bundle jar> <class name> <region> <logical bucket name>");
			System.exit(2);
		}
		try {
			run(new File(args[0]), args[1], args[2], args[3]);
		}
		catch (Exception e) {
			System.err.println("failed: " + e.getMessage());
			System.exit(1);
		}
	}

	private static void run(File jar, String className, String region, String bucket) throws Exception {
		System.out.println("loader version: " + Version.VERSION);

		// no root given, so the framework runs on the engine's resource root
		OSGiService osgi = new OSGiServiceImpl();
		try {
			if (!osgi.install(jar, true)) throw new IOException("[" + jar + "] is no OSGi bundle");
			// name:version
			String id = osgi.getId(jar);
			// Splitting at the last colon keeps the version whole: "com.sun.jna:5.10.0" gives
			// com.sun.jna and 5.10.0.
			int index = id.lastIndexOf(':');
			Class<?> clazz = osgi.loadClass(id.substring(0, index), id.substring(index + 1), className);
			System.out.println("class " + clazz.getName() + " from " + osgi.getId(clazz));
			System.out.println("info: " + osgi.getInfo(clazz));
		}
		finally {
			// Runs even when install or loading fails, so the framework is stopped before the S3
			// step or the exit.
			osgi.shutdown();
		}

		// A setting that fails to parse throws S3Exception, which main reports as a failure.
		S3BucketSuffix suffix = S3BucketSuffix.create(S3BucketSuffix.prefixesFromEnv(), S3BucketSuffix.prefixExcludeFromEnv(),
				S3BucketSuffix.suffixesFromEnv(), S3BucketSuffix.excludeFromEnv(), region);
		String remote = suffix.toRemote(bucket);
		// toLogical of the remote name shows whether the mapping leads back to the bucket given.
		System.out.println("bucket " + bucket + " in " + region + ": remote " + remote + ", logical " + suffix.toLogical(remote));
	}
}
