package app.core;

import com.google.gson.annotations.SerializedName;

/**
 * Each constant is pinned to its JSON name, so renaming a constant leaves the Gson form unchanged.
 */
public enum LauncherState {
    @SerializedName("LOADING") LOADING,
    @SerializedName("CHECKING_FOR_UPDATES") CHECKING_FOR_UPDATES,
    @SerializedName("DOWNLOADING_CLIENT") DOWNLOADING_CLIENT,
    @SerializedName("DOWNLOADING_JDK") DOWNLOADING_JDK,
    @SerializedName("DOWNLOADING_CACHE") DOWNLOADING_CACHE,
    @SerializedName("EXTRACTING_CACHE") EXTRACTING_CACHE,
    @SerializedName("READY_TO_PLAY") READY_TO_PLAY,
    @SerializedName("LAUNCHING_GAME") LAUNCHING_GAME,
    @SerializedName("ERROR") ERROR
}
