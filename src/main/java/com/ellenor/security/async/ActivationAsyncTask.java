/*
 * Fetches the activation response for one code on a worker thread and hands the outcome to a
 * listener on the UI thread. doInBackground builds the activation URL from the code, then stores
 * the parsed response and a success flag in fields. onPostExecute reads those fields to choose
 * between onSuccess and onError.
 */
package com.ellenor.security.async;

import android.os.AsyncTask;
import android.util.Log;

import com.ellenor.security.model.ActivationResponse;
import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.util.RestUtil;

public class ActivationAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = ActivationAsyncTask.class.getName();
	
	private ActivationAsyncTaskListener listener;
	
	/**
	 * Stays false until the request returns without an exception, and is read only in
	 * onPostExecute.
	 */
	private boolean successfulCall;
	
	private String activationCode;
	
	private ActivationResponse data;
	
	private String message;
	
	public ActivationAsyncTask(ActivationAsyncTaskListener listener, String activationCode){
		this.listener = listener;
		this.activationCode = activationCode; 
	}

	public ActivationResponse getData() {
		return data;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		String complete_url =  ConfigurationLoader.getInstance().getUrlActivation(activationCode);
		
		try {
			data = RestUtil.makeGetRequest(complete_url,ActivationResponse.class);
			
			// The call succeeded: the listener tells an accepted code from a refused or null
			// response. Only an exception counts as an error.
			successfulCall = true;
			
		} catch (Exception e) {
			successfulCall = false;
			
			// An exception leaves data at whatever it held before, which is null for a fresh task,
			// and leads to onError.
			Log.e(TAG, e.getMessage(), e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(listener!=null){
			if(successfulCall)
				listener.onSuccess(data);
			else
				listener.onError();
		}
	}
	
	
	public interface ActivationAsyncTaskListener {
		
		public void onSuccess(ActivationResponse data);
		/**
		 * Called when a error occurs.
		 */
		public void onError();
		
	}
}
