/*
 * Keeps one lazily created engine paired with a factory, and finds the resource directory. The
 * directory comes from a system property, then an environment variable, then the home directory,
 * in that order.
 */
package melsavo.loader.engine;

import java.io.File;

import melsavo.loader.util.Util;

/**
 * a plain stand-in for the engine's factory: it gives the engine stand-in and the directory the loader keeps its
 * resources in
 */
public final class CFMLEngineFactory {

	private static CFMLEngine engine;

	private CFMLEngineFactory() {
	}

	/**
	 * Synchronized so two first callers cannot build two engines; every later call returns the
	 * same one.
	 */
	public static synchronized CFMLEngine getInstance() {
		if (engine == null) engine = new CFMLEngine(new CFMLEngineFactory());
		return engine;
	}

	/**
	 * @return the system property melsavo.resource.root, else the environment variable MELSAVO_RESOURCE_ROOT, else
	 *         ".melsavo" in the user's home
	 */
	public File getResourceRoot() {
		String root = System.getProperty("melsavo.resource.root");
		// A blank property counts as unset, so the variable is read next; whichever value wins is
		// trimmed before use.
		if (Util.isEmpty(root, true)) root = System.getenv("MELSAVO_RESOURCE_ROOT");
		if (Util.isEmpty(root, true)) return new File(System.getProperty("user.home"), ".melsavo");
		return new File(root.trim());
	}
}
