/*
 * AsyncTask that sends one HTTP GET on a background thread with a fresh HttpClient. The result is
 * reduced to 0 when the status is 200 and -1 for any other status, an I/O error or a bad URL.
 * Callers override onPostExecute to act on it; the response body is not read.
 */
package com.cydenia.kvideo;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * GETs the url it is executed with. The result is 0 when the camera answers 200, -1 otherwise;
 * callers override onPostExecute to act on it.
 */
public class HttpGetAsyncTask extends AsyncTask<String, Void, Long> {

	@Override
	protected Long doInBackground(String... url) {
		HttpClient client = new DefaultHttpClient();
		try {
			// Only the first argument of execute is used.
			HttpResponse response = client.execute(new HttpGet(url[0]));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return 0L;
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		}
		// Reached for any status other than 200 and for each caught exception, so the caller never
		// sees the cause.
		return -1L;
	}
}
