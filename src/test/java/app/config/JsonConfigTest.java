/*
 * Checks JsonConfig's ${name} placeholders. They resolve through chains (base to dir to jar), and
 * an absent key returns null. A reference to a missing key, a reference cycle, or a field that is
 * not a plain value each throws IllegalArgumentException with the message shown.
 */
package app.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JsonConfigTest {
	@Test
	void placeholdersResolveNestedAndFailWhenMissingCircularOrNotAValue() {
		JsonConfig config = new JsonConfig(JsonParser.parseString("{\"base\":\"http://host\",\"dir\":\"${base}/files\","
				+ "\"jar\":\"${dir}/a.jar\",\"broken\":\"${nowhere}\",\"a\":\"${b}\",\"b\":\"${a}\",\"list\":[1]}")
				.getAsJsonObject());
		assertEquals("http://host/files/a.jar", config.get("jar"));
		assertNull(config.get("absent"));
		assertEquals("Missing configuration field: nowhere",
				assertThrows(IllegalArgumentException.class, () -> config.get("broken")).getMessage());
		// The cycle between a and b is reported with the name the lookup started from.
		assertEquals("Circular configuration reference: a",
				assertThrows(IllegalArgumentException.class, () -> config.get("a")).getMessage());
		assertEquals("Configuration field must be a value: list",
				assertThrows(IllegalArgumentException.class, () -> config.get("list")).getMessage());
	}
}
