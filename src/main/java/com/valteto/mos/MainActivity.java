/*
 * Startup flow that runs a chain of background tasks and then hands a chosen page URL to
 * ValteToWebViewActivity. CopyAssets runs first and calls copyAsset. When the emergency-check flag
 * is off and a network is present, CheckForUpdate follows and sends the server's response token
 * into a branch that picks a page. Downloadzip runs only for a "force" response. Every path ends
 * in loadUrl, which starts the web view and finishes this activity. The tasks share strUrlToLoad,
 * strResponseCheckForUpdate, the preference file and a single progress dialog.
 */
package com.valteto.mos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;

import com.brivotro.smartweb.directupdate.DirectUpdatePlugin;
import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;
import com.brivotro.smartweb.directupdate.intf.ProgressListener;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * One plugin instance is created in onCreate and passed to every task in the chain.
	 */
	DirectUpdatePlugin objDirectUpdatePlugin;
	ProgressDialog objProgressDialog;
	SharedPreferences objSharedPreference;
	private static final String TAG = "MainActivity";
	/**
	 * Starts as the downloaded index page. Each branch may overwrite it, and it is loaded as is
	 * when no branch sets a new value.
	 */
	private String strUrlToLoad = "";
	/**
	 * Stays "" when checkForUpdate throws, which sends CheckForUpdate into its final else branch.
	 */
	private String strResponseCheckForUpdate = "";
	private boolean boolDownloadError = false;
	private boolean boolDownloaded = false;
	private boolean boolEmergencyCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);

		try {

			// permitAll lifts StrictMode's disk and network checks for the main thread. Some
			// plugin calls made in onPostExecute therefore run on the main thread without
			// triggering those checks.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			Log.d(MainActivity.class.getName(), "Before Clear App Data");
			// This runs before any asset copy, so each launch starts without the cache and other
			// app folders.
			clearApplicationData();
			Log.d(MainActivity.class.getName(), "After Clear App Data");		
	
			strUrlToLoad =  "file://" + getApplicationContext().getFilesDir()
						+ "/updatedFiles/www/index.html";
			
			objSharedPreference = getSharedPreferences(
					IDirectUpdateConstants.SP_NAME, Context.MODE_PRIVATE);
			
			objProgressDialog = new ProgressDialog(this,
					android.R.style.Theme_DeviceDefault_Light_Panel);

			// The plugin gets this activity and the same preference file that the tasks read
			// later.
			objDirectUpdatePlugin = new DirectUpdatePlugin(this,
					objSharedPreference);

			// Starts the task chain. The Boolean argument is not read by CopyAssets.
			new CopyAssets(objDirectUpdatePlugin).execute(false);
			
		
		} catch (Exception e) {
			// Only logged here, because the error page is never shown from this catch.
			onError("onCreate", e.toString(), false /* error page */);
		}
	}

	@Override
	protected void onDestroy() {
		// This is where the shared dialog is finally released, since the tasks only hide it.
		if (objProgressDialog != null)
			objProgressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Hiding rather than dismissing keeps the shared dialog reusable by the next task; it is
	 * dismissed when the activity is destroyed.
	 */
	private ProgressDialog showHideProgressDialog(
			ProgressDialog objProgressDialog, String strProgressMessage,
			boolean show) {

		// The show path assumes a non-null dialog. The hide path tolerates null and a dialog that
		// is not showing.
		if (show) {
			objProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			objProgressDialog.setCancelable(false);
			objProgressDialog.setMessage(Html
					.fromHtml("<font color='#007DC3'>"
							+ strProgressMessage + "</font>"));
			objProgressDialog.show();
		} else {
			if (objProgressDialog != null && objProgressDialog.isShowing())
				objProgressDialog.hide();
		}
		return objProgressDialog;
	}

	public void onError(final String strMethod, final String strError,
			Boolean showErrorPage) {

		try {
			Log.d(TAG, " METHOD: " + strMethod + "; ERROR: " + strError);			
			
			if (showErrorPage) {
				// A missing key defaults to "No", which picks the error page under the files
				// directory. Any other stored value picks the bundled asset error page.
				if ( objSharedPreference.getString(
						IDirectUpdateConstants.SP_FIRST_TIME_LAUNCH,
						IDirectUpdateConstants.SP_NO).equalsIgnoreCase(
						IDirectUpdateConstants.SP_NO))
					loadUrl("file://" + getApplicationContext().getFilesDir()
							+ IDirectUpdateConstants.ERRORFILEPATH);
				else
					loadUrl(IDirectUpdateConstants.ERRORURL);
			}

						
		} catch (Exception e) {
			
			Log.d(TAG, " METHOD: " + "onError" + " ; ERROR: " + e.toString());
		}
	}
	

	/**
	 * First task in the chain. The copy runs in the background, and the choice of the next step
	 * happens on the UI thread.
	 */
	class CopyAssets extends AsyncTask<Boolean, Integer, Boolean> {
		private DirectUpdatePlugin objDirectUpdatePlugin;

		public CopyAssets(DirectUpdatePlugin obj) {
			this.objDirectUpdatePlugin = obj;
		}

		@Override
		protected void onPreExecute() {
			showHideProgressDialog(objProgressDialog, "Initializing ..", true);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {				
				objDirectUpdatePlugin.copyAsset();
			} catch (Exception e) {
				onError("CopyAssets: doInBackground", e.toString(),true);
			}

			// The result is always false and onPostExecute ignores it. Decisions rest on
			// preferences and on whether the activity is finishing.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// When onError has already called loadUrl, the activity is finishing and nothing more
			// happens here.
			showHideProgressDialog(objProgressDialog, "", false);
			// The error page is already open when the copy failed.
			if (isFinishing())
				return;
			
			// The stored value is lower-cased before it is compared, so "Yes" and "YES" also set
			// the flag.
			if (IDirectUpdateConstants.SP_YES.equals(objSharedPreference.getString(IDirectUpdateConstants.SP_ERROR_DURING_DOWNLOAD,
					IDirectUpdateConstants.SP_NO).toLowerCase()))
				boolDownloadError =  true;
			
			
			boolEmergencyCheck = objSharedPreference.getBoolean(
					IDirectUpdateConstants.SP_EMERGENCY_CHECK, false);
			
			 // Order matters here: the online check wins over the download-error page, and the
			 // download-error page wins over the first-launch choice. For example, emergency check
			 // false plus a network present goes straight to CheckForUpdate even when a previous
			 // forced download failed.
			 if (!boolEmergencyCheck && isOnline()) {
				new CheckForUpdate(objDirectUpdatePlugin)
						.execute(false);
			}
			
			else if (boolDownloadError)			
				{
					strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
							+ IDirectUpdateConstants.ERRORFILEPATH;
					loadUrl(strUrlToLoad);
				}
			else if (objSharedPreference.getString(IDirectUpdateConstants.SP_FIRST_TIME_LAUNCH, IDirectUpdateConstants.SP_NO)
						.equalsIgnoreCase(IDirectUpdateConstants.SP_NO))
				loadUrl(strUrlToLoad);
					
			else
				loadUrl(IDirectUpdateConstants.INDEXURL);
		}
	}

	
	// Call method to check Internet connectivity before initiating CheckForUpdate async task
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still connecting counts as online. No active network yields false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Second task. It stores the server's token and then routes on it in onPostExecute.
	 */
	class CheckForUpdate extends AsyncTask<Boolean, Integer, Boolean> {
		private DirectUpdatePlugin objDirectUpdatePlugin;

		public CheckForUpdate(DirectUpdatePlugin obj) {
			this.objDirectUpdatePlugin = obj;
		}

		protected void onPreExecute() {
			showHideProgressDialog(objProgressDialog,
					"Checking for update ..", true);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {

                // The plugin also fills strServerUrl, which is read here in the store-update
                // branch.
                strResponseCheckForUpdate = objDirectUpdatePlugin.checkForUpdate();

			} catch (Exception e) {
				onError("CheckForUpdate: doInBackground", e.toString(), false);
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			// The branches below match tokens without regard to case. Any token not listed, such
			// as "normal" or "", falls through to the last else.
			showHideProgressDialog(objProgressDialog, "", false);

            // STORE UPDATE strategy
            if(IDirectUpdateConstants.STORE_UPDATE.equalsIgnoreCase(strResponseCheckForUpdate) || IDirectUpdateConstants.STORE_UPDATE_NO_URL.equalsIgnoreCase(strResponseCheckForUpdate)){
                // use the URL returned by the server, else the default store URL
                if(objDirectUpdatePlugin.strServerUrl != null && !"".equals(objDirectUpdatePlugin.strServerUrl)){
                    // An empty or null server URL falls back to the default store page.
                    strUrlToLoad = objDirectUpdatePlugin.strServerUrl;
                }
                else {
                    strUrlToLoad = IDirectUpdateConstants.STORE_URL;
                }
                // The alert cannot be cancelled, so the only way out is OK. OK opens the URL in
                // another app, or loads the error page when offline.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Update Available")
                        .setCancelable(false)
                        .setMessage(IDirectUpdateConstants.STORE_UPDATE_ALERT_MSG)
                        .setPositiveButton(IDirectUpdateConstants.COMMAND_OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        /** Call method isOnline() to check for network connectivity, If Internet connection available then load url else load Error file **/
                                        if (isOnline()) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrlToLoad));
                                            Log.d("Store Update URL", strUrlToLoad);
                                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(browserIntent);
                                        }
                                        else{
                                            strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
                                                    + IDirectUpdateConstants.ERRORFILEPATH;
                                            loadUrl(strUrlToLoad);
                                        }
                                    }
                                }).create().show();
            }

			else if (IDirectUpdateConstants.FORCEMODE
					.equalsIgnoreCase(strResponseCheckForUpdate)){

				// In force mode, Downloadzip runs only with a network. Otherwise the error page
				// opens without any download attempt.
				if (isOnline()) {
					new Downloadzip(objDirectUpdatePlugin)
							.execute(true);
				} else {
					// load url
					strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
							+ IDirectUpdateConstants.ERRORFILEPATH;
					loadUrl(strUrlToLoad);
				}				
			}
			else if (IDirectUpdateConstants.NO_UPDATE
					.equalsIgnoreCase(strResponseCheckForUpdate)) {
				
				strUrlToLoad =  "file://" + getApplicationContext().getFilesDir()
						+ IDirectUpdateConstants.INDEXFILEPATH;
				loadUrl(strUrlToLoad);
				
			}
			
			else if (IDirectUpdateConstants.INACTIVE_MODE
					.equalsIgnoreCase(strResponseCheckForUpdate)) {
				
				strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
						+ IDirectUpdateConstants.INACTIVE_URL;
				loadUrl(strUrlToLoad);				
				
			}
			else if(IDirectUpdateConstants.MAINTENANCE_MODE
						.equalsIgnoreCase(strResponseCheckForUpdate))
			{
				strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
						+ IDirectUpdateConstants.MAINTENANCE_URL;
				loadUrl(strUrlToLoad);				
			}
	
			else
			{
				// Opens whatever strUrlToLoad holds at this point, which is normally the
				// downloaded index page set in onCreate.
				loadUrl(strUrlToLoad);
			}
			
			// loadUrl has already called finish(), but this method keeps running, so the version
			// exposure below still happens.
			String strExposeAppVersion = objSharedPreference.getString(
					IDirectUpdateConstants.SP_UPDATE_VERSION_IN_DB,
					IDirectUpdateConstants.SP_NO);

			// Expose the app version to the backend when flagged
			if (strExposeAppVersion
					.equalsIgnoreCase(IDirectUpdateConstants.SP_YES)) {
				Log.d("strExposeAppVersion--CheckForUpdate--",
						strExposeAppVersion);
				objDirectUpdatePlugin.exposeAppVersion();
			}
			Log.d(MainActivity.class.getName(),
					"After Post Execution - Direct Update");
		}
	}
	
	class Downloadzip extends AsyncTask<Boolean, Integer, Boolean> implements
			ProgressListener {
		/**
		 * A separate horizontal dialog is used here because this task shows percentage progress,
		 * unlike the shared spinner.
		 */
		private ProgressDialog objNewProgressDialog;
		private DirectUpdatePlugin objDirectUpdatePlugin;

		public Downloadzip(DirectUpdatePlugin obj) {
			this.objDirectUpdatePlugin = obj;
		}

		protected void onPreExecute() {

			objNewProgressDialog = new ProgressDialog(MainActivity.this,
					android.R.style.Theme_DeviceDefault_Light_Panel);
			objNewProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			objNewProgressDialog.setCancelable(false);
			objNewProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			objNewProgressDialog
					.setMessage(Html
							.fromHtml("<font color='#007DC3'>Updating ..</font>"));
			objNewProgressDialog.show();
			// Registers this task so the plugin can report download percentages through
			// onProgress.
			objDirectUpdatePlugin.setProgressListener(this);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {
				// The outer field keeps its previous value, false on a fresh activity, when
				// downloadZip throws.
				boolDownloaded = objDirectUpdatePlugin.downloadZip();
			} catch (Exception e) {
				onError("Downloadzip: doInBackground", e.toString(), false);
			}

			return boolDownloaded;
		}

		@Override
		public void onProgress(int progress) {
			// setMax(100) matches the 0-100 range given in the ProgressListener contract.
			objNewProgressDialog.setProgress(progress);
			objNewProgressDialog.setMax(100);
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			objNewProgressDialog.dismiss();

			// Matches "force" exactly here, unlike the case-insensitive match that started this
			// task.
			if (IDirectUpdateConstants.FORCEMODE
					.equals(strResponseCheckForUpdate)) {
				if (boolDownloaded) 
				{					
					// Clears the error flag so the next offline launch does not show the error
					// page.
					objSharedPreference.edit()
							.putString(
									IDirectUpdateConstants.SP_ERROR_DURING_DOWNLOAD,
									IDirectUpdateConstants.SP_NO).commit();
					strUrlToLoad  = "file://" + getApplicationContext().getFilesDir()
										+ IDirectUpdateConstants.INDEXFILEPATH;
					
					objDirectUpdatePlugin.exposeAppVersion();
	
				}
				else
				{					
					// Sets the flag read by CopyAssets on a later launch that skips the online
					// check.
					objSharedPreference.edit()
					.putString(
							IDirectUpdateConstants.SP_ERROR_DURING_DOWNLOAD,
							IDirectUpdateConstants.SP_YES).commit();
					strUrlToLoad = "file://" + getApplicationContext().getFilesDir()
										+ IDirectUpdateConstants.ERRORFILEPATH;					
				}	
				
				loadUrl(strUrlToLoad);
				
			}
		}
	}
	private void loadUrl(String strUrl)
	{
		Log.d(MainActivity.class.getName(), "Start Load URL");

		// The web view activity reads its page from the "URL" extra.
		Intent intent = new Intent(getApplicationContext(), ValteToWebViewActivity.class);
	
		intent.putExtra("URL", strUrl);	
	
		startActivity(intent);
		
        // Replaces the default transition with the app's slide animations.
        overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out);

		// Finishing keeps the splash screen out of the back stack.
		finish();
	}
	
	// Deletes app data except native libs, files, shared preferences and local storage
	private void clearApplicationData() {
		// The app's data directory is found as the parent of its cache directory.
		File cache = getCacheDir();
	    File appDir = new File(cache.getParent());
	    
	    if (appDir.exists()) {
	        String[] children = appDir.list();
	        for (String s : children) {
	            // Entry names are compared exactly, and every other top-level entry is deleted
	            // recursively.
	            if (!s.equals("lib") && !s.equals("files") && !s.equals("shared_prefs")) {
	                deleteDir(new File(appDir, s));
	            }
	        }
	    }
	}

	/**
	 * Deletes depth first. It stops and returns false at the first child that fails, and it
	 * deletes the entry itself last, whether that entry is a directory or a plain file.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) 
	        	{
	        			// Any child whose name contains "localstorage" is kept. A folder holding
	        			// such a child stays non-empty, so its own delete returns false.
	        			if(!(children[i].contains("localstorage")))
	        			{
	        				boolean success = deleteDir(new File(dir, children[i]));
	        				if (!success) 
	        					return false;
	        			}
	        	}
	    }
	    return dir.delete();
	}
}
