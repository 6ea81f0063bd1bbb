/*
 * Asks the status endpoint, on a worker thread, whether the service is in maintenance, and always
 * reports a boolean to the listener on the UI thread.
 */
package com.ellenor.security.async;

import android.os.AsyncTask;
import android.util.Log;

import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.util.RestUtil;

import org.apache.http.HttpResponse;

public class MaintenanceAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = MaintenanceAsyncTask.class.getName();
	
	private MaintenanceAsyncTaskListener listener;
	
	private boolean isMaintenance = false;
	
	
	public MaintenanceAsyncTask(MaintenanceAsyncTaskListener listener){
		this.listener = listener;
	}

	
	@Override
	protected Void doInBackground(Void... params) {

		String complete_url =  ConfigurationLoader.getInstance().getUrlStatus();
		
		try {
			
			HttpResponse response =  RestUtil.makeGetRequest(complete_url);
			
			if(response !=null){
				String textResponse = RestUtil.getResponseBody(response);
				// Maintenance is reported only for a non-null body that does not start with "ok".
				// So "ok" or "okay" gives false, while "OK" or "down" gives true. A null response,
				// a null body or any exception leaves the flag false.
				if(textResponse != null && !textResponse.startsWith("ok"))
					isMaintenance = true;
			}
						
		} catch (Exception e) {
			
			Log.e(TAG, e.getMessage(), e);
			
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(listener!=null)
			listener.onMaintenanceSuccess(isMaintenance);
			
	}
	
	
	public interface MaintenanceAsyncTaskListener {
		
		public void onMaintenanceSuccess(boolean isMaintenance);
		
		
	}
}
