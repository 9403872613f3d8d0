/*
 * Checks the photo update screen under Robolectric against a stub server that serves zip packs
 * from a fresh directory. Each test writes numbered packs with Packs.pack and starts the screen
 * with storage permission granted. It then taps the download button to get the server's answer in
 * a dialog, accepts it, and waits until the button is enabled again. Outcomes are read from the
 * state text, the photos unpacked into InsAndFood on external storage, and the stored image
 * version. Some tests reach static state that outlives one screen: UpdateService.mListener and
 * IFHelper.updateState.
 */
package it.alretec.insulinfood.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.R;
import it.alretec.insulinfood.StubServer;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.services.OnUpdateServiceListener;
import it.alretec.insulinfood.services.UpdateService;
import it.alretec.insulinfood.ui.UpdatesActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Native graphics, so the bitmaps that Packs.png draws and compresses become real PNG images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdatesTest extends AppTestBase {

	/**
	 * Filler of 786432 bytes, three quarters of 1048576; the offer for two such packs is expected
	 * to read " 1.5 " and for one " 0.75 ".
	 */
	private static final int THREE_QUARTERS_MB = 786432;

	/**
	 * One directory per test instance, so packs written by one test are never served to another.
	 * The initializer block runs before the server field below, so the directory exists when the
	 * rule is built.
	 */
	private final File packs = new File("target/packs-" + System.nanoTime());
	{ packs.mkdirs(); }
	/**
	 * The stub serves whatever sits in packs. aPlainErrorReplyToTheCheckShowsTheError stops it and
	 * listens on port 18080 itself, so that is where the app's check goes.
	 */
	@Rule
	public final StubServer server = new StubServer(packs);

	private UpdatesActivity start() {
		// Granting first keeps the permission explanation from appearing; otherwise it would be
		// the latest dialog that check compares against.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(UpdatesActivity.class).setup().get();
	}

	/** Taps the button that asks the server, and returns the dialog with its answer. */
	private AlertDialog check(UpdatesActivity a) throws Exception {
		// Compared by identity below: the wait ends only when a different dialog object is the
		// latest, so a dialog left from an earlier check cannot pass for the new answer.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.download_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Accepts the offered download and waits until it has ended; returns the state texts shown. */
	private List<String> download(UpdatesActivity a, AlertDialog offer) throws Exception {
		final TextView state = a.findViewById(R.id.state_tv);
		final List<String> texts = new ArrayList<String>();
		// Records every text the state view takes while the download runs, so progress lines such
		// as "Aggiornamento 1 di 2 (100%)" are seen even after later texts replace them.
		state.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) { texts.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		tap(offer);
		final View button = a.findViewById(R.id.download_btn);
		// A disabled button stands for a running download. waitFor is repeated up to six times and
		// stops as soon as the button is enabled, so a download longer than one wait still ends
		// here.
		for (int i = 0; i < 6 && !button.isEnabled(); i++) {
			waitFor(button::isEnabled);
		}
		return texts;
	}

	private static void tap(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs every task queued on the main looper, so the effects of the click are on screen
		// when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Accepts the offered download, running the click alone so that no download has ended yet. */
	private static void accept(AlertDialog offer) {
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs only the next main-looper task, unlike tap, which idles the whole queue.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static File photo(String name) {
		return new File(Environment.getExternalStorageDirectory(), "InsAndFood/" + name);
	}

	private int version() {
		// Reads 0 when nothing is stored. After an update it equals the number of the last pack
		// unpacked: 2 after packs 1 and 2, 1 when pack 2 fails.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("key_image_version", 0);
	}

	@Test
	public void writePermissionIsExplainedAndItsRefusalClosesTheScreen() {
		// Built without granting the permission, so the screen first shows the explanation.
		// Tapping it requests the permission, and the denial must finish the screen.
		UpdatesActivity a = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ask_permission_storage), message(explanation));

		tap(explanation);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
	}

	@Test
	public void twoPacksAreDownloadedAndUnzippedThenTheCheckSaysUpToDate() throws Exception {
		// Pack 1 holds food 1 at 30, 50 and 80, and pack 2 holds food 11 at 100, 150 and 200. The
		// name pads the id to five digits, so id 1 with quantity 30 becomes "00001" plus "30",
		// giving "0000130.png".
		Packs.pack(packs, 1, THREE_QUARTERS_MB, 1, 30, 50, 80);
		Packs.pack(packs, 2, THREE_QUARTERS_MB, 11, 100, 150, 200);
		UpdatesActivity a = start();

		AlertDialog offer = check(a);
		assertEquals(app.getString(R.string.download_part_1) + " 1.5 " + app.getString(R.string.download_part_2), message(offer));
		List<String> texts = download(a, offer);

		assertTrue(texts.contains("Aggiornamento 1 di 2 (100%)"));
		assertTrue(texts.contains("Aggiornamento 2 di 2 (100%)"));
		assertEquals(app.getString(R.string.update_success), ((TextView) a.findViewById(R.id.state_tv)).getText().toString());
		assertTrue(photo("0000130.png").isFile() && photo("1.png").isFile() && photo("00011200.png").isFile());
		assertFalse(photo("1.zip").exists() || photo("2.zip").exists());
		assertEquals(2, version());

		// With version 2 stored and no pack 3 on the server, a second check finds nothing newer.
		assertEquals(app.getString(R.string.update_up_to_date), message(check(a)));
	}

	@Test
	public void serverOutOfReachShowsTheError() throws Exception {
		Packs.pack(packs, 1, 10, 1, 30);
		UpdatesActivity a = start();
		AlertDialog offer = check(a);
		// Stopping after the offer makes the download itself fail, not the check. The version
		// stays 0 and the next check reports the error too.
		server.stop();
		download(a, offer);
		assertEquals(app.getString(R.string.update_error), ((TextView) a.findViewById(R.id.state_tv)).getText().toString());

		assertEquals(app.getString(R.string.update_error), message(check(a)));
		assertEquals(0, version());
	}

	@Test
	public void onlyPacksNewerThanTheStoredVersionAreFetched() throws Exception {
		// Version 1 is stored, so only pack 2 is offered: " 0.75 ", shown as 1 of 1, and food 1's
		// photo is never written.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_image_version", 1).commit();
		Packs.pack(packs, 1, 10, 1, 30);
		Packs.pack(packs, 2, THREE_QUARTERS_MB, 11, 100);
		UpdatesActivity a = start();

		AlertDialog offer = check(a);
		assertTrue(message(offer).contains(" 0.75 "));
		assertTrue(download(a, offer).contains("Aggiornamento 1 di 1 (100%)"));
		assertTrue(photo("00011100.png").isFile());
		assertFalse(photo("0000130.png").exists());
		assertEquals(2, version());

		// A pack added later is offered on the next check and raises the version to 3.
		Packs.pack(packs, 3, 10, 3, 120);
		download(a, check(a));
		assertTrue(photo("00003120.png").isFile());
		assertEquals(3, version());
	}

	@Test
	public void aPackThatCannotBeUnzippedStopsTheUpdate() throws Exception {
		Packs.pack(packs, 1, 10, 1, 30);
		byte[] zip = Files.readAllBytes(Packs.pack(packs, 2, THREE_QUARTERS_MB, 11, 100).toPath());
		// Overwrites pack 2 with the first half of its bytes, which cuts off the central directory
		// that a zip keeps at its end.
		Files.write(new File(packs, "2.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
		Packs.pack(packs, 3, 10, 3, 120);
		UpdatesActivity a = start();

		download(a, check(a));
		// Packs are applied in order. Pack 1 is unpacked and stored as version 1, and pack 3,
		// which comes after the broken one, is never unpacked.
		assertEquals(1, version());
		assertTrue(photo("0000130.png").isFile());
		assertFalse(photo("00003120.png").exists());
	}

	@Test
	public void theServiceCallsTheScreenOnTheMainThreadOnly() throws Exception {
		Packs.pack(packs, 1, 10, 1, 30);
		Packs.pack(packs, 2, 10, 11, 100);
		final UpdatesActivity a = start();
		// accept leaves the download's callbacks unrun, so the proxy below is in place before any
		// of them reaches the screen.
		accept(check(a));
		final List<String> offMain = new Vector<String>();
		// Each listener call made off the main looper has its name recorded, and every call is
		// then forwarded to the screen. The invoke needs the screen to implement
		// OnUpdateServiceListener, and Vector synchronises adds coming from several threads.
		UpdateService.mListener = (OnUpdateServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OnUpdateServiceListener.class }, (proxy, m, args) -> {
					if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(m.getName());
					return m.invoke(a, args);
				});
		waitFor(a.findViewById(R.id.download_btn)::isEnabled);
		assertEquals(app.getString(R.string.update_success), ((TextView) a.findViewById(R.id.state_tv)).getText().toString());
		// An empty list means no callback ran off the main thread.
		assertEquals("[]", offMain.toString());
	}

	@Test
	public void aPackThatCannotBeUnzippedAfterTheScreenIsLeftCanBeTriedAgain() throws Exception {
		byte[] zip = Files.readAllBytes(Packs.pack(packs, 1, THREE_QUARTERS_MB, 1, 30).toPath());
		Files.write(new File(packs, "1.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The controller is kept so the screen can be paused, stopped and destroyed while the
		// broken pack is still being handled.
		ActivityController<UpdatesActivity> left = Robolectric.buildActivity(UpdatesActivity.class).setup();
		accept(check(left.get()));
		left.pause().stop().destroy();
		// IFHelper.updateState is static and survives the destroyed screen. Once it returns to 0,
		// a new screen must show the download button enabled.
		waitFor(() -> IFHelper.updateState == 0);
		assertTrue(start().findViewById(R.id.download_btn).isEnabled());
	}

	@Test
	public void aPlainErrorReplyToTheCheckShowsTheError() throws Exception {
		UpdatesActivity a = start();
		server.stop();
		// After the stub stops, a bare server on port 18080 answers every path with status 200 and
		// the six bytes of "Errore". The check must report this as an error.
		HttpServer web = HttpServer.create(new InetSocketAddress(18080), 0);
		web.createContext("/", x -> {
			x.sendResponseHeaders(200, 6);
			x.getResponseBody().write("Errore".getBytes());
			x.close();
		});
		web.start();
		try {
			assertEquals(app.getString(R.string.update_error), message(check(a)));
		} finally {
			// Stopped in finally, so the port is free for later tests even when the assertion
			// fails.
			web.stop(0);
		}
	}

	@Test
	public void noDialogIsShownWhenTheScreenIsLeftDuringTheCheck() throws Exception {
		Packs.pack(packs, 1, 10, 1, 30);
		UpdatesActivity a = start();
		View button = a.findViewById(R.id.download_btn);
		button.performClick();
		// The screen is finished while the check runs. Since start granted the permission, no
		// explanation dialog exists, so a null latest dialog means the answer was never shown.
		a.finish();
		waitFor(button::isEnabled);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
