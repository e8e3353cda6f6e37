/*
 * Reads the sun.arch.data.model system property; both checks return false when it is absent or
 * unrecognized.
 */
package app.utils;

public class ArchUtils {
	
	public static String getArchDataModel() {
		return System.getProperty("sun.arch.data.model");
	}
	
	public static boolean is32Bit() {
		return "32".equals(getArchDataModel());
	}

	public static boolean is64Bit() {
		return "64".equals(getArchDataModel());
	}
}
