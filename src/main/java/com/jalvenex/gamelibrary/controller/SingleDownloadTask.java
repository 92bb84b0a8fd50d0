/*
 * Runs DownloadTask's downloadFile for one file name and returns its result unchanged.
 */
package com.jalvenex.gamelibrary.controller;

public class SingleDownloadTask extends DownloadTask {
	private String fileName;

	public SingleDownloadTask(String url, String fileName, DownloadTaskListener listener) {
		super(url, listener);
		this.fileName = fileName;
	}

	@Override
	protected String doInBackground(Void... v) {
		return downloadFile(fileName);
	}
}
