/*
 * Static string checks used when reading settings, where a blank value must count as unset.
 */
package melsavo.loader.util;

public final class Util {

	private Util() {
	}

	/**
	 * @return whether the string is null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * @param trim whether white space around the text is ignored
	 * @return whether the string is null, or empty (after trimming when asked)
	 */
	public static boolean isEmpty(String str, boolean trim) {
		if (str == null) return true;
		// With trim, a string of spaces is empty; without trim, it is not.
		return trim ? str.trim().isEmpty() : str.isEmpty();
	}
}
