package app.config2;

/**
 * Unrecognised systems get null, not a constant.
 */
public enum OperatingSystem {
	WINDOWS,

	MAC,

	LINUX;

}
