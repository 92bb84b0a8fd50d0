/*
 * Runs the refresh as a sequence of steps on a background thread. Each step's label goes through
 * publishProgress, which Android delivers on the main thread to onProgressUpdate and then to the
 * listener. The settings file must be parsed before any map, since it supplies the map file names,
 * and each map must be parsed before its media, since the parsed objects name them. The result is
 * null on success or an error message, and the first exception stops every remaining download.
 */
package com.jalvenex.gamelibrary.util.kml;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvenex.gamelibrary.connection.model.resources.QuestMapResource;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
*  Replaces the local resource directory with the info file, the settings file
*  and every map listed in the settings file, including the photos and videos
*  referenced by the map objects.
*/
public class KmlDownloader extends AsyncTask<String, String, String> {

	private static final String INFO_FILE = "/info.txt";
	private static final String SETTINGS_FILE = "/settings.json";
	
	private KmlDownloaderListener listener;
	private Context context;

	public KmlDownloader(KmlDownloaderListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}
	

	@Override
	protected String doInBackground(String... params) {

		try {
			
			// Delete all old files
			publishProgress("Deleting old files");
			// Deleting first means no file from an earlier refresh survives, but a failure later
			// on leaves the directory only partly filled.
			deleteRecursive(InfoHelper.getMainDirectory(context));
			
			publishProgress("Downloading info file");
			downloadFile(INFO_FILE);
			
			publishProgress("Downloading settings file");
			File settings = downloadFile(SETTINGS_FILE);
			
			if (settings != null) {
				publishProgress("Parsing settings file");
				Gson gson = new Gson();
				String json = FileUtils.readFileToString(settings);
				// Gson yields null for an empty document, which the check below guards against.
				ArrayList<QuestMapResource> maps = gson.fromJson(json, new TypeToken<ArrayList<QuestMapResource>>(){}.getType());
				
				if (maps != null) {
					// KML Parser
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// With these features off, the reader does not load external entities that a
					// KML file declares.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					
					for (QuestMapResource map : maps) {
						publishProgress("Downloading map: " + map.getName());
						
						String fileName = "/" + map.getFilename();
						File kmlFile = downloadFile(fileName);

						if (kmlFile != null) {
							KmlMap kml = new KmlMap(map.getName());
							KmlSaxHandler saxHandler = new KmlSaxHandler(kml);
							// One reader serves every map, so its handler must be replaced before
							// each parse to fill the new KmlMap.
							xr.setContentHandler(saxHandler);
							xr.parse(Uri.fromFile(kmlFile).toString());

							for (KmlLeg leg : kml.getRoute().getLegs()) {
								for (KmlMapObject mapObject : leg.getMapObjects()) {
									if (mapObject.getPhoto() != null) {
										publishProgress("Downloading photo: " + mapObject.getPhoto());
										// Media sit on the server and on disk in a folder named
										// after the map; for example, map Park with photo a.jpg
										// becomes /Park/a.jpg.
										String resourceFilename = "/" + map.getName() + "/" + mapObject.getPhoto();
										downloadFile(resourceFilename);
									}
									
									if (mapObject.getVideo() != null) {
										publishProgress("Downloading video: " + mapObject.getVideo());
										String resourceFilename = "/" + map.getName() + "/" + mapObject.getVideo();
										downloadFile(resourceFilename);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, whether from the network, a file, the JSON or the XML, ends the task
			// and becomes the error message.
			return "Parse failed: " + e.getMessage();
		}
		
		return null;
	}

	/**
	 * Deletes children before their directory, since File.delete removes only empty directories;
	 * failed deletes are ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {

	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			if (result != null) {
				listener.onError(result);
			} else {
				listener.onFinished();
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		if (listener != null) {
			// Every publishProgress call here passes one string, so only the first value is
			// forwarded.
			listener.onProgressUpdate(values[0]);
		}
	}
	
	/**
	 * Fetches the base resource URL plus filename and writes it to the same relative path under
	 * the main directory, creating parent folders first. It returns the file or throws; both
	 * timeouts are 2000 ms, and the data is copied in 1024-byte chunks.
	 */
	private File downloadFile(String filename) throws IOException {
		URL url = new URL(InfoHelper.getResourceUrl(context) + filename);
        File file = new File(InfoHelper.getMainDirectory(context), filename);
        file.getParentFile().mkdirs();

        URLConnection conn = url.openConnection();
        conn.setReadTimeout(2000);
        conn.setConnectTimeout(2000);
        conn.connect();

        // download the file
        InputStream input = new BufferedInputStream(conn.getInputStream());
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
            }

            output.flush();
        } finally {
            output.close();
            input.close();
        }
        
        return file;
	}
	
	
	
	public interface KmlDownloaderListener {
		public void onProgressUpdate(String message);
		public void onError(String message);
		public void onFinished();
	}

}
