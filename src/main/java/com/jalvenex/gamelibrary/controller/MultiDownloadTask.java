/*
 * Downloads several files from one base URL in list order, using DownloadTask's downloadFile for
 * each.
 */
package com.jalvenex.gamelibrary.controller;

import java.util.ArrayList;

public class MultiDownloadTask extends DownloadTask{
	private ArrayList<String> files;

	public MultiDownloadTask(String url, ArrayList<String> files, DownloadTaskListener listener) {
		super(url, listener);
		this.files = files;
	}
	
	@Override
	protected String doInBackground(Void... v) {
		// Stops at the first file whose downloadFile result is non-null and returns that result;
		// null comes back only if every file gives null or the list is empty.
		for(String file : files){
			String result = downloadFile(file);
			if(result != null){
				return result;
			}
		}
		
		return null;
	}

}
