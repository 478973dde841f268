/*
 * Finds a 64-bit Java 17+ executable and caches it in the shared javaPath; getJavaPath throws
 * until an ensure method or resetJava succeeds. resolveJava tries, in order, the cached path, the
 * running JVM, any java under the launcher home's runtime folder, and JAVA_HOME, testing each
 * candidate by running it. Only on Windows, and only with downloads allowed, does it fetch a
 * runtime zip, extract it to a staging folder and verify it. It then swaps that folder in for the
 * runtime folder, keeping a backup until the move succeeds.
 */
package app.config2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import app.config.ConfigSource;
import app.core.Launcher;
import app.core.LauncherState;
import app.launcher.CacheFiles;

/** Checks the launcher JVM and installs a Java 17 runtime when needed. */
public final class JavaRuntime {
  /**
   * Null means nothing verified yet; volatile so a path set on one thread is seen by others.
   */
  private static volatile Path javaPath;

  private JavaRuntime() {}

  /**
   * Same as ensureJava with the launcher config, which may supply java_zip and java_sha256.
   */
  public static void ensureJavaAvailable() throws IOException {
    ensureJava(app.launcher.ClientUpdater.getConfig());
  }

  public static void ensureJava(ConfigSource config) throws IOException {
    resolveJava(config, true);
  }

  /**
   * Checks only existing candidates and throws rather than downloading; config is null because no
   * URL is needed.
   */
  public static void ensureJavaWithoutDownload() throws IOException {
    resolveJava(null, false);
  }

  private static void resolveJava(ConfigSource config, boolean allowDownload) throws IOException {
    // The cached path is rechecked on every call, so a runtime deleted or replaced since is not
    // reused.
    if (javaPath != null && Files.isRegularFile(javaPath) && isUsableJava(javaPath)) return;

    Path current = Paths.get(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
    if (isUsableJava(current)) { javaPath = current; return; }

    Path runtimeDir = app.launcher.ClientUpdater.getHomeDirectory().resolve("runtime");
    Path installed = findJavaExecutable(runtimeDir);
    // The launcher-managed runtime is tried before JAVA_HOME, so it wins over a system install.
    if (installed != null && isUsableJava(installed)) { javaPath = installed; return; }

    String javaHome = System.getenv("JAVA_HOME");
    if (javaHome != null) {
      Path env = Paths.get(javaHome, "bin", isWindows() ? "java.exe" : "java");
      if (isUsableJava(env)) { javaPath = env; return; }
    }
    if (!allowDownload) {
      throw new IOException("A Java runtime repair is needed. Close all game windows, then click Retry.");
    }
    // Downloads are attempted only on Windows; other systems must install Java themselves.
    if (!isWindows()) {
      throw new IOException("Exampleland needs 64-bit Java 17 or newer. Install it, then reopen the launcher.");
    }

    // PROCESSOR_ARCHITEW6432 holds the real machine architecture when a 32-bit process runs on
    // 64-bit Windows, so it is read first; os.arch is the last fallback.
    String architecture = System.getenv("PROCESSOR_ARCHITEW6432");
    if (architecture == null) architecture = System.getenv("PROCESSOR_ARCHITECTURE");
    architecture = (architecture == null ? System.getProperty("os.arch", "") : architecture).toLowerCase(Locale.ROOT);
    // Example: "x86", "i686" or any value containing 32 is refused; "amd64" passes and maps to x64
    // below.
    if (architecture.contains("32") || architecture.equals("x86") || architecture.matches("i[3-6]86")) {
      throw new IOException("Exampleland needs a 64-bit Java installation. Install Java 17 x64 and reopen the launcher.");
    }
    String architectureName = architecture.contains("aarch64") || architecture.contains("arm64") ? "aarch64" : "x64";

    // A configured java_zip overrides the Adoptium default; a blank value counts as unset.
    String url = config == null ? null : config.get("java_zip");
    if (url == null || url.trim().isEmpty()) {
      url = "https://api.adoptium.net/v3/binary/latest/17/ga/windows/" + architectureName + "/jre/hotspot/normal/eclipse";
    }
    Launcher.setState(LauncherState.DOWNLOADING_JDK);
    Path homeDirectory = app.launcher.ClientUpdater.getHomeDirectory();
    Path archive = homeDirectory.resolve(".downloads/java17.zip.part");
    Path backup = homeDirectory.resolve("runtime.launcher-backup");
    // Stage inside the launcher home, next to the runtime directory.
    Path stage = Files.createTempDirectory(homeDirectory, ".java-stage-");
    try {
      app.launcher.Downloader.downloadFile(new URL(url), archive, config == null ? null : config.get("java_sha256"),
          app.launcher.ClientUpdater.downloadProgress("Java 17"));
      Launcher.setStatus("Installing Java 17...");
      CacheFiles.extract(archive, stage, app.launcher.ClientUpdater.downloadProgress("Installing Java 17"));
      // The folder layout inside the zip is found by search, and the path relative to the stage is
      // kept so the executable can be located again after the move.
      Path extractedJava = findJavaExecutable(stage);
      if (extractedJava == null || !isUsableJava(extractedJava)) {
        throw new IOException("Downloaded Java runtime is incomplete or incompatible.");
      }
      Path relative = stage.relativize(extractedJava);
      // Order: drop any stale backup, move the current runtime aside, then move the stage in; if
      // that last move fails and nothing took the runtime's place, the backup is restored before
      // the error propagates.
      if (Files.exists(backup)) CacheFiles.delete(backup);
      if (Files.exists(runtimeDir)) Files.move(runtimeDir, backup);
      try {
        Files.move(stage, runtimeDir);
      } catch (IOException moveError) {
        if (Files.exists(backup) && !Files.exists(runtimeDir)) Files.move(backup, runtimeDir);
        throw moveError;
      }
      // javaPath changes only after the swap succeeds; a failure to delete the backup is ignored.
      javaPath = runtimeDir.resolve(relative);
      try { CacheFiles.delete(backup); } catch (IOException ignored) {}
    } finally {
      // The archive and any leftover stage are removed whether or not the install worked.
      Files.deleteIfExists(archive);
      try { CacheFiles.delete(stage); } catch (IOException ignored) {}
    }
  }

  /**
   * Throws until a resolve step has set javaPath, so an ensure method must run first.
   */
  public static String getJavaPath() {
    if (javaPath == null) throw new IllegalStateException("Java has not been verified yet.");
    return javaPath.toString();
  }
  /**
   * Both read java.version of the launcher's own JVM, not the resolved executable.
   */
  public static boolean isJava8() { return parseJavaMajorVersion(System.getProperty("java.version")) == 8; }
  public static boolean isJava11() { return parseJavaMajorVersion(System.getProperty("java.version")) == 11; }
  public static String getRuntimeDirName() { return "runtime"; }

  /**
   * Clears the cache and resolves again with downloads allowed.
   */
  public static void resetJava() throws IOException {
    javaPath = null;
    ensureJavaAvailable();
  }

  /**
   * Handles both version schemes: "1.8.0_292" drops the "1." and gives 8, "17.0.2" gives 17. Only
   * leading digits are read; null, or no leading digit (parseInt of an empty string throws), gives
   * -1.
   */
  public static int parseJavaMajorVersion(String version) {
    if (version == null) return -1;
    String s = version.startsWith("1.") ? version.substring(2) : version;
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
    try { return Integer.parseInt(s.substring(0, i)); } catch (RuntimeException ignored) { return -1; }
  }

  private static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
  }

  /**
   * Walks up to 7 levels and accepts only a java file directly inside a folder named bin; sorting
   * makes the pick stable when several match.
   */
  private static Path findJavaExecutable(Path directory) throws IOException {
    if (!Files.isDirectory(directory)) return null;
    try (Stream<Path> files = Files.walk(directory, 7)) {
      return files.filter(path -> path.getFileName().toString().equals(isWindows() ? "java.exe" : "java")
              && path.getParent() != null && path.getParent().getFileName().toString().equals("bin")
              && Files.isRegularFile(path))
          .sorted()
          .findFirst()
          .orElse(null);
    }
  }

  /**
   * Runs the candidate with -XshowSettings:properties -version, which prints key = value lines;
   * output goes to a temp file rather than a pipe, so the child never waits on an unread stream.
   */
  private static boolean isUsableJava(Path executable) throws IOException {
    if (!Files.isRegularFile(executable)) return false;
    Path output = Files.createTempFile("exampleland-java-check-", ".txt");
    Process process = null;
    try {
      process = new ProcessBuilder(executable.toString(), "-XshowSettings:properties", "-version")
          .redirectErrorStream(true)
          .redirectOutput(output.toFile())
          .start();
      // A JVM that does not finish within 15 seconds counts as unusable and is killed.
      if (!process.waitFor(15, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return false;
      }
      if (process.exitValue() != 0) return false;
      String text = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
      int major = -1;
      boolean is64BitJvm = false;
      // Example: "java.version = 17.0.8" gives major 17 and "sun.arch.data.model = 64" marks a
      // 64-bit JVM; both are needed to pass.
      for (String line : text.split("\\r?\\n")) {
        String[] part = line.trim().split("\\s*=\\s*", 2);
        if (part.length == 2) {
          if (part[0].equals("java.version")) major = parseJavaMajorVersion(part[1]);
          if (part[0].equals("sun.arch.data.model")) is64BitJvm = part[1].equals("64");
        }
      }
      return major >= 17 && is64BitJvm;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Java check cancelled.");
    } catch (IOException ignored) {
      return false;
    } finally {
      // The child is killed if still running and the temp file removed on every exit path.
      if (process != null && process.isAlive()) process.destroyForcibly();
      Files.deleteIfExists(output);
    }
  }
}
