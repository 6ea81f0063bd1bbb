/*
 * Shows the user's saved beacons as list rows, each with a name, an optional background image, a
 * follow toggle, a speaker button and a sonar button. The listeners are attached once when a row
 * is inflated, and each control's tag is set to the beacon's MAC on every bind, so a recycled row
 * acts on the beacon it currently shows. Follow changes and alarm requests go to
 * ApplicationController, while sonar opens DetailBeaconActivity with the radar shown. The follow
 * toggle is enabled only while the matching antilost device reports a connection.
 */
package com.ellenor.security.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;
import com.ellenor.security.activities.DetailBeaconActivity;
import com.ellenor.security.mybeacons.MyBeacon;
import com.pelmefen.antilost.kevin.ble.RFAntilostDevice;

import java.io.File;
import java.util.List;

public class MyBeaconLazyAdapter extends BaseAdapter {
	private static final String TAG = MyBeaconLazyAdapter.class.getName();


	private List<MyBeacon> data;

	private LayoutInflater inflater = null;
	
	private Context context;
	/**
	 * These are static, so every new adapter overwrites the values that earlier instances loaded
	 * from resources.
	 */
	private static int beaconActiveAlpha;
	private static int beaconActiveColor;
	private static int beaconInactiveAlpha;
	private static int beaconInactiveColor;


	private ApplicationController applicationController;

	/**
	 * The activity's application must be an ApplicationController, or the cast throws
	 * ClassCastException.
	 */
	public MyBeaconLazyAdapter(Activity activity, List<MyBeacon> data) {
		this.context = activity;
		this.data = data;
		applicationController = (ApplicationController) activity.getApplication();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		beaconActiveAlpha = context.getResources().getInteger(R.integer.beaconActiveAlpha);
		beaconActiveColor = context.getResources().getColor(R.color.beacon_follow);
		beaconInactiveAlpha = context.getResources().getInteger(R.integer.beaconInactiveAlpha);
		beaconInactiveColor = context.getResources().getColor(R.color.beacon_not_follow);
	}

	@Override
	public int getCount() {
		return data.size ();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {

			rowView = inflater.inflate(R.layout.list_my_beacons_item, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) rowView.findViewById(R.id.nameView);
			viewHolder.backgroundImage = (ImageView) rowView.findViewById(R.id.backgroundImage);
			viewHolder.switchFollow = (ToggleButton) rowView.findViewById(R.id.switchFollow);

			if(viewHolder.switchFollow!=null) {

				viewHolder.switchFollow.setOnClickListener(new View.OnClickListener() {
					// Reads the MAC from the toggle's tag and the checked state the click has just
					// produced, then passes both to ApplicationController.
					public void onClick(View view) {
						Log.i(TAG,"Toogle follow "+ view.getTag());
						applicationController.changeFollowingState((String)view.getTag(), viewHolder.switchFollow.isChecked());
					}
				});

			}

			viewHolder.speakerButton = (ImageView) rowView.findViewById(R.id.speakerButton);

			if(viewHolder.speakerButton!=null) {

				viewHolder.speakerButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Log.i(TAG,"Click speaker button "+ view.getTag());
						startAlertOnBeacon(view.getTag().toString());
					}
				});

			}

			viewHolder.sonarButton = (ImageView) rowView.findViewById(R.id.sonarButton);

			if(viewHolder.sonarButton!=null) {

				viewHolder.sonarButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The position logged here is the one captured when the row was inflated;
						// the beacon that is opened comes from the button's tag instead.
						Log.i("BEACONAPP","Navegando a Detail Beacon Radar " + position);
						Intent intent = new Intent(context, DetailBeaconActivity.class);
						intent.putExtra(DetailBeaconActivity.MY_BEACON_MAC_PARAMETER,(String)view.getTag());
						intent.putExtra(DetailBeaconActivity.SHOW_RADAR,true);
						context.startActivity(intent);
					}
				});

			}
			rowView.setTag(viewHolder);
		}


		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag ();
		MyBeacon myBeacon = data.get(position);
		holder.nameView.setText(myBeacon.getName());
		// Tags are refreshed on every bind; this keeps the listeners attached at inflation pointed
		// at the beacon the row shows now.
		holder.switchFollow.setTag(myBeacon.getMac());
		// setChecked does not fire the click listener, so binding a row never changes the
		// following state.
		holder.switchFollow.setChecked(myBeacon.isFollow());
		holder.speakerButton.setTag(myBeacon.getMac());
		holder.sonarButton.setTag(myBeacon.getMac());


		// The image is cleared when the beacon has none, so a recycled row does not keep showing
		// the previous beacon's picture.
		if (myBeacon.getImageFile() != null){
			holder.backgroundImage.setImageURI(Uri.fromFile(new File(myBeacon.getImageFile())));
		} else {
			holder.backgroundImage.setImageDrawable(null);
		}

		// The device is looked up by the beacon's MAC, and the toggle can be used only while that
		// device is connected.
		RFAntilostDevice antilostDevice = applicationController.getAntilostDevice(myBeacon.getMac());

		if (antilostDevice.isConnected()) {
			holder.switchFollow.setEnabled(true);

		} else {
			holder.switchFollow.setEnabled(false);
		}


		return rowView;


	}


	/**
	 * Forwards the MAC from the speaker button's tag to ApplicationController.queryAlarmOnBeacon.
	 */
	public void startAlertOnBeacon(String myBeaconMac){

		applicationController.queryAlarmOnBeacon(myBeaconMac);
	}


	/**
	 * Holds the row's child views, found once when the row is inflated.
	 */
	static class ViewHolder {
		public TextView nameView;
		public ImageView backgroundImage;
		public ToggleButton switchFollow;
		public ImageView speakerButton;
		public ImageView sonarButton;
	}

}
