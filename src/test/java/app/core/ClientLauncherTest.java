/*
 * Installs a jar built from one of Fixtures' client classes into a temporary home, then checks
 * what ClientLauncher.launch does with it. A client that keeps running is returned alive. A client
 * that throws, or a cache that is incomplete, fails with IOException, leaves no live child
 * process, and leaves its reason in the files under home/logs.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Fixtures;
import app.config2.JavaRuntime;

class ClientLauncherTest {
	@TempDir
	Path home;

	@BeforeAll
	static void findJava() throws IOException {
		// Finds the Java path once for the class without downloading one; every launch below uses
		// it.
		JavaRuntime.ensureJavaWithoutDownload();
	}

	/**
	 * The cache is optional so the second case can test a launch against a cache that was already
	 * there.
	 */
	private Path install(Class<?> client, boolean withCache) throws IOException {
		if (withCache) {
			Fixtures.write(home.resolve("cache"), Fixtures.cacheFiles("", 1));
		}
		Path jar = home.resolve("Arcus7.jar");
		Files.write(jar, Fixtures.clientJar(client));
		return jar;
	}

	@Test
	void launchGivesTheRunningClientOnceItIsReady() throws Exception {
		Process game = ClientLauncher.launch(JavaRuntime.getJavaPath(), install(Fixtures.RunningClient.class, true), home);
		try {
			assertTrue(game.isAlive());
		} finally {
			// The client never exits on its own, so it is killed and awaited before the temporary
			// folder is removed.
			game.destroyForcibly().waitFor();
		}
	}

	@Test
	void aThrowingClientOrAnIncompleteCacheFailsAndLeavesNoProcess() throws Exception {
		Path failing = install(Fixtures.FailingClient.class, true);
		assertThrows(IOException.class, () -> ClientLauncher.launch(JavaRuntime.getJavaPath(), failing, home));
		// The launcher must not leave the failed client running behind the exception.
		assertTrue(ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
		assertTrue(clientLogs().contains("client failed on purpose"));

		Path running = install(Fixtures.RunningClient.class, false);
		// The cache from the first install in this same home is still there; removing one index
		// file makes it incomplete.
		Files.delete(home.resolve("cache/main_file_cache.idx0"));
		assertThrows(IOException.class, () -> ClientLauncher.launch(JavaRuntime.getJavaPath(), running, home));
		assertTrue(ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
		assertTrue(clientLogs().contains("Cache is incomplete"));
	}

	private String clientLogs() throws IOException {
		// Joins every log file, because which file holds a message is not fixed here.
		try (Stream<Path> logs = Files.list(home.resolve("logs"))) {
			return logs.map(log -> {
				try {
					return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining());
		}
	}
}
