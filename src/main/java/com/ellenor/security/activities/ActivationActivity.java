/*
 * Gates the app behind an activation code. Both the keyboard's send action and the send button go
 * through onSendClick, which rejects an empty entry or else starts an ActivationAsyncTask with
 * this activity as its listener. The task answers through onSuccess or onError. A positive answer
 * marks the shared user info as activated, stores the code, saves it, and replaces this screen
 * with MyBeaconsActivity.
 */
package com.ellenor.security.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;
import com.ellenor.security.activities.support.BaseActivity;
import com.ellenor.security.async.ActivationAsyncTask;
import com.ellenor.security.model.ActivationResponse;
import com.ellenor.security.util.AnalyticsUtil;

public class ActivationActivity extends BaseActivity implements ActivationAsyncTask.ActivationAsyncTaskListener {

	private static final String TAG = ActivationActivity.class.getSimpleName();

	private ApplicationController applicationController;
	private EditText codeText = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);

		// The cast gives access to the shared user info that onSuccess updates and saves.
		this.applicationController = (ApplicationController) getApplication();

		codeText = (EditText) this.findViewById(R.id.codeText);
		codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action is consumed; returning false for other actions leaves them
				// to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onSendClick();
					handled = true;
				}
				return handled;
			}
		});

		View sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClick();
			}
		});

		conditionalHeader();
	}

	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().startActivity(this);
	}

	protected void onStop() {
		super.onStop();
		AnalyticsUtil.getInstance().stopActivity(this);
	}

	protected void onResume() {
		super.onResume();
	}

	private void onSendClick() {
		if (codeText.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.activation_code_required, Toast.LENGTH_SHORT).show();
		} else {
			new ActivationAsyncTask(this, codeText.getText().toString()).execute();
		}
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, R.string.activation_required, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(ActivationResponse activationResponse) {
		// A null response and a response whose activation flag is false both land in the
		// unsuccessful branch, which has a different message from onError.
		if (activationResponse != null && activationResponse.getActivation()) {
			Log.i(TAG, "Application Activated successfuly");
			applicationController.getUserInfo().setActivated(true);
			applicationController.getUserInfo().setActivationCode(codeText.getText().toString());
			applicationController.saveUserInfo();
			Toast.makeText(this, R.string.activation_sucessfull, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, MyBeaconsActivity.class));
			// Finishing removes this screen from the back stack, so back from MyBeaconsActivity
			// does not return here.
			finish();

		} else {
			Toast.makeText(this, R.string.activation_unsucessfull, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onError() {
		Log.i(TAG, "Application Error activation");
		Toast.makeText(this, R.string.activation_error, Toast.LENGTH_LONG).show();
	}
}
