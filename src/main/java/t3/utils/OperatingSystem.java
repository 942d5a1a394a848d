package t3.utils;

import java.util.Locale;

/**
 * The operating system the program runs on, from the os.name system property.
 */
public final class OperatingSystem {
	/**
	 * Read once at class load; the empty default makes every check false when the property is
	 * missing.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OperatingSystem() {
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}
}
