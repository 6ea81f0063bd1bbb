/*
 * Registers the device with Google Cloud Messaging on a background thread, using the project
 * number from ConfigurationLoader. It stores the returned registration ID in the user info and
 * saves it immediately. It then reports the outcome to an optional listener on the main thread.
 */
package com.ellenor.security.service.gcm;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ellenor.security.ApplicationController;
import com.ellenor.security.service.ConfigurationLoader;

import java.io.IOException;

public class GCMRegisterAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "GCMRegisterAsyncTask";
    private GCMRegisterAsyncTaskListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; stays null on any failure.
     */
    private String regId;

    public GCMRegisterAsyncTask(GCMRegisterAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ApplicationController.getInstance());
            if (gcm == null) {
                Log.e(TAG, "Can't find Google Cloud Messaging instance");
            } else {
                regId = gcm.register(ConfigurationLoader.getInstance().getGoogleProjectNumber());
                Log.i(TAG, "Registered device in Google Cloud Messaging with ID=" + regId);

                // Guardamos inmediatamente el codigo de registro
                ApplicationController.getInstance().getUserInfo().setGcmRegId(regId);
                ApplicationController.getInstance().saveUserInfo();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error registering with Google Cloud Messaging." + ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // With no listener, the result is only logged and saved.
        if (listener != null) {
            if (regId != null) {
                Log.i(TAG, "Google Cloud Messaging registration with ID " + regId);
                listener.onSuccessGCMRegister(regId);
            } else {
                // Reached when no instance was found or register threw IOException; -1 is the only
                // status this task sends.
                listener.onErrorGCMRegister(-1);
            }
        }
    }


    public interface GCMRegisterAsyncTaskListener {
        void onSuccessGCMRegister(String regId);

        void onErrorGCMRegister(int status);
    }

}
