package com.jalvenex.gamelibrary.connection.controller;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpThread extends Thread {
	/** Still running; volatile so that the loop sees destroy from another thread. */
	private volatile boolean active = true;
	
	/** Server url. */
	private String url;
	
	/** Connection management. */
	private HttpConnectionManager connectionManager;
	
	/** Http client. */
	private AndroidHttpClient client;
	
	/** Command queue. */
	private LinkedList<PhoneUpdateMessage> commands = new LinkedList<PhoneUpdateMessage>();
	
	/**
	 * Http sending thread.
	 *
	 * @param url the url.
	 * @param connectionManager the connection manager
	 */
	public HttpThread(String url, HttpConnectionManager connectionManager) {
		this.url = url;
		this.connectionManager = connectionManager;
	}
	
	@Override
	public void run() {
		Log.v("ConnectionThread", "Started");	
		// The client is created here on the worker thread; destroy closes it only once it exists.
		client = AndroidHttpClient.newInstance("GameLibrary");
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		// Connection is reported before any request is made, so it only means the client is ready,
		// not that the server answered.
		connectionManager.onConnected();
		
		while (active) {
			PhoneUpdateMessage command = null;
			try {
				synchronized (commands) {
					// Waits until a command is queued; a wakeup with an empty queue and active
					// cleared ends the thread.
					while (true) {
						if (!commands.isEmpty()) {
							command = commands.removeFirst();
							break;
						}
						// A destroy that came while a command was being sent is not waited for.
						if (active) {
							commands.wait();
						}
						// A notify that arrives while a command is still queued is consumed by
						// sending, so shutdown waits until the queue is empty.
						if (!active) {
							Log.v("ConnectionThread", "Stopped");
							return;
						}						
					}
				}
				// command can be null only when a caller queued null.
				if(command == null){
					continue;
				}
				String msg = connectionManager.getMessage(command);
				Log.v("SEND", msg);
				if (msg != null) {
					// send the command
					HttpPost request = new HttpPost(url);
					request.addHeader("Accept-Encoding", "gzip");
					StringEntity se = new StringEntity(msg, "UTF-8");
					request.setEntity(se);
					HttpResponse response = client.execute(request);
					// read the response
					InputStream instream = response.getEntity().getContent();
					BufferedReader in;
					StringBuilder sb = new StringBuilder();

					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// Only gzip is decoded; any other encoding is read as plain text.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						try {
							in = new BufferedReader(new InputStreamReader(new GZIPInputStream(instream)));
						} catch (IOException e) {
							// A bad gzip header also releases the pooled connection.
							instream.close();
							throw e;
						}
					}
					else {
						in = new BufferedReader(new InputStreamReader(instream));
					}
					
					String inputLine;
					try {
						while ((inputLine = in.readLine()) != null) {
							sb.append(inputLine);
						}
					} finally {
						// Also on a read error, so the pooled connection is released.
						in.close();
					}
					String s = sb.toString();
					// An empty body is reported separately from a parse failure so callers can
					// tell no-reply from bad reply.
					if (s != null && !s.isEmpty()) {							
						// parse the message
						try {
							GsonMessage m = connectionManager.getGson().fromJson(s, GsonMessage.class);
							connectionManager.onMessage(m);
						}							
						catch (Exception e) {
							Log.e("SENDERROR", "ERROR" + e.getMessage());
							Log.e("Gson", e.getMessage());
							connectionManager.onError(command);
						}
					} else {
						connectionManager.onEmptyMessage(command);
					}
				}
			}
			catch (Exception e) {
				Log.e("SENDERROR", "ERROR" + e.getMessage());
				// Any network or I/O failure reports the command as a send error; the loop then
				// carries on with the next command.
				connectionManager.onError(command);
			}
		}
		Log.v("ConnectionThread", "Destroyed");
	}

	public void sendCommand(PhoneUpdateMessage command) {
		synchronized (commands) {
			commands.add(command);
			commands.notify();
		}
	}

	public void destroy() {
		active = false;
		if (client != null) {
			client.close();
		}
		synchronized (commands) {
			commands.notify();
		}
	}

	


}
