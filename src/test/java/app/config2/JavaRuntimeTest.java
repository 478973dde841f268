/*
 * Checks that JavaRuntime accepts the running Java and reports its java.home/bin/java path, and
 * how it reads major versions.
 */
package app.config2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class JavaRuntimeTest {
	@Test
	void theRunningJava17IsTakenAndNamed() throws Exception {
		JavaRuntime.ensureJava(null);
		assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), JavaRuntime.getJavaPath());
	}

	@Test
	void majorVersionsAreRead() {
		// The old 1.x form yields the digit after "1.", newer forms yield their leading number,
		// and text with no leading number yields -1.
		assertEquals(8, JavaRuntime.parseJavaMajorVersion("1.8.0_392"));
		assertEquals(17, JavaRuntime.parseJavaMajorVersion("17.0.2"));
		assertEquals(21, JavaRuntime.parseJavaMajorVersion("21-ea"));
		assertEquals(-1, JavaRuntime.parseJavaMajorVersion("ea"));
	}
}
