/*
 * Starts a Python stub server as a JUnit rule around each test and kills it afterwards. before()
 * blocks until the script's first output line starts with READY, and stop() can be called mid-test
 * to make the server unreachable.
 */
package it.alretec.insulinfood;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/server/stub_server.py on the port of the app's settings for the time of a test,
 * serving the photo packs of the given folder, if any.
 */
public class StubServer extends ExternalResource {

	private final File mPacks;
	private Process mProcess;

	public StubServer(File packs) {
		mPacks = packs;
	}

	@Override
	protected void before() throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("python3");
		cmd.add("stubs/server/stub_server.py");
		cmd.add("--port");
		cmd.add("18080");
		if (mPacks != null) {
			cmd.add("--packs");
			cmd.add(mPacks.getAbsolutePath());
		}
		// Merging stderr into stdout lets the readiness line, or any error text, arrive on one
		// stream.
		mProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
		if (line == null || !line.startsWith("READY")) {
			throw new IllegalStateException("stub server did not start: " + line);
		}
	}

	@Override
	protected void after() {
		stop();
	}

	public void stop() {
		if (mProcess != null) {
			mProcess.destroy();
			try {
				mProcess.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Clearing the handle makes a second stop do nothing, for example after() following an
			// explicit stop().
			mProcess = null;
		}
	}
}
