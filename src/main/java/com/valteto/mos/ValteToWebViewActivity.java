/*
 * Cordova activity that displays the page whose URL arrives in the launching intent's "URL" extra.
 * On Lollipop and later it lets the web view accept third-party cookies before loading the page.
 * Any page-load error shows a dialog whose OK button ends the whole process.
 */
package com.valteto.mos;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.cordova.CordovaActivity;

public class ValteToWebViewActivity extends CordovaActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// init() sets up appView, so it has to run before the engine's view is read below.
		super.init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        WebView webView = (WebView) super.appView.getEngine().getView();
        // Third-party cookie acceptance is set per WebView, and the call exists only from Lollipop
        // on, hence the version check.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
		// Get URL to load from the launching intent
		String url = getIntent().getExtras().getString("URL");

		// Open the requested page
		loadUrl(url);
	}
	
	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {
		
		 // The dialog uses the custom layout, and the ids below must exist in that layout.
		 final Dialog dialog = new Dialog(this);
         dialog.setContentView(R.layout.custom);
         dialog.setTitle("Connection Error");

         TextView text = dialog.findViewById(R.id.text);
         text.setText("Apologies for the inconvenience. Kindly try again later.");
         ImageView image = dialog.findViewById(R.id.image);
         image.setImageResource(R.drawable.icon);

         Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
         // OK closes the dialog and ends the app.
         dialogButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 dialog.dismiss();
                 endActivity();
             }
         });
         dialog.show();
	}

	
	public void endActivity()
	{
		// System.exit ends the whole process, not just this activity, so no activity below it
		// resumes.
		System.exit(0);
	}

}
