/*
 * Gives activities a shared header. On small screens the header layout is hidden. On larger
 * screens its link button, if the layout has one, opens the configured header URL in whatever app
 * handles web links.
 */
package com.ellenor.security.activities.support;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ellenor.security.R;
import com.ellenor.security.service.ConfigurationLoader;

public class BaseActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	/**
	 * Call this only after the content view holding headerLayout is set, because on small screens
	 * that view is looked up and hidden directly.
	 */
	protected void conditionalHeader() {
		// Hide the header on small screens, otherwise set up its link button
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			findViewById(R.id.headerLayout).setVisibility(View.GONE);
		} else {
			configureHeaderControl();
		}

	}

	protected void configureHeaderControl() {
		View linkButton = findViewById(R.id.linkButton);

		if (linkButton != null) {
			linkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(ConfigurationLoader.getInstance().getHeaderLinkUrl());
					Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(webIntent);
				}
			});
		}
	}

}
