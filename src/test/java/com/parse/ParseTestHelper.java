package com.parse;

/** In package com.parse to reach the SDK's package-private hooks. */
public final class ParseTestHelper {
	private ParseTestHelper() {}

	/** Undoes Parse.initialize(), so the next test's Application can initialise it again. */
	public static void destroy() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// Without ACCESS_NETWORK_STATE granted the command cache has no connectivity notifier.
			ParseCorePlugins.getInstance().reset();
			// Parse.destroy() failed part way; these resets still leave the SDK uninitialised.
			ParsePlugins.reset();
		}
	}

	/** The SDK waits 1 s, doubling, between retries of an unreachable server. */
	public static void setInitialRetryDelay(long ms) {
		// Tests set this low so a call to an unreachable server gives up quickly.
		ParseRequest.setDefaultInitialRetryDelay(ms);
	}
}
