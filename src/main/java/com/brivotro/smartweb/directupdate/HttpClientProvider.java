/*
 * Builds a separate Apache DefaultHttpClient on every call, with both limits in milliseconds:
 * 15000 to open a connection and 30000 of silence on the socket while waiting for data. Nothing is
 * shared between the clients it returns.
 */
package com.brivotro.smartweb.directupdate;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Gives each server call of the plugin its own client; the caller shuts it down (safeClose).
 */
public class HttpClientProvider {

	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 30000;

	public static HttpClient newInstance() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
