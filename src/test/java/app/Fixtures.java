package app;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;

/**
 * What the tests serve and install: a small HTTP server on 127.0.0.1, cache archives, a client
 * jar and the clients it runs.
 */
public final class Fixtures {
	/**
	 * Relative paths that nativeFiles fills; a file's position in this array is the seed for its
	 * bytes.
	 */
	public static final String[] NATIVE_FILES = {"255/2.dat", "255/3.dat", "255/7.dat", "255/8.dat", "255/12.dat", "12/6014.dat"};

	private Fixtures() {
	}

	/** Serves files and redirects by path, and records the path of each request. */
	public static final class Server implements AutoCloseable {
		/**
		 * Keyed by the request path with its leading slash. The maps are concurrent because the
		 * server's threads read them while the test thread edits them.
		 */
		public final Map<String, byte[]> files = new ConcurrentHashMap<>();
		/**
		 * Checked before files, so a path listed in both maps is answered with a redirect.
		 */
		public final Map<String, String> redirects = new ConcurrentHashMap<>();
		/**
		 * Paths in arrival order, including those answered with 404 or 302, so tests can check
		 * exactly what was fetched.
		 */
		public final List<String> requests = new CopyOnWriteArrayList<>();
		private final HttpServer http;

		public Server() throws IOException {
			// Port 0 lets the system pick a free port, and url reads it back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				requests.add(path);
				byte[] body = files.get(path);
				if (redirects.containsKey(path)) {
					exchange.getResponseHeaders().set("Location", redirects.get(path));
					// A length of -1 sends the headers with no body.
					exchange.sendResponseHeaders(302, -1);
				} else if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			http.start();
		}

		/**
		 * The path is appended as given, so it should start with a slash or be empty; url("")
		 * gives the base without a trailing slash.
		 */
		public URL url(String path) throws IOException {
			return new URL("http://127.0.0.1:" + http.getAddress().getPort() + path);
		}

		@Override
		public void close() {
			http.stop(0);
		}
	}

	/** A game client that keeps running on a thread of its own after main returns. */
	public static final class RunningClient {
		public static void main(String[] args) {
			// A non-daemon thread that sleeps for ten minutes keeps the process alive after main
			// returns, until a test kills it.
			new Thread(() -> {
				try {
					Thread.sleep(600_000L);
				} catch (InterruptedException ignored) {
				}
			}).start();
		}
	}

	/** A game client whose main throws. */
	public static final class FailingClient {
		public static void main(String[] args) {
			// ClientLauncherTest looks for this message in the client logs.
			throw new IllegalStateException("client failed on purpose");
		}
	}

	public static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** A complete cache folder's files under the given prefix, their bytes drawn from the seed. */
	public static Map<String, byte[]> cacheFiles(String prefix, int seed) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		// One 64-byte dat2 plus idx0 to idx4 of 6 bytes each. An index file's seed is seed * 10 +
		// i, so seed 2 gives the seeds 20 to 24.
		files.put(prefix + "main_file_cache.dat2", bytes(64, seed));
		for (int i = 0; i <= 4; i++) {
			files.put(prefix + "main_file_cache.idx" + i, bytes(6, seed * 10 + i));
		}
		return files;
	}

	public static Map<String, byte[]> nativeFiles(String prefix) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int i = 0; i < NATIVE_FILES.length; i++) {
			// Each file is 16 bytes seeded by its index, whatever the prefix.
			// nativeFiles("cache/") and nativeFiles("") therefore hold the same bytes, which lets
			// tests compute a CRC from either one.
			files.put(prefix + NATIVE_FILES[i], bytes(16, i));
		}
		return files;
	}

	public static void write(Path directory, Map<String, byte[]> files) throws IOException {
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Path target = directory.resolve(file.getKey());
			// Keys may contain slashes, so parent folders are created first.
			Files.createDirectories(target.getParent());
			Files.write(target, file.getValue());
		}
	}

	public static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ZipOutputStream is closed before toByteArray because closing writes the central
		// directory.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
			}
		}
		return out.toByteArray();
	}

	/** One ustar entry: its header and its data padded to 512-byte records. */
	public static byte[] tarEntry(String name, char type, byte[] data) {
		// 512 header bytes plus the data rounded up to whole records: 8 data bytes give 1024
		// bytes, and 0 data bytes give 512.
		byte[] entry = new byte[512 + (data.length + 511) / 512 * 512];
		put(entry, 0, name);
		put(entry, 100, "0000644");
		// The size is written as 11 octal digits; the array's zero byte after them ends the field.
		put(entry, 124, String.format("%011o", data.length));
		put(entry, 136, "00000000000");
		entry[156] = (byte) type;
		put(entry, 257, "ustar");
		put(entry, 263, "00");
		// The checksum is summed as if its own 8-byte field held spaces (8 * 32 = 256), so the
		// loop skips offsets 148 to 155.
		long sum = 8 * ' ';
		for (int i = 0; i < 512; i++) {
			sum += (i >= 148 && i < 156) ? 0 : entry[i] & 0xFF;
		}
		// Six octal digits, then NUL and space, fill the 8-byte checksum field.
		put(entry, 148, String.format("%06o", sum) + "\0 ");
		System.arraycopy(data, 0, entry, 512, data.length);
		return entry;
	}

	/** A tar.gz of regular files. */
	public static byte[] tarGz(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			tar.write(tarEntry(file.getKey(), '0', file.getValue()));
		}
		// Two zero records of 512 bytes end the archive.
		tar.write(new byte[1024]);
		return gzip(tar.toByteArray());
	}

	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}

	private static void put(byte[] target, int offset, String text) {
		// No terminator is written; the zeros already in the target act as NUL padding.
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, target, offset, bytes.length);
	}

	public static String sha256(byte[] data) throws Exception {
		// Signum 1 reads the digest as unsigned, and %064x restores leading zeros, so the result
		// is always 64 hex digits.
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
	}

	/**
	 * Covers only the first length bytes, so tests can get the CRC of a file cut short at its end.
	 */
	public static long crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}

	/** A client jar whose Main-Class is the given class, compiled with the tests. */
	public static byte[] clientJar(Class<?> main) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
		// A nested class maps to a name such as app/Fixtures$RunningClient.class. The jar holds
		// only this one class file, so the main class must not need other test classes at run
		// time.
		String entry = main.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, manifest);
				InputStream classFile = main.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new ZipEntry(entry));
			jar.write(classFile.readAllBytes());
		}
		return out.toByteArray();
	}

	/** A JSON object of the given keys and values. */
	public static byte[] json(String... keysAndValues) {
		JsonObject json = new JsonObject();
		// Arguments are read in key, value pairs, so an odd count throws. Every value is added as
		// a JSON string, versions included.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Waits for the error dialog that the launcher shows, and closes it. */
	public static void closeDialog() throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 s), and disposes the first showing JDialog
		// it finds.
		for (int tries = 0; tries < 100; tries++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					window.dispose();
					return;
				}
			}
			Thread.sleep(100L);
		}
		throw new AssertionError("No dialog was shown.");
	}
}
