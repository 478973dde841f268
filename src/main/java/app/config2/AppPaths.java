/*
 * Works out a per-user data folder from the OS name and creates a repository folder beneath it on
 * demand; getRepoDirectory builds on getAppDataDirectory, which builds on detectOperatingSystem.
 */
package app.config2;

import java.io.File;

public class AppPaths {
	
	public static String getRepoDirectory() {
		// The returned path always ends with a slash, so callers can append a file name directly.
		String base = getAppDataDirectory() + "/";
		String repoDir = base + "Exampleland-Repo/";
		File file = new File(repoDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return repoDir;
	}

	public static String getAppDataDirectory() {
		OperatingSystem os = detectOperatingSystem();
		// An unrecognised OS yields null, so the working directory serves as the data folder.
		if (os == null) {
			return System.getProperty("user.dir");
		}
		switch (os) {
		case WINDOWS:
			return System.getenv("APPDATA");
		case MAC:
			return System.getProperty("user.home") + "/Library/Application Support";
		case LINUX:
			return System.getProperty("user.home") + "/.config";
		default:
			return System.getProperty("user.dir");
		}
	}

	public static OperatingSystem detectOperatingSystem() {
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.contains("WIN")) {
			return OperatingSystem.WINDOWS;
		} else if (osName.contains("MAC")) {
			return OperatingSystem.MAC;
		} else if (osName.contains("NUX")) {
			return OperatingSystem.LINUX;
		}
		return null;
	}
}
