/*
 * Sends Google Analytics event hits for beacon management actions and reports activity start and
 * stop. One lazily created instance builds a single Tracker from the global_tracker XML resource,
 * through the GoogleAnalytics instance of the application. Each event method then sends one fixed
 * category, action and label triple through that tracker.
 */
package com.ellenor.security.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;

public class AnalyticsUtil {

	private static final String ga_trackingId = "UA-00000000-0";
	private static AnalyticsUtil instance;
	private Tracker myTracker;
	
	// categories
	private static final String BEACON_MANAGEMENT = "BEACON_MANAGEMENT";
	private static final String BEACON_MANAGEMENT_SAVE = "SAVE";
	private static final String BEACON_MANAGEMENT_ADD = "ADD";
	private static final String BEACON_MANAGEMENT_DELETE = "DELETE";
	private static final String BEACON_ANOTHER_MANAGEMENT = "BEACON_ANOTHER_MANAGEMENT";

	private AnalyticsUtil(){
		this.initTracker();
	}
	
	/**
	 * The first call runs the constructor, which builds the tracker, so every event method on the
	 * returned instance works with a tracker that is already set.
	 */
	public static AnalyticsUtil getInstance(){
		if (instance==null){
			instance = new AnalyticsUtil();
		}
		return instance;
	}
	
	/**
	 * The null check means the tracker is created once; its settings come from the
	 * R.xml.global_tracker resource passed to newTracker.
	 */
	private  synchronized  void initTracker(){
		if (myTracker == null){
			// GA - Init
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(ApplicationController.getInstance());
			myTracker = analytics.newTracker(R.xml.global_tracker);		}
	}
	
	/**
	 * Sends category BEACON_MANAGEMENT, action SAVE and label "Saved MyBeacon"; the methods below
	 * follow the same pattern with their own action and label.
	 */
	public void saveMyBeacon(){
		myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(BEACON_MANAGEMENT)
			    .setAction(BEACON_MANAGEMENT_SAVE)
			    .setLabel("Saved MyBeacon")
			    .build());
	}
	public void addMyBeacon(){
		myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(BEACON_MANAGEMENT)
			    .setAction(BEACON_MANAGEMENT_ADD)
			    .setLabel("Add New MyBeacon")
			    .build());
	}
	public void deleteMyBeacon(){
		myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(BEACON_MANAGEMENT)
			    .setAction(BEACON_MANAGEMENT_DELETE)
			    .setLabel("Deleted MyBeacon")
			    .build());
	}
	
	/**
	 * The other-beacon events reuse the ADD and DELETE action strings under a separate category,
	 * so reports tell the two beacon kinds apart by category alone.
	 */
	public void addAnotherBeacon(){
		myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(BEACON_ANOTHER_MANAGEMENT)
			    .setAction(BEACON_MANAGEMENT_ADD)
			    .setLabel("Add Another Beacon")
			    .build());
	}
	
	public void deleteAnotherBeacon(){
		myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(BEACON_ANOTHER_MANAGEMENT)
			    .setAction(BEACON_MANAGEMENT_DELETE)
			    .setLabel("Deleted Another Beacon")
			    .build());
	}
	
	/**
	 * These bypass the tracker and call the GoogleAnalytics instance obtained from the activity;
	 * reportActivityStart and reportActivityStop are meant to be called in pairs from the
	 * activity's onStart and onStop.
	 */
	public void startActivity(Activity activity){
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	public void stopActivity(Activity activity){
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}
}
