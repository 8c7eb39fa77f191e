/*
 * Reads a setting from a system property first, then from an environment variable named after it,
 * and falls back to a default.
 */
package org.melsavo.extension.resource.s3;

import java.util.Locale;

public final class S3Util {

	private S3Util() {
	}

	/**
	 * the system property of that name, else the environment variable of that name upper-cased with dots as
	 * underscores (melsavo.s3.bucketsuffixes is read from MELSAVO_S3_BUCKETSUFFIXES)
	 *
	 * @param name name of the system property
	 * @param defaultValue value when neither is set
	 */
	public static String getSystemPropOrEnvVar(String name, String defaultValue) {
		String value = System.getProperty(name);
		// Only a null property falls through to the variable; an empty property is returned as it
		// is.
		if (value == null) value = System.getenv(name.replace('.', '_').toUpperCase(Locale.ENGLISH));
		return value == null ? defaultValue : value;
	}
}
