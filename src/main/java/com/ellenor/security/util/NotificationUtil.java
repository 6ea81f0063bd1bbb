/*
 * Posts and cancels status-bar notifications for beacon alerts. launchNotification posts an
 * insistent, vibrating alert for one beacon, using the beacon's hashCode as the notification id.
 * The alert opens MyBeaconsActivity when tapped and carries an unfollow broadcast action, and each
 * beacon it posts for is recorded so removeNotification cancels only those. A separate find-phone
 * alert uses the fixed id 7093, with a fallback chain of sounds and blinking green lights. Before
 * posting, each launcher asks PendingIntent with FLAG_NO_CREATE whether a matching pending intent
 * already exists.
 */
package com.ellenor.security.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;
import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.mybeacons.MyBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationUtil {

	/**
	 * Serves both as the notification id and as the pending-intent request code of the find-phone
	 * alert. Notifying again with the same id replaces the alert, so at most one is shown, and it
	 * can be cancelled without a beacon.
	 */
	private final static int FIND_PHONE_NOTIFICATION_CODE = 7093;
	private static final String TAG = NotificationUtil.class.getName();
	 
	private NotificationManager notificationManager;
	/**
	 * Beacons that launchNotification has posted for; entries are only ever added, and membership
	 * goes by MyBeacon.equals.
	 */
	private List<MyBeacon> notificatedMyBeacon = new ArrayList<MyBeacon>(1);
	
	

	public NotificationUtil(Context context){
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Uses a random id, so each call adds a new notification instead of replacing an earlier one,
	 * unless two random ids collide.
	 */
	public void sendDevelopNotification(String message){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ApplicationController.getInstance());
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.location_icon);
		mBuilder.setContentTitle(message);
		notificationManager.notify(new Random().nextInt(), mBuilder.build());
	}
	
	public enum Event{
		LOST,FAR
	}
	
	/**
	 * If isNotificationVisible finds a matching pending intent, nothing is posted and only a log
	 * line is written.
	 */
	public void launchNotification(Context context, MyBeacon myBeacon, Event event) {
		if (!isNotificationVisible(context, myBeacon)){
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			
			mBuilder.setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.warning_icon));
			// The beacon's stored ringtone string is parsed as a URI; a null ringtone falls back
			// to the system default notification sound.
			if (myBeacon.getRingTone() != null){
				mBuilder.setSound(Uri.parse(myBeacon.getRingTone()));
			}else{
				mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			}
			mBuilder.setAutoCancel(true);
			// The title is the string resource for the event, formatted with the beacon name as
			// its single argument. Both enum values are handled, so message is set for any
			// non-null event; a null event throws at equals.
			String message = null;
			if (event.equals(Event.LOST)){
				message = String.format(context.getString(R.string.notification_title_lost),myBeacon.getName());
			
			}else if (event.equals(Event.FAR)){
				message = String.format(context.getString(R.string.notification_title_far),myBeacon.getName());
				
			}
			mBuilder.setContentTitle(message);
			
			// Creates an explicit intent for an Activity in your app
			Intent mainNotificationIntent = new Intent(context, MyBeaconsActivity.class);
			// CLEAR_TOP together with SINGLE_TOP brings an existing MyBeaconsActivity to the front
			// instead of stacking another copy.
			mainNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent mainNotificationPendingIntent =
					PendingIntent.getActivity(context, 0, mainNotificationIntent, 0);
			mBuilder.setContentIntent(mainNotificationPendingIntent);
			
			// UnFollow
			Intent unFollowIntent = new Intent(ApplicationController.UNFOLLOW_ACTION_NAME);
			unFollowIntent.putExtra("beaconMac", myBeacon.getMac());
			// The beacon MAC travels as the "beaconMac" extra. The request code is the beacon's
			// hashCode, so each beacon keeps its own pending intent; FLAG_CANCEL_CURRENT replaces
			// only an earlier one of the same beacon.
			PendingIntent unFollowPendingIntent = PendingIntent.getBroadcast(
					ApplicationController.getInstance().getApplicationContext(), myBeacon.hashCode(), unFollowIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.addAction(R.drawable.ic_stat_device_access_not_secure, context.getString(R.string.notification_unFollow), unFollowPendingIntent);
			
			
			// On a wearable the app icon is hidden. If the beacon has an image file, it is decoded
			// and cropped to 640 by 400 to serve as the background.
			NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setHintHideIcon(true);

			if (myBeacon.getImageFile() != null){
				Bitmap bitmap = BitmapFactory.decodeFile(myBeacon.getImageFile());
				bitmap = ImageUtilities.createScaledBitmap(bitmap, 640, 400, ImageUtilities.ScalingLogic.CROP);
				wearableExtender.setBackground(bitmap);
			}
			mBuilder.extend(wearableExtender);			
		
			Notification mNotification = mBuilder.build();
			// FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
			// Vibration is added to the defaults, and from Lollipop on the content is shown on the
			// lock screen.
			mNotification.flags |= Notification.FLAG_INSISTENT;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				mNotification.visibility |= Notification.VISIBILITY_PUBLIC;
			}

			// Because the id is the beacon's hashCode, a later alert for the same beacon replaces
			// its own notification, and removeNotification cancels it by the same id.
			notificationManager.notify(myBeacon.hashCode(), mNotification);
			notificatedMyBeacon.add(myBeacon);
		} else{
			Log.i(TAG, "Not launching new notification for beacon because already exists");
		}
	}

	/**
	 * Beacons never recorded by launchNotification are ignored, so cancel is only called for ids
	 * this object has posted.
	 */
	public void removeNotification(MyBeacon myBeacon){
		if (notificatedMyBeacon.contains(myBeacon)){
			notificationManager.cancel(myBeacon.hashCode());
		}
	}
	
	/**
	 * With FLAG_NO_CREATE, getActivity returns null instead of creating an intent, so this check
	 * has no side effect. It is true only if a pending intent for MyBeaconsActivity with the
	 * beacon's hashCode as request code already exists.
	 */
	private boolean isNotificationVisible(Context context, MyBeacon myBeacon) {
	    Intent notificationIntent = new Intent(context, MyBeaconsActivity.class);

	    PendingIntent test = PendingIntent.getActivity(context, myBeacon.hashCode(), 
	            notificationIntent,
	            PendingIntent.FLAG_NO_CREATE);

	    return test != null;
	}
	private boolean isFindPhoneNotification(Context context) {
	    Intent notificationIntent = new Intent(context, MyBeaconsActivity.class);

	    PendingIntent test = PendingIntent.getActivity(context, FIND_PHONE_NOTIFICATION_CODE, 
	            notificationIntent,
	            PendingIntent.FLAG_NO_CREATE);

	    return test != null;
	}

	/**
	 * myBeacon may be null. Its ringtone is used if it has one; otherwise the default alarm sound,
	 * then the default notification sound, then the default ringtone, each tried only when the one
	 * before it is null.
	 */
	public void launchFindPhoneNotification(Context context, MyBeacon myBeacon) {
		if (!isFindPhoneNotification(context)){
			Uri alert;
			if ( myBeacon != null && myBeacon.getRingTone() != null){
				alert = Uri.parse(myBeacon.getRingTone());
			}else{
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
			
			if (alert == null) {
			    // alert is null, using backup
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    
			    if (alert == null) {
			        // alert backup is null, using 2nd backup
			        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);               
			    }
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.announcement_icon)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.announcement_icon))
			.setContentTitle(context.getString(R.string.findPhoneNotificationTitle))
			.setContentText(context.getString(R.string.findPhoneNotificationDetail))
			.setSound(alert)
			.setAutoCancel(true);
			
			Notification mNotification = mBuilder.build();

			// The LED is opaque green and blinks 200 ms on and 300 ms off; FLAG_SHOW_LIGHTS is
			// needed for these fields to take effect.
			mNotification.ledARGB = Color.argb(255, 0, 255, 0);
			mNotification.ledOnMS = 200;
			mNotification.ledOffMS = 300;
			mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			mNotification.flags |= Notification.FLAG_INSISTENT;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				mNotification.visibility |= Notification.VISIBILITY_PUBLIC;
			}
			notificationManager.notify(FIND_PHONE_NOTIFICATION_CODE, mNotification);
		}
	}

	/**
	 * Cancels by the fixed id whether or not a find-phone alert is showing; cancelling an id that
	 * is not shown does nothing.
	 */
	public void removeFindPhoneNotification() {
		notificationManager.cancel(FIND_PHONE_NOTIFICATION_CODE);
	}




}
