/*
 * Runs its work in AsyncTask's order: the dialog opens on the UI thread, the fetch runs in the
 * background, and the result is cached and shown back on the UI thread. The city name passes from
 * the background step to the last one through a field.
 */
package com.jalvenex.gamelibrary.controller;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads the image of a city from the resource url, keeps it in the cache under the city's
 * name and shows it, with the progress dialog up meanwhile.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private ProgressDialog progressDialog;
	private HashMap<String, Bitmap> cache;
	private String baseUrl;
	private String cityName;

	public DownloadImageTask(ImageView imageView, ProgressDialog progressDialog, HashMap<String, Bitmap> cache) {
		this.imageView = imageView;
		this.progressDialog = progressDialog;
		this.cache = cache;
		// The resource url is read once, here, and the city name is later appended to it with no
		// separator.
		baseUrl = InfoHelper.getResourceUrl(imageView.getContext());
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Bitmap doInBackground(String... cityNames) {
		// Only the first argument is used; it is kept so onPostExecute can key the cache by it.
		cityName = cityNames[0];
		try {
			URLConnection connection = new URL(baseUrl + cityName).openConnection();
			// A connect or read stall over two seconds throws and ends as a null result.
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			// Any failure yields null, so onPostExecute leaves the cache and the image unchanged.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(cityName, bitmap);
			imageView.setImageBitmap(bitmap);
		}
		// Dismissed on success and failure alike.
		progressDialog.dismiss();
	}
}
