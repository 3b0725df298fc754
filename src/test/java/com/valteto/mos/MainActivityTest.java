/*
 * Robolectric tests of the launch flow that MainActivity runs against a SmartwebService on a
 * temporary folder. Each test writes settings and releases into that folder and launches the
 * splash screen. It then waits for the web view activity to start and checks the URL handed over,
 * the shared preferences, the files under updatedFiles/www and what the server logged. The first
 * test creates the server and later tests reuse it. Before every test its logs and folder are
 * emptied, and settings start as backup=true alone.
 */
package com.valteto.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.brivotro.smartweb.directupdate.DirectUpdatePlugin;
import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.smartweb.SmartwebService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static SmartwebService server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(IDirectUpdateConstants.SP_NAME, 0);
	private final String files = "file://" + app.getFilesDir();
	private final File index = new File(app.getFilesDir(), "updatedFiles/www/index.html");

	@Before
	public void pointAppAtServer() throws IOException {
		if (server == null) {
			server = new SmartwebService(Files.createTempDirectory("smartweb").toFile());
			System.setProperty("smartweb.server", server.url());
		}
		server.requests.clear();
		server.devices.clear();
		// Empties the data folder but keeps the folder itself, which the server reads on every
		// request.
		deleteDir(server.data);
		settings("backup=true");
	}

	private static void deleteDir(File dir) {
		// Children go first because File.delete fails on a folder that still has entries.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				deleteDir(f);
			}
			f.delete();
		}
	}

	private static void settings(String lines) throws IOException {
		// Replaces the whole file, so each call drops earlier settings, backup=true included.
		Files.write(new File(server.data, "settings.properties").toPath(), lines.getBytes());
	}

	/** A release on the server; with no index, an empty one. */
	private static void release(String version, String index) throws IOException {
		File www = new File(server.data, "releases/" + version + "/www");
		www.mkdirs();
		if (index != null) {
			Files.write(new File(www, "index.html").toPath(), index.getBytes());
		}
	}

	/**
	 * Runs up to 400 rounds of idling the main looper, calling what and sleeping 25 ms, about 10 s
	 * in all; the first non-null value is returned. Idling first lets results that background
	 * threads posted run before the check.
	 */
	private static <T> T await(Callable<T> what) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	private Intent nextStarted() throws Exception {
		return await(() -> shadowOf(app).getNextStartedActivity());
	}

	/** Launches the splash screen and runs its tasks until it hands a page to the web view. */
	private String launch() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = nextStarted();
		// A browser or any other activity fails here, so launch suits only launches that end in
		// the web view.
		assertEquals(ValteToWebViewActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("URL");
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void firstLaunchClearsDataCopiesBundledAppAndOpensIt() throws Exception {
		// The parent of the cache folder is the app's data folder. Files are planted there to show
		// that the first launch empties app_cache but leaves web view storage and the files folder
		// alone.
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
		assertTrue(read(index).contains("MOS 1.0.0"));
		assertEquals("1.0.0", prefs.getString("Version", null));
		assertEquals("No", prefs.getString("firstTime", null));
		assertEquals("yes", prefs.getString("firstLauncExpVer", null));
	}

	@Test
	public void upgradeCopiesBundledAppAgainAndResetsFlags() throws Exception {
		// The stored 0.9.5 is older than the bundled 1.0.0, so this launch counts as an upgrade
		// although firstTime is No.
		prefs.edit().putString("firstTime", "No").putString("Version", "0.9.5")
				.putBoolean("EmergencyCheck", true).putString("firstLauncExpVer", "no").commit();
		goOffline();

		assertEquals(files + "/updatedFiles/www/index.html", launch());

		assertTrue(index.exists());
		assertEquals("1.0.0", prefs.getString("Version", null));
		assertFalse(prefs.getBoolean("EmergencyCheck", true));
		assertEquals("yes", prefs.getString("firstLauncExpVer", null));
	}

	@Test
	public void noUpdateOpensUpdatedIndex() throws Exception {
		// Same version as the app, so the server answers 02 with availability no.
		release("1.0.0", "same");

		assertEquals(files + "/updatedFiles/www/index.html", launch());

		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("CheckForUpdate?appUUID="));
		// The & on both sides checks that appVersion is a whole parameter in the middle, not a
		// prefix of another.
		assertTrue(server.requests.get(0).contains("&appVersion=1.0.0&"));
		assertTrue(read(index).contains("MOS 1.0.0"));
	}

	@Test
	public void versionIsReportedOnceUntilServerConfirms() throws Exception {
		// No release exists, so there is no update, but the version is still reported. After the
		// server's 01 answer firstLauncExpVer is no, and the next launch reports nothing.
		launch();
		assertEquals("no", prefs.getString("firstLauncExpVer", null));
		assertEquals("1.0.0", server.devices.values().iterator().next());

		server.devices.clear();
		launch();
		assertTrue(server.devices.isEmpty());
	}

	@Test
	public void forcedUpdateBacksUpUnpacksStoresAndReportsVersion() throws Exception {
		// 1.0.1 is newer than 1.0.0 and neither storeUrl nor emergency is set, so the server
		// offers it with code 02 and backup true.
		release("1.0.1", "MOS 1.0.1");

		assertEquals(files + "/updatedFiles/www/index.html", launch());

		assertEquals("MOS 1.0.1", read(index));
		assertEquals("1.0.1", prefs.getString("Version", null));
		assertEquals("No", prefs.getString("UpdateStatus", null));
		assertFalse(prefs.getBoolean("EmergencyCheck", true));
		assertEquals("1.0.1", server.devices.values().iterator().next());
		assertFalse(new File(app.getFilesDir(), "backup/backup.zip").exists());
	}

	@Test
	public void failedDownloadRestoresBackupAndOpensErrorPage() throws Exception {
		// An empty release zips to folder entries only, which the app treats as a failed download.
		release("1.0.1", null);

		assertEquals(files + "/updatedFiles/www/login.html#updateError", launch());

		assertEquals("yes", prefs.getString("UpdateStatus", null));
		assertEquals("1.0.0", prefs.getString("Version", null));
		assertTrue(read(index).contains("MOS 1.0.0"));
		assertTrue(new File(app.getFilesDir(), "updatedFiles/www/login.html").exists());

		// With no backup (a file stands where its folder goes), the files are not deleted.
		File backup = new File(app.getFilesDir(), "backup");
		deleteDir(backup);
		backup.delete();
		backup.createNewFile();
		assertEquals(files + "/updatedFiles/www/login.html#updateError", launch());
		assertTrue(read(index).contains("MOS 1.0.0"));
	}

	@Test
	public void emergencyUpdateIsStoredAndLaterLaunchesSkipTheServer() throws Exception {
		// Overwrites backup=true, so the server answers backup false, and code 01 with a FileName.
		settings("emergency=true");
		release("1.0.1", "MOS 1.0.1");

		assertEquals(files + "/updatedFiles/www/index.html", launch());
		assertEquals("MOS 1.0.1", read(index));
		assertTrue(prefs.getBoolean("EmergencyCheck", false));
		// Version stays 1.0.0 although the files are 1.0.1; EmergencyCheck is what marks the
		// update.
		assertEquals("1.0.0", prefs.getString("Version", null));

		server.requests.clear();
		assertEquals(files + "/updatedFiles/www/index.html", launch());
		prefs.edit().putString("UpdateStatus", "Yes").commit();
		assertEquals(files + "/updatedFiles/www/login.html#updateError", launch());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void inactiveDeviceAndMaintenanceOpenTheirPages() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		// The second entry is device1 followed by YOUR_APP_ID, so it matches the appUUID built
		// from the ANDROID_ID set above.
		settings("inactive=other, device1YOUR_APP_ID");
		release("1.0.1", "MOS 1.0.1");
		assertEquals(files + "/updatedFiles/www/login.html#deviceInactive", launch());

		// Drops the inactive list. Maintenance is checked before it and before any release, so
		// 1.0.1 is never installed.
		settings("maintenance=true");
		assertEquals(files + "/updatedFiles/www/login.html#serverMaintenance", launch());
		assertEquals("1.0.0", prefs.getString("Version", null));
	}

	@Test
	public void storeUpdateAlertOpensServerUrlOrErrorPageWhenOffline() throws Exception {
		// The & is sent escaped as &amp; in the XML, so getting the same URL back shows that the
		// app unescapes it.
		settings("storeUrl=https://store.example/mos?id=1&v=2");
		release("1.0.1", "MOS 1.0.1");
		for (boolean online : new boolean[] { true, false }) {
			Robolectric.buildActivity(MainActivity.class).setup();
			AlertDialog alert = await(() -> {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest instanceof ProgressDialog || latest == null || !latest.isShowing() ? null : latest;
			});
			assertEquals("Update Available", shadowOf(alert).getTitle());
			assertEquals(IDirectUpdateConstants.STORE_UPDATE_ALERT_MSG, shadowOf(alert).getMessage());
			if (!online) {
				// Going offline after the alert shows but before the tap makes the tap itself meet
				// the offline case.
				goOffline();
			}
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			Intent next = nextStarted();
			if (online) {
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				assertEquals("https://store.example/mos?id=1&v=2", next.getDataString());
			} else {
				assertEquals(files + "/updatedFiles/www/login.html#updateError", next.getStringExtra("URL"));
			}
		}
		assertTrue(read(index).contains("MOS 1.0.0"));
	}

	@Test
	public void compareVersionIsTrueOnlyForANewerAppVersion() {
		assertFalse(DirectUpdatePlugin.compareVersion("1.0.0", "1.0.0"));
		assertTrue(DirectUpdatePlugin.compareVersion("1.0.9", "1.1.0"));
		// Parts compare as numbers, so 10 beats 9; a longer version with an extra part is newer,
		// as 1.0 against 1.0.1 shows.
		assertTrue(DirectUpdatePlugin.compareVersion("1.9", "1.10"));
		assertFalse(DirectUpdatePlugin.compareVersion("2.0.0", "1.9.9"));
		assertTrue(DirectUpdatePlugin.compareVersion("1.0", "1.0.1"));
		assertFalse(DirectUpdatePlugin.compareVersion("1.0.1", "1.0"));
	}
}
