package com.pg;

import java.io.File;
import java.net.BindException;
import java.util.Map;

import standin.M365StandIn;

/**
 * Starts the Microsoft 365 stand-in (stubs/servers/standin/M365StandIn.java) for a test class on 127.0.0.1:443, seeded
 * from stubs/m365-seed.json (another seed: -Dm365.seed=file), its keystore beside the truststore the build gives the
 * tests, and points the program's Microsoft settings (MSClientId ...) at its tenant. A test class starts it in
 * {@code @BeforeAll} and stops it in {@code @AfterAll}: each class gets the seeded tenant afresh, and the port is free
 * for other test JVMs in between (tokens the program cached stay good, they are signed with the seeded secret).
 */
public final class MicrosoftStandIn {

	// another test JVM (a parallel build, stubs/start.sh) may hold the port for a while
	private static final long PORT_WAIT_MILLIS = 10 * 60 * 1000L;

	private MicrosoftStandIn() {
	}

	/**
	 * Only a BindException is retried, once a second, until PORT_WAIT_MILLIS (ten minutes) has
	 * passed; any other failure propagates at once. The program's settings are set only after a
	 * successful start.
	 */
	public static M365StandIn start() throws Exception {
		// Requires javax.net.ssl.trustStore to be set. Without it, new File(null) throws
		// NullPointerException.
		File keystore = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(),
				"standin-keystore.p12");
		File seed = new File(System.getProperty("m365.seed", "stubs/m365-seed.json"));
		long deadline = System.currentTimeMillis() + PORT_WAIT_MILLIS;
		M365StandIn standIn = null;
		while (standIn == null) {
			try {
				standIn = M365StandIn.start(seed, keystore);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		for (Map.Entry<String, String> setting : standIn.programSettings().entrySet()) {
			System.setProperty(setting.getKey(), setting.getValue());
		}
		return standIn;
	}
}
