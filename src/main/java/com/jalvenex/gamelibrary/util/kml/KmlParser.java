/*
 * Parses one local KML file into a KmlMap on a background thread and reports the result to the
 * listener on the main thread. The map takes the file name up to its last ".kml", so tour.kml
 * becomes tour, and a name without ".kml" returns null without parsing. Only the first File
 * argument is read, and a parse error also yields null, which onPostExecute reports as
 * onKmlParseFailed.
 */
package com.jalvenex.gamelibrary.util.kml;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class KmlParser extends AsyncTask<File, String, KmlMap> {

	private static String TAG = "KML_PARSER";
	private static int LOG_LEVEL = 0;

	private OnKmlParseCompleteListener listener;
	
	public KmlParser(OnKmlParseCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected KmlMap doInBackground(File... params) {
		KmlMap kml = null;
		
		String fullFileName = params[0].getName();
		String fileName = null;
		
        int i = fullFileName.lastIndexOf(".kml");
        if (i > -1) {
        	try {
	        	fileName = fullFileName.substring(0, i);
	        	kml = new KmlMap(fileName);
	        	
	    		//get a factory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				//get a new instance of parser
				SAXParser sp = spf.newSAXParser();
				//get the reader that parses the file
				XMLReader xr = sp.getXMLReader();
				// With these features off, the reader does not load external entities that the
				// file declares.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
				//Create Handler that fills the map from the XML Tags
				KmlSaxHandler saxHandler = new KmlSaxHandler(kml);
				xr.setContentHandler(saxHandler);
				
				// LOG_LEVEL 0 is below both Log.DEBUG and Log.ERROR, so debug and error messages
				// are both logged.
				if (LOG_LEVEL <= Log.DEBUG) {
					Log.d(TAG,"Parse Stream");
				}
				
				xr.parse(Uri.fromFile(params[0]).toString());
				
				if (LOG_LEVEL <= Log.DEBUG) {
					Log.d(TAG,"Get data frm Parser");
				}
	
        	} catch (Exception e) {
	        	if (LOG_LEVEL <= Log.ERROR) {
	        		Log.e(TAG, "error getting route info", e);
	        	}
	        	// Drops the partly filled map so that a failure never reaches the listener as a
	        	// result.
	        	kml = null;
	        }
        }

		return kml;
	}
	
	@Override
	protected void onPostExecute(KmlMap result) {
		if (listener != null) {
			if (result != null) {
				listener.onKmlParseComplete(result);
			} else {
				listener.onKmlParseFailed();
			}
		}
	}
	
	
	public interface OnKmlParseCompleteListener {
		public void onKmlParseComplete(KmlMap result);
		public void onKmlParseFailed();
	}
	
}
