package com.jalvenex.gamelibrary.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a url into a file.
 */
public class Downloader {

	/**
	 * Writes the url's content to target, making its folder, and returns target.
	 */
	public static File downloadFile(URL url, File target) throws IOException {
		target.getParentFile().mkdirs();
		URLConnection connection = url.openConnection();
		// Two-second limits for connecting and for each read; a stall throws
		// SocketTimeoutException instead of hanging.
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(2000);
		InputStream input = connection.getInputStream();
		// Created only after the input stream opens, so a failed connection never creates target.
		OutputStream output = new FileOutputStream(target);
		try {
			byte[] data = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		} finally {
			output.close();
			input.close();
		}
		return target;
	}
}
