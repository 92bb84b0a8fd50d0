/*
 * Sends one GsonMessage to a server as an HTTP POST on a background thread and gives the parsed
 * reply to a listener on the UI thread. onPreExecute shows the optional progress dialog,
 * doInBackground builds and sends the request and reads the reply, and onPostExecute dismisses the
 * dialog and reports either the error or the result. Which constructor is used decides the request
 * format: the one with an explicit URL sends a form field, the other sends a raw UTF-8 JSON body
 * that accepts gzip.
 */
package com.jalvenex.gamelibrary.connection.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** AsyncTask to handle all http connections in general. */
public class HttpTask extends AsyncTask<GsonMessage, Void, GsonMessage> {

	private String TAG = "HttpTask";	
	/**
	 * Set only by the constructor that takes an explicit URL; it switches both request encoding
	 * and response reading to the plain form style.
	 */
	private boolean oldMethod = false;
	
	private Context context;
	private OnTaskListener listener;
	private String serverUrl;
	private String errorMessage;
	private ProgressDialog progressDialog;
	private String progressMessage;

	public HttpTask(Context context, OnTaskListener listener, ProgressDialog progressDialog, String progressMessage) {
		this.context = context;
		this.listener = listener;
		// With this constructor the target is the public URL from InfoHelper, and the gzip JSON
		// body is used.
		serverUrl = InfoHelper.getPublicUrl(context);
		this.progressDialog = progressDialog;
		this.progressMessage = progressMessage;
	}

	public HttpTask(Context context, OnTaskListener listener, String serverUrl, ProgressDialog progressDialog, String progressMessage) {
		this.context = context;
		this.listener = listener;
		this.serverUrl = serverUrl;
		this.progressDialog = progressDialog;
		this.progressMessage = progressMessage;
		oldMethod = true;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.setMessage(progressMessage);
			progressDialog.show();
		}
	}

	@Override
	protected GsonMessage doInBackground(GsonMessage... params) {
		Log.d(TAG, "HttpTask starting...");
		
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpParams httpParams = httpClient.getParams();
		// Both the connect and the read wait are capped at 10000 ms; a timeout comes back as an
		// IOException.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost httpPost = new HttpPost(serverUrl);
		GsonMessage response = null;
		
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Registers the same GsonMessage adapter and model package as
			// GameConnectionManager.buildGson, but not its Resource and ViewResource adapters.
			gsonBuilder.registerTypeAdapter(GsonMessage.class, new MessageParser("com.jalvenex.gamelibrary.connection.model."));
			Gson gson = gsonBuilder.create();
			// At least one message must be passed; only the first one is sent.
			String request = gson.toJson(params[0], GsonMessage.class);
			Log.d(TAG, "Request: " + request);

			if (oldMethod) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("request", request));
				// The JSON is sent URL-encoded under the form field name "request".
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			else {
				httpPost.addHeader("Accept-Encoding", "gzip");
				StringEntity se = new StringEntity(request, "UTF-8");
				httpPost.setEntity(se);
			}
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			InputStream instream = httpResponse.getEntity().getContent();
			
			BufferedReader in;			
			if (oldMethod) {
				in = new BufferedReader(new InputStreamReader(instream));
			}
			else {
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The body is unzipped only when the server says it is gzip, compared
				// case-insensitively; otherwise it is read as is.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream)));
				}
				else {
					in = new BufferedReader(new InputStreamReader(instream));
				}
			}			
			
			StringBuilder sb = new StringBuilder();
			String inputLine;
			// readLine strips line breaks, so a reply spread over several lines is joined into one
			// string before parsing.
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			in.close();
			String json = sb.toString();
			Log.d(TAG, "Response: " + json);
			// Gson returns null for an empty reply, so the listener can get onTaskCompleted(null)
			// with no error set.
			response = gson.fromJson(json, GsonMessage.class);
		}
		catch (ClientProtocolException e) {
			onError("Following Error occured, please try again. " + e.getMessage(), e);
		}
		catch (IOException e) {
			// HttpHostConnectException is an IOException, so a refused connection gets its own
			// fixed text instead of the exception message.
			String msg = e instanceof HttpHostConnectException ? "Connection to the server refused" : e.getMessage();
			onError("Following Error occured, please try again. " + msg, e);
		}
		catch (JsonSyntaxException e) {
			onError("Following Error occured, please try again. " + e.getMessage(), e);
		}
		finally {
			// Each task has its own client; shutting it down closes its connection and stream.
			httpClient.getConnectionManager().shutdown();
		}
		
		return response;
	}
	
	protected void onError(String msg, Exception e) {
		// A non-null errorMessage is what sends onPostExecute down the error path; response stays
		// null in that case.
		errorMessage = msg;
		if (e != null) {
			Log.e(TAG, "Exception: ", e);
		}
	}

	@Override
	protected void onPostExecute(GsonMessage result) {
		if (listener != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An error wins over a result: onTaskError gets the message and onTaskCompleted is not
			// called.
			if (errorMessage != null) {
				listener.onTaskError(errorMessage);
			}
			else {
				listener.onTaskCompleted(result);
			}
		}
	}

	public interface OnTaskListener {
		public void onTaskCompleted(GsonMessage result);
		
		public void onTaskError(String errorMessage);
	}
}
