/*
 * Wraps the Apache HTTP client in blocking GET and POST helpers that return the response body as a
 * string. Each helper builds a fresh client with connect and socket timeouts, runs the request and
 * passes the response to readHttpResponse. Any failure yields an empty string instead of an
 * exception, so "" stands both for an empty body and for an error.
 */
package com.jalvenex.gamelibrary.controller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebService {
	/**
	 * Reads the entity line by line and joins the lines with no separator, so a body "a\nb" comes
	 * back as "ab". Bytes are decoded with the platform default charset. Because result is
	 * assigned only after the loop, an exception leaves it as "" rather than partial text.
	 */
	public static String readHttpResponse(HttpResponse response) {
		InputStream in;
		String result = "";
		try {
			in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			StringBuilder str = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
			} finally {
				// Also on a read error, so the connection is not left held.
				in.close();
			}
			result = str.toString();
		} catch (Exception e) {
			Log.e("WEBSERVICE", "EXCEPTION");
		}

		// Logs the whole body at verbose level, and also logs the empty string after a failure.
		Log.v("WEBSERVICE", result);

		return result;
	}

	
	public static String httpPostRequest(String uri, String post) {
		HttpParams httpParameters = new BasicHttpParams();
		// The POST helper waits 3500 ms both to connect and for data; the GET helper uses 5000 ms.
		int timeoutConnection = 3500;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 3500;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(uri);
		HttpResponse response;
		try {
			// The body is sent as UTF-8; an encoding or network error lands in the catch and
			// returns "".
			StringEntity se = new StringEntity(post, "UTF-8");
			httpPost.setEntity(se);

			response = httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return readHttpResponse(response);
	}

	public static String httpGetRequest(String uri) {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse response;
		try {
			response = httpClient.execute(httpGet);
		} catch (Exception e) {
			e.printStackTrace();
			return "";

		}

		return readHttpResponse(response);
	}
}
