/*
 * Serves 2048 bytes from a local Server and checks the Downloader and DownloadTask rules.
 * Redirects may be relative but only to HTTP or HTTPS, with at most eight hops. A 404, a wrong or
 * malformed SHA-256, or a string larger than its limit throws with the message shown, and a failed
 * file download leaves no file behind.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Fixtures;

class DownloaderTest {
	@TempDir
	Path dir;
	/**
	 * 128 copies of a 16-character string: 2048 ASCII bytes.
	 */
	private final byte[] data = String.join("", Collections.nCopies(128, "0123456789abcdef")).getBytes(StandardCharsets.US_ASCII);
	private Fixtures.Server server;

	@BeforeEach
	void serve() throws IOException {
		server = new Fixtures.Server();
		server.files.put("/files/data", data);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private String failure(String path) {
		// The limit of 4096 is above the data size, so these failures come from redirects or
		// status codes, not from size.
		return assertThrows(IOException.class, () -> Downloader.downloadString(server.url(path), 4096)).getMessage();
	}

	@Test
	void redirectsAreFollowedUpToEightAndOnlyToHttp() throws Exception {
		server.redirects.put("/start", server.url("/files/relative").toString());
		// The relative target "data" resolves against /files/relative to give /files/data.
		server.redirects.put("/files/relative", "data");
		Path target = dir.resolve("data");
		Downloader.downloadFile(server.url("/start"), target, Fixtures.sha256(data), null);
		assertArrayEquals(data, Files.readAllBytes(target));

		server.redirects.put("/ftp", "ftp://127.0.0.1/files/data");
		assertEquals("Only HTTP/HTTPS download links are supported.", failure("/ftp"));

		// hop0 through hop7 each point to the next hop and hop8 points to /files/data. Starting at
		// hop1 takes 8 redirects and works; starting at hop0 takes 9 and fails.
		for (int hop = 0; hop < 9; hop++) {
			server.redirects.put("/hop" + hop, hop == 8 ? "/files/data" : "/hop" + (hop + 1));
		}
		assertEquals(data.length, Downloader.downloadString(server.url("/hop1"), 4096).length());
		assertEquals("Too many download redirects.", failure("/hop0"));
	}

	@Test
	void aFailedAnswerOrChecksumLeavesNoFile() throws Exception {
		Path target = dir.resolve("data");
		String sha = Fixtures.sha256(data);
		assertTrue(assertThrows(IOException.class, () -> Downloader.downloadFile(server.url("/missing"), target, sha, null))
				.getMessage().contains("HTTP 404"));
		assertFalse(Files.exists(target));

		// 64 zeros form a well-formed SHA-256 that does not match, unlike "abc" below, which is
		// refused as malformed.
		String wrong = String.join("", Collections.nCopies(64, "0"));
		assertEquals("Download checksum mismatch. Please retry.", assertThrows(IOException.class,
				() -> Downloader.downloadFile(server.url("/files/data"), target, wrong, null)).getMessage());
		assertFalse(Files.exists(target));
		assertEquals("Invalid SHA-256 in launcher configuration.", assertThrows(IOException.class,
				() -> Downloader.downloadFile(server.url("/files/data"), target, "abc", null)).getMessage());
		assertFalse(Files.exists(target));
		assertEquals("Download checksum mismatch. Please retry.", assertThrows(IOException.class,
				() -> new DownloadTask(server.url("/files/data"), target, wrong).download("Data", false)).getMessage());
		assertFalse(Files.exists(target));
	}

	@Test
	void downloadStringRefusesMoreThanItsLimit() throws Exception {
		// A limit equal to the 2048-byte size is accepted; one byte less is refused.
		assertEquals(data.length, Downloader.downloadString(server.url("/files/data"), data.length).length());
		assertEquals("Server response is too large.", assertThrows(IOException.class,
				() -> Downloader.downloadString(server.url("/files/data"), data.length - 1)).getMessage());
	}
}
