/*
 * Builds gzipped tar streams from raw records and checks that NativeCache.extract refuses a bad
 * header checksum, a path that leaves the target, a link entry, and data after the terminator. It
 * also checks that isNativeCacheCurrent reads its settings through a key lookup function and
 * compares a CRC of 255/12.dat under osrs/full.
 */
package app.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Fixtures;

class NativeCacheTest {
	/**
	 * Two zero records of 512 bytes mark the end of a tar stream.
	 */
	private static final byte[] END = new byte[1024];

	@TempDir
	Path dir;

	private String extractFailure(byte[]... records) throws IOException {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		for (byte[] record : records) {
			tar.write(record);
		}
		Path archive = Files.write(dir.resolve("native.tar.gz"), Fixtures.gzip(tar.toByteArray()));
		return assertThrows(IOException.class, () -> NativeCache.extract(archive, dir.resolve("out"))).getMessage();
	}

	@Test
	void tarReaderRefusesBadChecksumUnsafePathLinkAndDataAfterTheEnd() throws Exception {
		byte[] file = Fixtures.tarEntry("cache/255/2.dat", '0', new byte[8]);
		byte[] badChecksum = file.clone();
		// Changing a name byte after the checksum was computed makes the header's checksum wrong.
		badChecksum[0] = 'k';
		assertEquals("Invalid TAR header checksum.", extractFailure(badChecksum, END));
		assertEquals("Unsafe native cache path.", extractFailure(Fixtures.tarEntry("../escape.dat", '0', new byte[8]), END));
		// The type flag '2' is reported by its character code, 50.
		assertEquals("Unsupported native archive entry type: 50", extractFailure(Fixtures.tarEntry("cache/link", '2', new byte[0]), END));
		// A whole entry after the terminator must be refused, not ignored.
		assertEquals("Unexpected data after TAR terminator.", extractFailure(file, END, file));
	}

	@Test
	void currentWhenDisabledOrWhenTheCrcMatchesWithOrWithoutTheLastTwoBytes() throws Exception {
		// When the lookup returns "false" for native_cache_enabled, the cache counts as current
		// even with no files; with no settings and no files it does not.
		assertTrue(NativeCache.isNativeCacheCurrent(key -> key.equals("native_cache_enabled") ? "false" : null, dir));
		assertFalse(NativeCache.isNativeCacheCurrent(key -> null, dir));

		Fixtures.write(dir.resolve("osrs/full"), Fixtures.nativeFiles(""));
		byte[] crcFile = Fixtures.nativeFiles("").get("255/12.dat");
		assertTrue(current(Fixtures.crc(crcFile, crcFile.length)));
		// A CRC over the whole file, or over all but its last two bytes, is accepted; a CRC over
		// all but the last byte is not.
		assertTrue(current(Fixtures.crc(crcFile, crcFile.length - 2)));
		assertFalse(current(Fixtures.crc(crcFile, crcFile.length - 1)));
	}

	private boolean current(long crc) {
		return NativeCache.isNativeCacheCurrent(
				key -> key.equals("native_cache_reference_crc") ? String.valueOf(crc) : null, dir);
	}
}
