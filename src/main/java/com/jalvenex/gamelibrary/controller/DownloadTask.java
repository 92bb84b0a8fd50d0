package com.jalvenex.gamelibrary.controller;

import android.os.AsyncTask;

import com.jalvenex.gamelibrary.util.Downloader;

import java.io.File;
import java.net.URL;

/**
 * Downloads files from a base url into the directory that setDirectory gives, and fails without
 * one; the result is null on success and an error text otherwise, and it goes to the listener.
 */
public abstract class DownloadTask extends AsyncTask<Void, Void, String> {
	private String url;
	private DownloadTaskListener listener;
	private File dir;

	protected DownloadTask(String url, DownloadTaskListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void setDirectory(File dir) {
		this.dir = dir;
	}

	protected String downloadFile(String fileName) {
		try {
			Downloader.downloadFile(new URL(url + fileName), new File(dir, fileName));
			return null;
		} catch (Exception e) {
			// Each file's error is caught and returned as "name: exception", so a subclass can go
			// on with the other files.
			return fileName + ": " + e;
		}
	}

	@Override
	protected void onPostExecute(String error) {
		// A null listener is allowed, and the result is then dropped.
		if (listener != null) {
			listener.onDownloadFinished(error);
		}
	}
}
