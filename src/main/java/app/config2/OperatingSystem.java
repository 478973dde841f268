package app.config2;

import com.google.gson.annotations.SerializedName;

/**
 * Names match the constants. Unrecognised systems get null, not a constant.
 */
public enum OperatingSystem {
	@SerializedName("WINDOWS")
	WINDOWS,

	@SerializedName("MAC")
	MAC,

	@SerializedName("LINUX")
	LINUX;

}
