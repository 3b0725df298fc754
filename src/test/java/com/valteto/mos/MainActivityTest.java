package com.valteto.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(IDirectUpdateConstants.SP_NAME, 0);
	private final String files = "file://" + app.getFilesDir();

	/** Launches the splash screen and runs its tasks until it hands a page to the web view. */
	static String launch() throws InterruptedException {
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				assertEquals(ValteToWebViewActivity.class.getName(), next.getComponent().getClassName());
				return next.getStringExtra("URL");
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no page was handed to the web view");
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void firstLaunchClearsDataCopiesBundledAppAndOpensIt() throws Exception {
		File data = app.getCacheDir().getParentFile();
		File junk = new File(data, "app_cache/old.bin");
		File storage = new File(data, "app_webview/file__0.localstorage");
		File kept = new File(app.getFilesDir(), "kept.txt");
		for (File f : new File[] { junk, storage, kept }) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		goOffline();

		assertEquals(files + "/updatedFiles/www/index.html", launch());

		assertFalse(junk.exists());
		assertTrue(storage.exists());
		assertTrue(kept.exists());
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "updatedFiles/www/index.html").toPath()))
				.contains("MOS 1.0.0"));
		assertEquals("1.0.0", prefs.getString("Version", null));
		assertEquals("No", prefs.getString("firstTime", null));
		assertEquals("yes", prefs.getString("firstLauncExpVer", null));
	}

	@Test
	public void upgradeCopiesBundledAppAgainAndResetsFlags() throws Exception {
		prefs.edit().putString("firstTime", "No").putString("Version", "0.9.5")
				.putBoolean("EmergencyCheck", true).putString("firstLauncExpVer", "no").commit();
		goOffline();

		assertEquals(files + "/updatedFiles/www/index.html", launch());

		assertTrue(new File(app.getFilesDir(), "updatedFiles/www/index.html").exists());
		assertEquals("1.0.0", prefs.getString("Version", null));
		assertFalse(prefs.getBoolean("EmergencyCheck", true));
		assertEquals("yes", prefs.getString("firstLauncExpVer", null));
	}
}
