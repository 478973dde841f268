/*
 * Writes zip archives from name maps into a temporary folder and runs CacheFiles.extract and
 * CacheFiles.install on them. It checks the exact refusal messages, and that a failed install
 * leaves the existing cache complete and unchanged.
 */
package app.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Fixtures;

class CacheFilesTest {
	@TempDir
	Path dir;

	private Path archive(Map<String, byte[]> files) throws IOException {
		// Every call overwrites the same archive.zip, so each archive is built just before it is
		// used.
		return Files.write(dir.resolve("archive.zip"), Fixtures.zip(files));
	}

	private String extractFailure(Map<String, byte[]> files) throws IOException {
		Path zip = archive(files);
		return assertThrows(IOException.class, () -> CacheFiles.extract(zip, dir.resolve("out"))).getMessage();
	}

	@Test
	void extractRefusesEscapingDuplicateAndEmptyArchives() throws Exception {
		assertEquals("Unsafe archive path.", extractFailure(Collections.singletonMap("../escape.dat", new byte[1])));
		// The two names differ only in letter case, and this counts as a duplicate; the message
		// names the later entry.
		Map<String, byte[]> sameButCase = new LinkedHashMap<>();
		sameButCase.put("cache/File.dat", new byte[1]);
		sameButCase.put("cache/file.dat", new byte[1]);
		assertEquals("Duplicate archive path: cache/file.dat", extractFailure(sameButCase));
		assertEquals("The downloaded archive is empty.", extractFailure(Collections.emptyMap()));
	}

	@Test
	void installNeedsOneCompleteFolderAndKeepsTheOldCacheOnFailure() throws Exception {
		Path cache = dir.resolve("cache");
		Fixtures.write(cache, Fixtures.cacheFiles("", 1));

		// Seed 2 differs from the installed seed 1, so a wrongly applied archive would show up in
		// the bytes.
		Map<String, byte[]> incomplete = Fixtures.cacheFiles("cache/", 2);
		incomplete.remove("cache/main_file_cache.idx4");
		// Two folders that are each complete are refused just like one incomplete folder: the
		// archive must hold exactly one complete folder.
		Map<String, byte[]> twoFolders = Fixtures.cacheFiles("a/", 2);
		twoFolders.putAll(Fixtures.cacheFiles("b/", 3));
		for (Map<String, byte[]> files : Arrays.asList(incomplete, twoFolders)) {
			Path zip = archive(files);
			assertTrue(assertThrows(IOException.class, () -> CacheFiles.install(zip, cache, null))
					.getMessage().startsWith("Cache ZIP must contain one complete cache folder"));
		}

		// After both refusals the seed-1 cache is still complete and byte for byte the same.
		assertTrue(CacheFiles.isCacheComplete(cache));
		assertArrayEquals(Fixtures.cacheFiles("", 1).get("main_file_cache.dat2"),
				Files.readAllBytes(cache.resolve("main_file_cache.dat2")));
	}
}
