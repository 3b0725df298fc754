/*
 * Keeps an app's web resources in an updatedFiles folder under the app's files directory and
 * refreshes them from a server. copyAsset runs first: it reads the bundled version string, seeds
 * updatedFiles from the APK assets on first launch, and copies them again when the bundled version
 * is newer than the stored "Version" preference. checkForUpdate then asks the server and leaves
 * its status code, server version, token and backup flag in fields. downloadZip reads those fields
 * to fetch a zip, optionally back up and clear the current files, unpack the stream and either
 * record the new version or restore the backup. SharedPreferences keys Version, firstTime,
 * firstLauncExpVer and EmergencyCheck carry state between launches.
 */
package com.brivotro.smartweb.directupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.brivotro.smartweb.directupdate.exception.PluginNotInitializedException;
import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;
import com.brivotro.smartweb.directupdate.intf.ProgressListener;
import com.example.directupdateplugin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectUpdatePlugin {
	private static final String TAG = "DirectUpdatePlugin";
	/**
	 * Set only by copyAsset; until then it is null, so every getString("Version",
	 * strAppManifestVersion) call in other methods falls back to null.
	 */
	private String strAppManifestVersion;
	private String strServerVersion = "";
	/**
	 * Whitespace-stripped status from the last checkForUpdate; downloadZip uses "02" to store the
	 * new Version and "01" to set EmergencyCheck instead.
	 */
	private String strCheckForUpdateStatusCode;
	/**
	 * Compared to "true" ignoring case; checkForUpdate sets it to "false" when the response has no
	 * backup element.
	 */
	private String strBackupStatus = "";
	private String strDeviceId = "";
	private String strToken = "";
	public String strServerUrl = "";
	public String strFile = "";
	private String strAppID = "YOUR_APP_ID";
	/**
	 * boolBackup tells downloadZip whether a backup zip was written for this download and so
	 * whether it can restore; boolStatus is downloadZip's result.
	 */
	boolean boolBackup, boolStatus;
	/**
	 * Content length of the download response, used as the divisor for progress percentages.
	 */
	private int intLengthOfFile;
	InputStream instream = null;
	Context context;
	SharedPreferences setting;
	/**
	 * writeDownloadedFile calls it for every chunk with no null check, so it has to be set through
	 * setProgressListener before downloadZip.
	 */
	ProgressListener progressListener;

	/**
	 * Instantiates a new direct update plugin.
	 * 
	 * @param context
	 *            the context
	 * @param setting
	 *            the setting
	 * @throws PluginNotInitializedException
	 */
	public DirectUpdatePlugin(Context context, SharedPreferences setting)
			throws PluginNotInitializedException {
		// Only stores the arguments; nothing here can throw.
		this.context = context;
		this.setting = setting;
	}

	/**
	 * <B>Description :</B> Copies the bundled resources to the internal
	 * directory when the built-in version is newer than the updated one.
	 * 
	 * @throws PluginNotInitializedException
	 *             if the plugin could not be initialized
	 */
	public void copyAsset() throws PluginNotInitializedException {
		/** get App Built-in HTML version */
		strAppManifestVersion = context.getResources().getString(
				R.string.direct_update_version);
		// Must follow the read above, because on first launch init writes strAppManifestVersion
		// into the Version preference.
		if (!init(context, setting)) {
			throw new PluginNotInitializedException("Plugin Not Initialized.");
		}

		// Defaults to the bundled version, so with no stored Version both strings match and
		// compareVersion returns false.
		String strDirectUpdateVersion = setting.getString("Version",
				strAppManifestVersion);
		/** compare update and App Built-in version. **/
		boolean compareVersion = DirectUpdatePlugin.compareVersion(
				strDirectUpdateVersion, strAppManifestVersion);
		// True when the bundled version is newer, e.g. stored "1.2" and bundled "1.3"; right after
		// a first-launch init both are equal, so the assets are not copied twice.
		if (compareVersion) {
			try {
				/* Copy files to data folder if Direct updated version is old */
				if (!copyFileOrDir(""))
					throw new IOException("Bundled resources not copied");
				/* Update the package version with No updates */
				setting.edit().putString("Version", strAppManifestVersion)
						.commit();
				/* Update EmergengyComplete as false */
				setting.edit().putBoolean("EmergencyCheck", false).commit();
				// Resets the flag that exposeAppVersion turns to "no" once the server answers
				// "01".
				setting.edit().putString("firstLauncExpVer", "yes").commit();
			} catch (Exception e) {
				// Failures are only logged and Version stays old, so the next call compares again
				// and retries the copy.
				Log.d(TAG, " METHOD: copyAsset-compareVersion; ERROR: "
						+ e.toString());
			}
		}

	}

	/**
	 * Compare version.
	 * 
	 * @param strUpdateVersion
	 *            the str update version
	 * @param strNewAppVersion
	 *            the str new app version
	 * @return true, if strNewAppVersion is newer than strUpdateVersion
	 */
	/*
	 * The first loop goes through major/minor/patch until it finds a pair that
	 * differs. Then it makes the simple comparison.
	 */
	public static boolean compareVersion(String strUpdateVersion,
			String strNewAppVersion) {
		// Identical strings short-circuit to false, so parsing happens only for differing
		// versions.
		if (strNewAppVersion.equals(strUpdateVersion)) {
			return false;
		}
		// Splits on literal dots; every part compared below goes through Integer.parseInt, so a
		// non-numeric part throws NumberFormatException to the caller.
		String[] arrAppManifestVersion = strNewAppVersion.split("\\.");
		String[] arrDirectUpdateVersion = strUpdateVersion.split("\\.");

		int len = Math.min(arrAppManifestVersion.length,
				arrDirectUpdateVersion.length);
		// Compares parts numerically, not as text: new "1.10" against update "1.9" returns true at
		// index 1 because 10 > 9.
		for (int i = 0; i < len; i++) {
			if (Integer.parseInt(arrAppManifestVersion[i]) > Integer
					.parseInt(arrDirectUpdateVersion[i])) {
				return true;
			}
			if (Integer.parseInt(arrAppManifestVersion[i]) < Integer
					.parseInt(arrDirectUpdateVersion[i])) {
				return false;
			}
		}
		// All shared parts are equal here, so the longer one wins: new "1.2.1" against "1.2" gives
		// true, new "1.2" against "1.2.1" gives false.
		if (arrAppManifestVersion.length > arrDirectUpdateVersion.length) {
			return true;
		}
		if (arrAppManifestVersion.length < arrDirectUpdateVersion.length) {
			return false;
		}
		// Same length and equal numbers but different text, e.g. "1.02" against "1.2", counts as
		// not newer.
		return false;
	}

	/**
	 * Expose app version.
	 */
	public void exposeAppVersion() {
		String existingVersion = setting.getString("Version",
				strAppManifestVersion);
		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// appUUID is the ANDROID_ID with strAppID appended directly, with no separator, the same
		// form checkForUpdate and downloadZip send.
		String exposeUrl = IDirectUpdateConstants.EXPOSEURL
				+ "appUUID="
				+ android_id
				+ strAppID
				+ "&appVersion=" + existingVersion;
		HttpClient httpclient = null;
		try {
			httpclient = HttpClientProvider.newInstance();
			HttpGet httpget = new HttpGet(exposeUrl);

			// Only an SSLException leads to another attempt; any response, whatever its status,
			// ends the loop through the break.
			for (int i = 0; i < IDirectUpdateConstants.CONNECTION_MAX_RETRIES; i++) {
				try{
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(instream);
					doc.getDocumentElement().normalize();
					NodeList nList = doc
							.getElementsByTagName("updateDevice");
					// Reads the first updateDevice element; if it or its statusCode is missing,
					// the exception reaches the outer catch and ends all attempts.
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String statusCode = eElement.getElementsByTagName("statusCode")
							.item(0).getTextContent();
					statusCode = statusCode.replaceAll("\\s+", "");
					if (statusCode.equals("01")) {
						setting.edit().putString("firstLauncExpVer", "no")
								.commit();
					}
				}
			}
			break;
				}
		catch (SSLException e) {
			// retry after a short pause
			e.printStackTrace();
			// An interrupt during this pause also ends the method through the outer catch.
			Thread.sleep(500);
		}
			}
			
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after the retries run out.
			safeClose(httpclient);
		}
	}

	/**
	 * Inits the.
	 * 
	 * @param context
	 *            the context
	 * @param setting
	 *            the setting
	 * @return true, if successful
	 */
	private boolean init(Context context, SharedPreferences setting) {

		// Stays true after the first launch, since only the first-launch branch does any work.
		boolean init = true;
		/* Intialize Direct Update Version With App Build In Update Version */
		String firstTime = setting.getString("firstTime", "yes");
		// A missing firstTime key counts as first launch.
		if (firstTime.equalsIgnoreCase("yes")) {
			setting.edit().putString("Version", strAppManifestVersion)
					.commit();
			setting.edit().putString("firstLauncExpVer", "yes").commit();
			setting.edit().putBoolean("EmergencyCheck", false).commit();
			// firstTime is set to "No" before the copy runs, and Version already equals the
			// bundled version, so after a failed first copy the later compareVersion step does not
			// copy again.
			setting.edit().putString("firstTime", "No").commit();
			boolean copyAssetFlag;
			try {
				// An empty path makes copyFileOrDir walk the whole asset root.
				copyAssetFlag = copyFileOrDir("");
				if (!copyAssetFlag) {
					init = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				init = false;
			}
		}
		return init;
	}

	/**
	 * Delete recursive.
	 * 
	 * @param fileOrDirectory
	 *            the file or directory
	 */
	public void deleteRecursive(File fileOrDirectory) {
		// Children are removed first so a directory is empty when its own delete runs; a directory
		// still holding one of the kept files stays because File.delete fails on non-empty
		// directories.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		// the fallback images and the error page are kept
		if (!fileOrDirectory.getName().equals("body-bg.jpg")
				& !fileOrDirectory.getName().equals("error@2x.png")
				& !fileOrDirectory.getName().equals("logohome@2x.png") & !fileOrDirectory
				.getName().equals("error.html")) {
			// The names above are matched at any depth, so a kept file in a subfolder also keeps
			// that subfolder.
			fileOrDirectory.delete();
		}
	}

	/**
	 * Download zip.
	 * 
	 * @return true, if successful
	 */
	public boolean downloadZip() {

		HttpClient httpclient = null;
		/**
		 * SmartWeb - Server Path
		 **/
		String updatedFileUrl = "";
		HttpEntity entity = null;
		try {
			httpclient = HttpClientProvider.newInstance();
			// Token, device id and server version come from the last checkForUpdate; without that
			// call they are empty strings.
			updatedFileUrl = IDirectUpdateConstants.DOWNLOAD_URL
					+ "token="
					+ strToken
					+ "&appUUID="
					+ strDeviceId
					+ strAppID
					+ "&appVersion=" + strServerVersion;

			// Only an SSLException leads to another attempt, after a 500 ms pause; any response
			// breaks out.
			for (int i = 0; i < IDirectUpdateConstants.CONNECTION_MAX_RETRIES; i++) {
				try {
					HttpGet httpget = new HttpGet(updatedFileUrl);
					HttpResponse response = httpclient.execute(httpget);
					entity = response.getEntity();

					StatusLine sl = response.getStatusLine();
					int code = sl.getStatusCode();
					// getContentLength returns -1 when the length is unknown; the value is cast to
					// int for the progress maths.
					intLengthOfFile = (int) entity.getContentLength();
					if (code == HttpStatus.SC_OK) {

						/** backup all current resources **/
						if (strBackupStatus.equalsIgnoreCase("true")) {
							boolBackup = backupfiles();

							File deleteWWW = new File(context
									.getApplicationContext().getFilesDir()
									+ "/updatedFiles/www");
							if (boolBackup)
								deleteRecursive(deleteWWW);

						} else {
							boolBackup = false;
						}

					} else {
						boolStatus = false;
					}
					break;

				} catch (SSLException e) {
					e.printStackTrace();
					Thread.sleep(500);
				}
			}
			// Null when every attempt threw SSLException or the response carried no body.
			if (entity != null) {
				InputStream instream = entity.getContent();
				// writes the stream data as individual files
				boolean writeSucc = writeDownloadedFile(instream);
				if (writeSucc) {
					boolStatus = true;
					// With "02" the downloaded version becomes the stored Version; with "01" only
					// EmergencyCheck is set and Version keeps its value.
					if (strCheckForUpdateStatusCode != null
							&& strCheckForUpdateStatusCode.trim()
									.equals("02")) {
						setting.edit()
								.putString("Version", strServerVersion)
								.commit();
					} else if (strCheckForUpdateStatusCode != null
							&& strCheckForUpdateStatusCode.trim().equals(
									"01")) {
						setting.edit().putBoolean("EmergencyCheck", true)
								.commit();
					}
					if (strBackupStatus.equalsIgnoreCase("true")) {
						try {
							File backupFile = new File(context
									.getApplicationContext().getFilesDir()
									+ File.separator + "backup"
									+ File.separator + "backup.zip");
							// The backup is no longer needed once the new files are in place; a
							// failed delete is ignored.
							backupFile.delete();

						} catch (Exception e) {
						}

					}
				} else {
					boolStatus = false;
					// On a failed write the backup is unpacked over updatedFiles; unzip strips the
					// "Files/" prefix the backup entry names carry.
					if (boolBackup) {

						String zipFile = context.getApplicationContext()
								.getFilesDir().getPath()
								+ File.separator
								+ "backup"
								+ File.separator
								+ "backup.zip"; // Your zip file
												// location.
						String location = context.getApplicationContext()
								.getFilesDir().getPath()
								+ File.separator + "updatedFiles" + File.separator;

						unzip(zipFile, location);
					}

				}
			} else {
				boolStatus = false;
			}
		} catch (Exception e) {
			// Any other failure, including an interrupted pause, reports false.
			boolStatus = false;
		} finally {
			safeClose(httpclient);
		}
		return boolStatus;
	}

	/**
	 * <B>Description :</B> Zips the current resources into the backup
	 * directory.
	 * 
	 * @return true, if the backup was written
	 */
	boolean backupfiles() {

		File backupDirectory = new File(context.getApplicationContext()
				.getFilesDir().getPath() + File.separator + "backup");
		File sourceDirectory = new File(context.getApplicationContext()
				.getFilesDir().getPath() + File.separator + "updatedFiles");
		/**
		 * Creation Of Back Up Folder for Resource Files
		 **/
		if (!backupDirectory.exists()) {
			backupDirectory.mkdirs();
		}

		/**
		 * Deletion of Existing File
		 **/
		File zip = new File(backupDirectory, "backup.zip");
		// A failed delete is ignored; the FileOutputStream opened below truncates the file anyway.
		if (zip.exists()) {

			boolean boolDeletionFile = zip.delete();
			if (!boolDeletionFile) {
				// User Can delete manually or unable to delete a file
			}
		}
		boolean backupFlag = false;
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
			try {
				// Passing the backup folder as dest sets the entry names, as worked through in
				// zip.
				zip(sourceDirectory, backupDirectory, zos);
			} finally {
				zos.close();
			}
			// Reached only when zipping and closing both succeed.
			backupFlag = true;

		} catch (Exception e) {
		}
		return backupFlag;

	}

	/**
	 * Zip.
	 * 
	 * @param src
	 *            the src
	 * @param dest
	 *            the dest
	 * @param zos
	 *            the zos
	 */
	private void zip(File src, File dest, ZipOutputStream zos)
			throws IOException {
		// If updatedFiles does not exist listFiles returns null and the loop throws, which
		// backupfiles turns into false.
		File[] files = src.listFiles();
		byte[] buffer = new byte[8192];
		int len;
		for (File file : files) {
			if (file.isDirectory()) {
				zip(file, dest, zos);
			} else {

				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					// The name drops dest's path length plus one from the file path; for dest
					// F/backup and file F/updatedFiles/www/a.html the cut starts at the F of
					// "updatedFiles", giving "Files/www/a.html".
					ZipEntry entry = new ZipEntry(file.getPath().substring(
							dest.getPath().length() + 1));
					zos.putNextEntry(entry);
					while (-1 != (len = in.read(buffer))) {
						zos.write(buffer, 0, len);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrowing as IOException stops the whole walk, so backupfiles reports
					// failure instead of a partial success.
					throw new IOException(e.toString());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	/**
	 * Gets the deviceId.
	 * 
	 * @return the deviceId
	 */
	public String getDeviceId() {
		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

	/**
	 * <B>Description :</B> Asks the server for an update and reads the update
	 * details.
	 * 
	 * @return strUpdateMode
	 */
	public String checkForUpdate() {

		// Returned when no branch below sets another mode.
		String strUpdateMode = "no";
		String strDeviceType, strAndroidOS;
		// DIFFERENT ANDROID BUILD-IN VERSION
		strDeviceType = "Phone";
		strAndroidOS = Build.VERSION.RELEASE;
		HttpClient httpclient = null;
		// Also fills the strDeviceId field that downloadZip sends later.
		strDeviceId = getDeviceId();
		Log.i("device id", ": " + strDeviceId);

		String strCurrentVersion = setting.getString("Version",
				strAppManifestVersion);// CURRENT VERSION - PREFERENCES + APP
										// MANIFEST VERSION

		// SmartWeb - Server Path
		String updateCheckUrl = IDirectUpdateConstants.CHECK_FOR_UPDATE_URL
				+ "appUUID="
				+ strDeviceId
				+ strAppID
				+ "&appVersion="
				+ strCurrentVersion
				+ "&deviceId="
				+ strDeviceId
				+ "&appId="
				+ strAppID
				+ "&deviceType="
				+ strDeviceType
				+ "&deviceOSVersion="
				+ strAndroidOS
				+ "&deviceOS="
				+ "android"
				+ "&deviceToken=androidDeviceToken" + "&userName=" + "User"
				+ "&deviceLocation=" + "india";
		Log.i("checkForUpdate URL", updateCheckUrl);
		// permitAll lets the network calls below run on the calling thread without StrictMode
		// penalties; the policy stays set on that thread afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			httpclient = HttpClientProvider.newInstance();
			HttpGet httpget = new HttpGet(updateCheckUrl);
			// The loop ends early only after a 200 response with a body; other statuses and
			// SSLExceptions lead straight to the next attempt without a pause.
			for (int i = 0; i < IDirectUpdateConstants.CONNECTION_MAX_RETRIES; i++) {

			try{
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(instream);
					doc.getDocumentElement().normalize();
					NodeList nList = doc.getElementsByTagName("update");
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;

					String statusCode = eElement.getElementsByTagName(
							"statusCode").item(0).getTextContent();
					statusCode = statusCode.replaceAll("\\s+", "");
					// Stored before branching so a later downloadZip sees the code of this
					// response.
					strCheckForUpdateStatusCode = statusCode;
					// For "01" with availability "yes", version, token, backup, URL and FileName
					// are read; a missing backup gives "false", and a missing URL or FileName is
					// skipped silently.
					if (statusCode.equalsIgnoreCase("01")) {

						String availability = eElement
								.getElementsByTagName("availability").item(0)
								.getTextContent();
						availability = availability.replaceAll("\\s+", "");
						if (availability.equalsIgnoreCase("yes")) {

							strServerVersion = eElement
									.getElementsByTagName("version").item(0)
									.getTextContent();
							strServerVersion = strServerVersion.replaceAll(
									"\\s+", "");
							strToken = eElement.getElementsByTagName("token")
									.item(0).getTextContent();
							strToken = strToken.replaceAll("\\s+", "");

							try {
								strBackupStatus = eElement
										.getElementsByTagName("backup").item(0)
										.getTextContent();

							} catch (Exception e) {
								strBackupStatus = "false";
							}
							try{
							strServerUrl = eElement.getElementsByTagName("URL").item(0)
									.getTextContent();
							if(strServerUrl!=null && !strServerUrl.equals(""))
							{
								// A non-empty URL gives "StoreUpdate", but the FileName step below
								// runs afterwards and can replace it.
								strUpdateMode = "StoreUpdate";
							}
							else if(strServerUrl==null && strFile==null )
							{
								strUpdateMode = "StoreUpdateNoURL";
							}
							}catch (Exception e) {}
							// A non-empty FileName gives "force" and takes precedence over the URL
							// result; when the element is missing strFile keeps its earlier value.
							try{
							strFile = eElement.getElementsByTagName("FileName").item(0)
									.getTextContent();
							if(strFile!=null && !strFile.equals(""))
								{
									 strUpdateMode = "force";
								}
						}catch (Exception e) {}
						} else {
							strUpdateMode = "no";
						}
					}
					else if (statusCode.equalsIgnoreCase("02")) {
						String availability = eElement
								.getElementsByTagName("availability").item(0)
								.getTextContent();
						availability = availability.replaceAll("\\s+", "");
						// For "02" the mode is "force" unless the server version equals the stored
						// version ignoring case: stored "1.2" with server "1.3" gives force,
						// server "1.2" gives no, an empty server version gives force.
						if (availability.equalsIgnoreCase("yes")) {
							strServerVersion = eElement
									.getElementsByTagName("version").item(0)
									.getTextContent();
							strServerVersion = strServerVersion.replaceAll(
									"\\s+", "");
							strToken = eElement.getElementsByTagName("token")
									.item(0).getTextContent();
							strToken = strToken.replaceAll("\\s+", "");

							if (strServerVersion != null
									&& !strServerVersion.trim().equals("")
									&& strCurrentVersion
											.equalsIgnoreCase(strServerVersion)) {
								strUpdateMode = "no";
							} else {
								strUpdateMode = "force";
							}

							try {
								strBackupStatus = eElement
										.getElementsByTagName("backup").item(0)
										.getTextContent();

							} catch (Exception e) {
								strBackupStatus = "false";
							}
						} else {
							strUpdateMode = "no";
						}

					}

					else if (statusCode.equalsIgnoreCase("04")) {

						// A missing statusName element throws and, through the outer catch, turns
						// the result into "no" instead of "inactive"; the same holds for "05".
						String statusName = eElement
								.getElementsByTagName("statusName").item(0)
								.getTextContent();

						strUpdateMode = "inactive";

					} else if (statusCode.equalsIgnoreCase("05")) {

						String statusName = eElement
								.getElementsByTagName("statusName").item(0)
								.getTextContent();

						strUpdateMode = "maintenance";

					} else {
						strUpdateMode = "no";

					}
					break;
				}
			}
			}
		catch (SSLException e) {
			// The next attempt starts immediately.
			e.printStackTrace();
		}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			// Parsing failures and missing required elements all end as "no".
			strUpdateMode = "no";
		} finally {
			safeClose(httpclient);
		}

		return strUpdateMode;
	}

	/**
	 * Copy file or dir.
	 * 
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	private boolean copyFileOrDir(String path) {
		AssetManager assetManager = context.getAssets();
		String assets[] = null;
		boolean boolCopyAssetStatus = false;
		try {
			// AssetManager.list returns an empty array for a plain file, so length zero is handled
			// as a file to copy.
			assets = assetManager.list(path);
			if (assets.length == 0) {
				Log.i("Asset Name: ", path);
				copyFile(path);
			} else {
				String fullPath = context.getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ File.separator
						+ "updatedFiles"
						+ File.separator + path;
				File dir = new File(fullPath);
				if (!dir.exists()) {
					// Paths starting with images, sounds or webkit get no folder and are not
					// descended into; as a prefix test it also matches names such as "imagesX".
					if (!path.startsWith("images")
							&& !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						dir.mkdirs();
				}
				for (int i = 0; i < assets.length; ++i) {
					String p;
					// The root gets no prefix, so its children are "a" rather than "/a".
					if (path.equals(""))
						p = "";
					else
						p = path + File.separator;
					if (!path.startsWith("images") && !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						copyFileOrDir(p + assets[i]);
				}
			}
			// True unless listing throws; failures inside copyFile and the results of the
			// recursive calls do not change it.
			boolCopyAssetStatus = true;
		} catch (IOException ex) {

		}

		return boolCopyAssetStatus;
	}

	/**
	 * Copy file.
	 * 
	 * @param filename
	 *            the filename
	 */
	private void copyFile(String filename) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);

			String strUpdatedFiles = context.getApplicationContext()
					.getFilesDir().getAbsolutePath()
					+ File.separator
					+ "updatedFiles" + File.separator + filename;

			// Overwrites any earlier copy of the file.
			out = new FileOutputStream(strUpdatedFiles);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Streams are closed here and nulled so the finally block does not close them a second
			// time.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {

			Log.d(TAG, "copyFile" + e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Unzip.
	 * 
	 * @param zipFile
	 *            the zip file
	 * @param location
	 *            the location
	 * @return true, if successful
	 */
	boolean unzip(String zipFile, String location) {
		int BUFFER_SIZE = 1024;
		byte buffer[] = new byte[BUFFER_SIZE];
		try {
			// Guarantees a separator when entry names are appended below.
			if (!location.endsWith("/")) {
				location += "/";
			}
			File f = new File(location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipFile), BUFFER_SIZE));
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String strFileName = ze.getName();
					// Removes every "Files/" in the name, so a backup entry "Files/www/a.html"
					// lands at location + "www/a.html".
					strFileName = strFileName.replace("Files/", "");
					String path = location + strFileName;

					File unzipFile = new File(path);
					// Canonical paths resolve "..", so an entry such as "../x" fails here and the
					// whole unzip returns false.
					if (!isInsideDirectory(f, unzipFile)) {
						throw new IOException("Entry outside target directory: "
								+ ze.getName());
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {

						// check for and create parent directories if they don't
						// exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile,
								false);
						BufferedOutputStream fout = new BufferedOutputStream(
								out, BUFFER_SIZE);
						try {
							int size;
							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, size);
							}

							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			// Files written before the failure stay on disk.
			return false;
		}
		return true;
	}

	/**
	 * This method saves the entries of a zipped InputStream as files.
	 * 
	 * @param instream
	 *            the zipped data
	 * @return true, if successful
	 */

	@SuppressWarnings("unused")
	private boolean writeDownloadedFile(InputStream instream) {
		boolean writeSucc = false;
		int BUFFER_SIZE = 1024;
		int count = 0, downloadedsize = 0;
		ZipInputStream data = new ZipInputStream(instream);
		byte buffer[] = new byte[BUFFER_SIZE];

		try {
			ZipEntry ze = null;
			while ((ze = data.getNextEntry()) != null) {
				String filename = ze.getName();
				File output = new File(context.getApplicationContext()
						.getFilesDir() + "/updatedFiles/", filename);
				File baseDir = new File(context.getApplicationContext()
						.getFilesDir() + "/updatedFiles/");
				if (!isInsideDirectory(baseDir, output)) {
					throw new IOException("Entry outside target directory: "
							+ filename);
				}

				// Directory entries are recognised only by their trailing slash.
				if (filename.endsWith("/")) {
					output.mkdirs();
					continue;
				}

				// If the delete fails, createNewFile below returns false and the loop stops with
				// false.
				if (output.exists()) {
					boolean boolDeletionFile = output.delete();
					if (!boolDeletionFile) {
						// User Can delete manually or unable to delete a file
					}
				}

				// Parent folders are not created here, so a file whose folder was neither present
				// nor made by an earlier directory entry throws and the method returns false.
				if (output.createNewFile()) {
					OutputStream out = new FileOutputStream(output);
					try {
						while ((count = data.read(buffer)) != -1) {
							out.write(buffer, 0, count);
							downloadedsize += count;
							// Bytes written so far across all entries times 100, over the response
							// length: 512,000 written of 1,024,000 gives 50; the long
							// multiplication keeps large sizes from overflowing int.
							int intPercentage = (int) ((downloadedsize * 100L)
									/ intLengthOfFile);
							progressListener.onProgress(intPercentage);
						}
						out.flush();
					} finally {
						out.close();
					}
					// The result reflects the last file written; a zip with no file entries
					// returns false.
					writeSucc = true;
				} else {
					writeSucc = false;
					break;
				}
			}

		} catch (FileNotFoundException e) {
			writeSucc = false;
		} catch (Exception e) {
			writeSucc = false;
		} finally {
			try {
				// Closing the zip stream also closes the response stream it wraps.
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writeSucc;
	}

	/**
	 * Sets the progress listener.
	 * 
	 * @param progressListener
	 *            the new progress listener
	 */
	public void setProgressListener(final ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	private static boolean isInsideDirectory(File baseDir, File file)
			throws IOException {
		// Canonical paths have "." and ".." resolved, so the comparison is on real locations.
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator rejects siblings with a shared prefix: base /d/updatedFiles does
		// not contain /d/updatedFilesX/a.
		return filePath.equals(basePath)
				|| filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Accepts null, so callers can call it in finally blocks before the client exists; shutdown
	 * releases its connections.
	 */
	public static void safeClose(HttpClient client) {
		if (client != null && client.getConnectionManager() != null) {
			client.getConnectionManager().shutdown();
		}
	}

}
