/*
 * Downloads a text file from a URL on a worker thread, writes it to app-private internal storage
 * under the given name, then reports the outcome to a listener on the UI thread. doInBackground
 * reads the whole body into memory and writes it only if the read finished without error. It
 * returns true only when both the read and the write succeeded. onPostExecute passes the source
 * URL and file name back in either case.
 */
package com.ellenor.security.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ellenor.security.ApplicationController;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Async task for load file form url and save on internal storage
 * 
 */
public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = DownloadFileAsyncTask.class.getName();

	private DownloadFileAsyncTaskListener listener;

	private String sourceUrl;
	private String destinationFileName;

	public DownloadFileAsyncTask(String sourceUrl, String destinationFileName, DownloadFileAsyncTaskListener listener) {
		this.sourceUrl = sourceUrl;
		this.destinationFileName = destinationFileName;
		this.listener = listener;
	}

	protected Boolean doInBackground(Void... params) {
		Log.i(TAG, "Loading remote configuration file from " + sourceUrl);
		Boolean successfulCall = false;

		StringBuilder configurationContent = new StringBuilder();
		try {

			URL url = new URL(sourceUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				String inputLine;
				// readLine drops line terminators and each line gets a single "\n" appended, so
				// "a\r\nb" is stored as "a\nb\n".
				while ((inputLine = in.readLine()) != null)
					configurationContent.append(inputLine).append("\n");
			} finally {
				in.close();
			}

		} catch (MalformedURLException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			// Null marks a failed read, so the write step below is skipped and any existing file
			// of that name is left untouched.
			configurationContent = null;
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			configurationContent = null;
		}

		if (configurationContent != null) {
			try {
				Log.i(TAG, "Saving remote configuration file to internal storage " + destinationFileName);
				FileOutputStream fos = ApplicationController.getInstance().openFileOutput(destinationFileName,
						Context.MODE_PRIVATE);
				try {
					// getBytes uses the platform default charset, and MODE_PRIVATE above replaces
					// any earlier file with the same name.
					fos.write(configurationContent.toString().getBytes());
				} finally {
					fos.close();
				}
				successfulCall = true;
			} catch (IOException ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}

		return successfulCall;
	}

	@Override
	protected void onPostExecute(Boolean successfulCall) {
		super.onPostExecute(successfulCall);

		if (listener != null) {

			if (successfulCall)
				listener.onSuccess(sourceUrl, destinationFileName);
			else
				listener.onError(sourceUrl, destinationFileName);
		}
	}

	public interface DownloadFileAsyncTaskListener {

		public void onSuccess(String url, String destinationFileName);

		/**
		 * Called when a error occurs.
		 */
		public void onError(String url, String destinationFileName);

	}

}
