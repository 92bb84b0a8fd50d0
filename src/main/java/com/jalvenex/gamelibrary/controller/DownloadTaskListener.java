package com.jalvenex.gamelibrary.controller;

/**
 * Told when a DownloadTask ends: error is null on success.
 */
public interface DownloadTaskListener {
	/**
	 * Called from onPostExecute, so it runs on the main thread.
	 */
	public void onDownloadFinished(String error);
}
