/*
 * Shows a help page in a WebView and, when the close button is used, records that help has been
 * seen. The page comes from the static HelpUrl if something has set it, otherwise from the
 * gamehelpurl string resource, with the device's three-letter language code appended.
 */
package com.jalvenex.gamelibrary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

public class HelpActivity extends FragmentActivity {

	/**
	 * Public and static so other code can point the next help screen at a different page; it stays
	 * set for the rest of the process.
	 */
	public static String HelpUrl;
	
	private Button helpCloseButton;
	private WebView helpWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		helpWebView = (WebView) findViewById(R.id.helpWebView);
		final String displayLanguage = Locale.getDefault().getISO3Language();
	    // The language is appended with "&", so either URL needs a query already, e.g. a French
	    // locale adds "&lang=fra".
	    if(HelpUrl != null){
	    	helpWebView.post(new Runnable(){
	    		public void run() {
    	        helpWebView.loadUrl(HelpUrl+"&lang="+displayLanguage);
    	    }});
	    } else {
	    	helpWebView.post(new Runnable(){
	    		public void run() {
    	        helpWebView.loadUrl(getResources().getString(R.string.gamehelpurl)+"&lang="+displayLanguage);
    	    }});
	    }
	    
	    helpCloseButton = (Button) findViewById(R.id.helpCloseButton); 
	    helpCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	editPref();
                finish();
            }
        });
	}

	private void editPref() {
		SharedPreferences preferencesDefault = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = preferencesDefault.edit();
		// commit writes synchronously, so the flag is stored before finish(); leaving with Back
		// skips this and stores nothing.
		spe.putBoolean("help_first_use", true);
		spe.commit();
	}

}
