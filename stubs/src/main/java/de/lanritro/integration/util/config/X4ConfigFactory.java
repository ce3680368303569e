// Stand-in for the X4 server's configuration: settings are Java system properties, with the server's defaults.
package de.lanritro.integration.util.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class X4ConfigFactory {

	private static final X4ConfigFactory INSTANCE = new X4ConfigFactory();
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	static {
		DEFAULTS.put("x4.xstore.repositoryPath", "X4DB");
		DEFAULTS.put("x4.xstore.readOnlyRepositories", "");
		DEFAULTS.put("x4.version", "6.0.0");
		DEFAULTS.put("x4.http.port", "8080");
		DEFAULTS.put("x4.legacy.jdbcUrl", "jdbc:h2:mem:legacy;DB_CLOSE_DELAY=-1");
	}

	public static X4ConfigFactory get() {
		return INSTANCE;
	}

	/** Sets every unset setting to the server's default. */
	public static void applyDefaults() {
		DEFAULTS.forEach((key, value) -> {
			if (System.getProperty(key) == null) {
				System.setProperty(key, value);
			}
		});
	}

	public String getValue(String key) {
		return System.getProperty(key, DEFAULTS.get(key));
	}
}
