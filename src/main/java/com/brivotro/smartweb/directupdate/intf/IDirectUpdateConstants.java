/*
 * Shared constants for the update flow: the preference file name and its keys, the server endpoint
 * URLs, local page paths, response tokens from the server, and the text for store updates. All
 * endpoint URLs are built once, when the class initialises, from SERVER_IP_PORT. A server chosen
 * through the system property therefore has to be set before this interface is first touched.
 * MainActivity reads these values to pick which page it opens and to decide whether an update
 * check or download runs.
 */
package com.brivotro.smartweb.directupdate.intf;

public interface IDirectUpdateConstants {

	public static final String SP_NAME = "VersionCheck";
	/**
	 * MainActivity reads this key with SP_NO as its default and compares it without regard to
	 * case. An absent value or "No" selects pages under the files directory, and any other value
	 * selects the bundled asset pages.
	 */
	public static final String SP_FIRST_TIME_LAUNCH = "firstTime";
	public static final String SP_YES = "yes";
	public static final String SP_NO = "No";
	/**
	 * Holds SP_YES after a failed forced download and SP_NO after a successful one. MainActivity
	 * consults it only on a launch that skips the server check.
	 */
	public static final String SP_ERROR_DURING_DOWNLOAD = "UpdateStatus";
	/**
	 * Read as a boolean. When it is true, MainActivity skips the online update check at startup.
	 */
	public static final String SP_EMERGENCY_CHECK = "EmergencyCheck";
	/**
	 * When this holds "yes" (any case), MainActivity calls exposeAppVersion after the update
	 * check.
	 */
	public static final String SP_UPDATE_VERSION_IN_DB = "firstLauncExpVer";
	public static final String SP_APP_UPDATED_VERSION = "Version";
			
	
	// Server Constants; the system property smartweb.server points the app at another server
	public static final String SERVER_IP_PORT = System.getProperty("smartweb.server",
			"https://updates.example");

	/**
	 * Each endpoint ends with "?", ready for a query string to be appended.
	 */
	public static final String CHECK_FOR_UPDATE_URL = SERVER_IP_PORT
			+ "/smartweb-service/CheckForUpdate?";
	public static final String EXPOSEURL = SERVER_IP_PORT
			+ "/smartweb-service/UpdateDevice?";
	public static final String DOWNLOAD_URL = SERVER_IP_PORT
			+ "/smartweb-service/DownloadUpdate?";
	public static final String REG_URL = SERVER_IP_PORT
			+ "/smartweb-service/RegisterDevice?";
	public static final String INDEXFILEPATH = "/updatedFiles/www/index.html";
	public static final String INACTIVE_URL = "/updatedFiles/www/login.html#deviceInactive";
	public static final String MAINTENANCE_URL = "/updatedFiles/www/login.html#serverMaintenance";
	public static final String ERRORFILEPATH = "/updatedFiles/www/login.html#updateError";
	public static final String USER_CANCEL_ERROR_PATH = "/updatedFiles/www/login.html#userCancelError";
	/**
	 * These two URLs point at the pages bundled in the APK assets, not at the downloaded copy.
	 */
	public static final String INDEXURL = "file:///android_asset/www/index.html";
	public static final String ERRORURL = "file:///android_asset/www/login.html#updateError";


	public static final String TARGET_PATH = "updatedFiles";
	public static final String WWW_FOLDER = "/updatedFiles/www";
	/**
	 * Server responses from the update check are compared against these tokens without regard to
	 * case. Downloadzip is the exception and matches FORCEMODE exactly.
	 */
	public static final String NORMALMODE = "normal";
	public static final String MAINTENANCE_MODE = "maintenance";
	public static final String INACTIVE_MODE = "inactive";
	public static final String FORCEMODE = "force";
	/**
	 * Used as the label of the positive button on the store-update alert.
	 */
	public static final String COMMAND_OK = "Ok";
	public static final String NO_UPDATE = "no";

	public static final int CONNECTION_MAX_RETRIES = 3; /*
														 * no of connection
														 * retries
														 */
	
	//Store Update constants
	public static final String STORE_UPDATE = "StoreUpdate";
	/**
	 * Used as the fallback store page when the server response supplies no URL.
	 */
	public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.valteto.mos";
	public static final String STORE_UPDATE_NO_URL = "StoreUpdateNoURL";
	public static final String STORE_UPDATE_ALERT_MSG = "An update is available, please update your app";

}
