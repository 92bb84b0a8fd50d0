/*
 * Provides one shared Typeface, read from a fonts folder under the app's main directory and
 * downloaded from the resource URL when it is missing on disk. loadFont returns the cached
 * typeface when there is one. Otherwise it starts a background task and returns null, and the
 * result later reaches registered listeners on the main thread. getInstance keeps a single lazily
 * created manager. Listeners must be registered before a load finishes to be told about it.
 */
package com.jalvenex.gamelibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FontManager {

	private File dir;
	private Context context;
	private Typeface font;
	private static FontManager instance;
	private ArrayList<OnFontReadyListener> listeners;
	
	public FontManager(Context context) {
		this.listeners = new ArrayList<OnFontReadyListener>();
		this.context = context;
		this.dir = new File(InfoHelper.getMainDirectory(context), "/fonts/");
	}
	
	/**
	 * The context from the first call is the one kept; contexts passed later are ignored.
	 */
	public static FontManager getInstance(Context context) {
		if(instance == null) {
	         instance = new FontManager(context);
	      }
	      return instance;
	}
	
	public Typeface loadFont(final String fileName) {
		// Only one typeface is cached, whatever file name is requested later. Each call made while
		// none is cached starts another background load.
		if(this.font == null) {
			final String baseUrl = InfoHelper.getResourceUrl(context);
			new AsyncTask<String, String, Typeface>(){
	
				/**
				 * Load the font from file, downloading it first if needed
				 * */
				@Override
				protected Typeface doInBackground(String... params) {
					int count;
					Typeface font; 
					try {
						// The local copy is tried first; the download runs only when the file is
						// absent.
						font = loadFontFromFile(fileName);
						if(font == null) {
							URL url = new URL(baseUrl+fileName);
							File file = new File(dir, fileName);
							file.getParentFile().mkdirs();
							Log.v("DOWNLOAD", url.toString());
							URLConnection connection = url.openConnection();
							// Both timeouts are two seconds; a timeout throws and ends in a null
							// result.
							connection.setReadTimeout(2000);
							connection.setConnectTimeout(2000); 
							connection.connect();
			
							// download the file
							InputStream input = new BufferedInputStream(connection.getInputStream());
	
							OutputStream output = new FileOutputStream(file);
							boolean complete = false;
							try {
								byte data[] = new byte[1024];
				
								while ((count = input.read(data)) != -1) {
									// writing data to file
									output.write(data, 0, count);
								}
		
								// flushing output
								output.flush();
								complete = true;
							} finally {
								// closing streams; a broken download leaves no partial font file
								output.close();
								input.close();
								// An interrupted copy deletes the partial file, so a later load
								// does not read a broken font.
								if (!complete) {
									file.delete();
								}
							}
							font = loadFontFromFile(fileName);
							return font;
						}
					} catch (Exception e) {
						font = null;
					}
					return font;
				}
	
				/**
				 * Store the loaded font and notify the listeners
				 * **/
				@Override
				protected void onPostExecute(Typeface result) {
					if(result!= null) {
						// This assigns the manager's font field, because the task's local variable
						// is out of scope here.
						font = result;
						for(OnFontReadyListener listener: listeners) {
							listener.onFontReady(fileName, font);
						}
					}
					super.onPostExecute(result);
				}
	
		   } .execute();
		   return null;
		} else {
			return this.font;
		}
	}
	
	public Typeface loadFontFromFile(String file) {
		File fontFile = new File(dir, file);
		// Returns null when the file does not exist.
		Typeface font = fontFile.exists() ? Typeface.createFromFile(fontFile) : null;
		return font;
	}
	
	public void registerListener(OnFontReadyListener listener) {
		listeners.add(listener);
	}
	
	public void unregisterListener(OnFontReadyListener listener) {
		listeners.remove(listener);
	}
	
	public interface OnFontReadyListener {
		public void onFontReady(String name, Typeface font);
	}
}
