package app.config2;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.launcher.CacheFiles;

/** Download and extraction helpers. */
public final class FileTasks {
  private FileTasks() {}

  /**
   * Clamped to 0..100, and a size of 0 or less gives 0. Example: n=50, size=200 gives 25.0.
   */
  public static float toPercent(long n, int size) {
    return size > 0 ? Math.max(0, Math.min(100, n * 100f / size)) : 0;
  }

  /**
   * Downloads into "<name>.part", then moves it over the destination, so a failed transfer never
   * sits under the final name. A null sha256 skips the check, which a plain HTTP url refuses. Any
   * exception returns false.
   */
  public static boolean downloadFile(String outputFile, String url, String outputFolder, String descriptor, String sha256) {
    Path destination = Paths.get(outputFolder).resolve(outputFile);
    Path temp = destination.resolveSibling(outputFile + ".part");
    try {
      app.launcher.Downloader.downloadFile(new URL(url), temp, sha256, app.launcher.ClientUpdater.downloadProgress(descriptor));
      app.launcher.Downloader.moveReplacing(temp, destination);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      // After a successful move the .part file is already gone, so this only clears failures.
      try { Files.deleteIfExists(temp); } catch (Exception ignored) {}
    }
  }

  public static boolean extractArchive(String archivePath, String outputDir, String archiveFileName) {
    try {
      CacheFiles.extract(Paths.get(archivePath).resolve(archiveFileName), Paths.get(outputDir));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
