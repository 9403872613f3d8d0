package it.alretec.insulinfood;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import it.alretec.insulinfood.ui.DisclaimerActivity;
import it.alretec.insulinfood.ui.SplashActivityNew;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void freshInstallRoutesToDisclaimer() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		SplashActivityNew splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();

		Intent next = nextStarted(splash);
		assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("mode", 0));
	}
}
