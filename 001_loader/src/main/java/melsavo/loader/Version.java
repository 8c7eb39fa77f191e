/*
 * Holds a version number as one public static double.
 */
package melsavo.loader;

public class Version {
	/**
	 * Not final, so any code can reassign it.
	 */
	public static double VERSION = 6.2d;
}
