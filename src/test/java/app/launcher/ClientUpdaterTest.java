/*
 * Runs the whole update against a local Server. The server serves a config.json whose fields point
 * at the client jar, cache zip and native tar.gz through ${base} placeholders and carry each
 * file's SHA-256. The home folder and config URL are set as system properties before each test,
 * while Launcher.updater, Launcher.state and the UI are static and shared across tests. tryUpdate
 * reports failure as false and a dialog; performUpdate throws. The tests cover the first full
 * install, config-only checks and cache-only updates afterwards, the checks that run while a game
 * runs, and logging and retry after a bad configuration.
 */
package app.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Fixtures;
import app.config2.JavaRuntime;
import app.core.ClientLauncher;
import app.core.Launcher;
import app.core.LauncherState;
import app.launch.LaunchButton;
import app.panel.MainPanel;

class ClientUpdaterTest {
	@TempDir
	Path home;
	private Fixtures.Server server;
	private String nativeCrc;

	@BeforeEach
	void serve() throws Exception {
		server = new Fixtures.Server();
		System.setProperty("arcus.home", home.toString());
		// Points the updater at this test's temporary home and local server before any update
		// runs.
		System.setProperty("arcus.config.url", server.url("/config.json").toString());
		server.files.put("/Arcus7.jar", Fixtures.clientJar(Fixtures.RunningClient.class));
		server.files.put("/cache.zip", Fixtures.zip(Fixtures.cacheFiles("cache/", 1)));
		Map<String, byte[]> nativeFiles = Fixtures.nativeFiles("cache/");
		server.files.put("/native.tar.gz", Fixtures.tarGz(nativeFiles));
		// The reference CRC is taken over the whole 255/12.dat file that the tar.gz holds.
		byte[] crcFile = nativeFiles.get("cache/255/12.dat");
		nativeCrc = String.valueOf(Fixtures.crc(crcFile, crcFile.length));
		config("1", "1");
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private void config(String clientVersion, String cacheVersion) throws Exception {
		// base is the server URL with no trailing slash, so ${base}/Arcus7.jar becomes
		// /Arcus7.jar. The checksums are computed from the bytes served right now, so config must
		// be called again after any served file changes.
		server.files.put("/config.json", Fixtures.json("base", server.url("").toString(),
				"client_version", clientVersion, "client_jar", "${base}/Arcus7.jar",
				"client_sha256", Fixtures.sha256(server.files.get("/Arcus7.jar")),
				"cache_version", cacheVersion, "cache_zip", "${base}/cache.zip",
				"cache_sha256", Fixtures.sha256(server.files.get("/cache.zip")),
				"native_cache_url", "${base}/native.tar.gz", "native_cache_version", "1",
				"native_cache_reference_crc", nativeCrc,
				"native_cache_sha256", Fixtures.sha256(server.files.get("/native.tar.gz"))));
	}

	@Test
	void updateInstallsEverythingThenFetchesOnlyWhatChanged() throws Exception {
		assertTrue(Launcher.updater.tryUpdate());
		assertTrue(ClientUpdater.isReady());
		assertEquals(LauncherState.READY_TO_PLAY, Launcher.state);
		assertTrue(ClientUpdater.isExecutableJar(home.resolve("Arcus7.jar")));
		assertTrue(CacheFiles.isCacheComplete(home.resolve("cache")));
		// The native archive's cache/255/12.dat entry ends up under cache/osrs/full.
		assertTrue(Files.isRegularFile(home.resolve("cache/osrs/full/255/12.dat")));
		assertTrue(Files.isRegularFile(home.resolve("launcher-state.properties")));
		assertTrue(Files.isRegularFile(home.resolve("settings.json")));

		server.requests.clear();
		assertTrue(Launcher.updater.tryUpdate());
		// When nothing has changed, only config.json is fetched.
		assertEquals(Collections.singletonList("/config.json"), server.requests);

		// Player files placed in the cache folder must survive the cache being replaced.
		Files.write(home.resolve("cache/settings.json"), "player settings".getBytes(StandardCharsets.UTF_8));
		Files.write(home.resolve("cache/accounts.dat"), "player accounts".getBytes(StandardCharsets.UTF_8));
		server.files.put("/cache.zip", Fixtures.zip(Fixtures.cacheFiles("cache/", 2)));
		// Only cache_version moves from 1 to 2, so the cache zip is fetched again and the jar is
		// not.
		config("1", "2");
		server.requests.clear();
		assertTrue(Launcher.updater.tryUpdate());
		assertTrue(server.requests.contains("/cache.zip"));
		assertFalse(server.requests.contains("/Arcus7.jar"));
		assertArrayEquals(Fixtures.cacheFiles("", 2).get("main_file_cache.dat2"),
				Files.readAllBytes(home.resolve("cache/main_file_cache.dat2")));
		assertEquals("player settings", new String(Files.readAllBytes(home.resolve("cache/settings.json")), StandardCharsets.UTF_8));
		assertEquals("player accounts", new String(Files.readAllBytes(home.resolve("cache/accounts.dat")), StandardCharsets.UTF_8));
	}

	@Test
	void whileAGameRunsTheUpdateOnlyChecksTheInstall() throws Exception {
		Launcher.updater.performUpdate();
		Process game = ClientLauncher.launch(JavaRuntime.getJavaPath(), ClientUpdater.getClientJarPath(), home);
		try {
			server.requests.clear();
			// While the game process is alive, the update makes no request and only checks the
			// installed files.
			Launcher.updater.performUpdate();
			assertTrue(server.requests.isEmpty());
			assertTrue(ClientUpdater.isReady());

			// Breaking the install while the game runs fails with a repair message, still without
			// touching the network.
			Files.delete(home.resolve("cache/main_file_cache.idx1"));
			IOException error = assertThrows(IOException.class, Launcher.updater::performUpdate);
			assertTrue(error.getMessage().contains("needs an update or repair"));
			assertTrue(server.requests.isEmpty());
		} finally {
			game.destroyForcibly().waitFor();
		}
	}

	@Test
	void aFailedUpdateIsLoggedAndRetrySucceedsOnceTheFieldIsFilled() throws Exception {
		// This config has no SHA-256 fields, so the update fails before any jar is written.
		server.files.put("/config.json", Fixtures.json("client_version", "1", "client_jar", server.url("/Arcus7.jar").toString(),
				"cache_version", "1", "cache_zip", server.url("/cache.zip").toString()));
		assertTrue(assertThrows(IOException.class, Launcher.updater::performUpdate).getMessage().contains("needs its SHA-256"));
		assertFalse(Files.exists(home.resolve("Arcus7.jar")));

		// An empty client_version fails the update, and the log reports it as a missing field.
		config("", "1");
		assertFalse(Launcher.updater.tryUpdate());
		// tryUpdate shows an error dialog, which is closed before the state is checked.
		Fixtures.closeDialog();
		assertEquals(LauncherState.ERROR, Launcher.state);
		assertFalse(ClientUpdater.isReady());
		String log = new String(Files.readAllBytes(home.resolve("logs/launcher.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("Missing configuration field: client_version"));

		config("1", "1");
		LaunchButton button = MainPanel.launchButton;
		// The click runs the update off the test thread, so the loop waits up to about 10 s for it
		// to finish.
		SwingUtilities.invokeAndWait(button::doClick);
		for (int tries = 0; tries < 100 && !(ClientUpdater.isReady() && button.isEnabled()); tries++) {
			Thread.sleep(100L);
		}
		assertEquals(LauncherState.READY_TO_PLAY, Launcher.state);
		assertTrue(button.isEnabled());
		assertEquals("Launch Arcus", button.getToolTipText());
	}
}
