/*
 * Shows and edits one anti-lost beacon: its name, photo, alert tone, follow switch and alarm
 * distance, plus live signal strength as either a bar or a five-dot radar. onCreate loads a stored
 * beacon by the MAC extra, or builds a new one from a BluetoothDevice extra, and then fills the
 * views. onResume registers the activity as the BLE broadcast delegate of that MAC's device, and
 * onStop removes it, so connection and RSSI events reach onPelmeFenReceive only in between. Photos
 * and tones return through onActivityResult, where images are cropped and written as colour and
 * grey PNGs in app storage. Nothing is saved until saveBeaconDetails runs from the main button or
 * from Back.
 */
package com.ellenor.security.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;
import com.ellenor.security.activities.support.BaseActivity;
import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.util.AnalyticsUtil;
import com.ellenor.security.util.ImageUtilities;
import com.pelmefen.antilost.kevin.ble.BLEDevice;
import com.pelmefen.antilost.kevin.ble.RFAntilostDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements the BLE broadcast callback so the device object for this beacon's MAC can push
 * connection and data events to this screen.
 */
public class DetailBeaconActivity extends BaseActivity implements BLEDevice.PelmeFenBroadcastReceiver {

	private static final String TAG = DetailBeaconActivity.class.getSimpleName();
	/**
	 * Intent extra keys: a BluetoothDevice for a newly found beacon, the MAC of a stored beacon,
	 * and a flag that picks the radar view over the info view.
	 */
	public static final String BEACON_PARAMETER = "beacon";
	public static final String MY_BEACON_MAC_PARAMETER = "mybeaconmac";
	public static final String SHOW_RADAR = "radar";
	private MyBeacon myBeacon = null;
	/**
	 * True only when the beacon was built from a BluetoothDevice extra; it chooses the analytics
	 * event on save.
	 */
	private boolean isNewBeacon = false;
	private boolean showRadar = false;

	/**
	 * Request codes that tell the three kinds of result apart in onActivityResult.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_IMAGE_SELECTION = 2;
	private static final int REQUEST_RINGTONE_CHOOSE = 5;

	/**
	 * Read once from configuration when the class loads; both bars store offsets from MIN_RSSI
	 * rather than raw RSSI.
	 */
	private static final int MAX_RSSI = ConfigurationLoader.getInstance()
			.getMaxRssiProgressBar();
	private static final int MIN_RSSI = ConfigurationLoader.getInstance()
			.getMinRssiProgressBar();

	/**
	 * Shared length of the RSSI bar and the distance slider; if MIN_RSSI were -100 and MAX_RSSI
	 * -40, both would run from 0 to 60.
	 */
	private static final int RSSI_BAR_SIZE = MAX_RSSI - MIN_RSSI;

	private EditText textName = null;
	private TextView soundLabel = null;
	private ProgressBar rssiProgressBar = null;
	private ProgressBar meterProgressBar = null;
	private TextView meterText = null;
	private SeekBar distanceSeekBar = null;
	private ToggleButton toggleFollow = null;
	private ImageButton cameraButton = null;
	private ImageButton soundButton = null;
	private ImageView imageView = null;
	private View radarLayout = null;
	private View infoLayout = null;
	/**
	 * One view per radar ring; repaintRadarPosition leaves at most one of them visible.
	 */
	private View[] radarDots = new View[5];
	/**
	 * Defaults only until onCreate replaces them from configuration; drawRssi tests them in
	 * ascending order, so they are expected to increase.
	 */
	private int radarDotLimit0 = 40;
	private int radarDotLimit1 = 50;
	private int radarDotLimit2 = 60;
	private int radarDotLimit3 = 70;
	/**
	 * Output file handed to the camera app, kept in a field so onActivityResult can read it and
	 * then delete it.
	 */
	private File tempPhotoFile = null;

	private ApplicationController applicationController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacon_detail);
		applicationController = (ApplicationController) getApplication();

		infoLayout = findViewById(R.id.infoLayout);
		textName = (EditText) findViewById(R.id.name);
		meterProgressBar = (ProgressBar)findViewById(R.id.meterProgressBar);
		meterText = (TextView)findViewById(R.id.meterText);
		rssiProgressBar = (ProgressBar) findViewById(R.id.rssiProgressBar);
		// Both bars get the same range so a slider position and an RSSI reading map to the same
		// offset.
		rssiProgressBar.setMax(RSSI_BAR_SIZE);
		distanceSeekBar = (SeekBar) findViewById(R.id.distanceSeekBar);
		distanceSeekBar.setMax(RSSI_BAR_SIZE);

		imageView = (ImageView) findViewById(R.id.imageView);
		
		toggleFollow = (ToggleButton) findViewById(R.id.toggleFollow);
		toggleFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Follow only changes while the device is connected; otherwise a toast is shown
				// and the beacon's follow flag is left as it was.
				if (applicationController.getAntilostDevice(
						myBeacon.getMac()).isConnected()) {
					myBeacon.setFollow(toggleFollow.isChecked());
					if (toggleFollow.isChecked()) {
						Log.i(TAG, "Starting Antilost");
						applicationController.getAntilostDevice(
								myBeacon.getMac()).startAntilost();
					} else {
						Log.i(TAG, "Stoping Antilost");
						applicationController.getAntilostDevice(
								myBeacon.getMac()).stopAntilost();
					}
				} else {
					Toast.makeText(DetailBeaconActivity.this, R.string.conn_wait_connection, Toast.LENGTH_SHORT).show();
				}

			}
		});

		radarLayout = findViewById(R.id.radarLayout);
		soundLabel = (TextView) findViewById(R.id.soundLabel);
		radarDots[0] = findViewById(R.id.circle0);
		radarDots[1] = findViewById(R.id.circle1);
		radarDots[2] = findViewById(R.id.circle2);
		radarDots[3] = findViewById(R.id.circle3);
		radarDots[4] = findViewById(R.id.circle4);

		radarDotLimit0 = ConfigurationLoader.getInstance().getRadarDotLimit0();
		radarDotLimit1 = ConfigurationLoader.getInstance().getRadarDotLimit1();
		radarDotLimit2 = ConfigurationLoader.getInstance().getRadarDotLimit2();
		radarDotLimit3 = ConfigurationLoader.getInstance().getRadarDotLimit3();

		View buttonDelete = findViewById(R.id.delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonDeleteClick();
			}
		});

		cameraButton = (ImageButton) findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImageMenu();
			}
		});

		soundButton = (ImageButton) findViewById(R.id.soundButton);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dispatchRingtoneChooseIntent();
			}
		});

		// The photo button is hidden on devices without a camera, but gallery selection stays
		// reachable only through that button.
		if (!getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			cameraButton.setVisibility(View.INVISIBLE);
		}

		// Si tiene el parametro myBeacon le cargo sus datos
		Intent intent = getIntent();
		String myBeaconMac = intent.getStringExtra(MY_BEACON_MAC_PARAMETER);
		showRadar = intent.getBooleanExtra(SHOW_RADAR, false);

		// A stored beacon is looked up by MAC; if none is found, the code falls back to the
		// Bluetooth extra below.
		if (myBeaconMac != null)  {
			myBeacon = ApplicationController.getInstance()
					.getBeaconRepository().getMyBeaconByMac(myBeaconMac);
		}

		// Si no, lo creo a partir del dispositivo Bluetooth recibido
		if (myBeacon == null) {
			BluetoothDevice bluetoothDeviceExtra = intent
					.getParcelableExtra(BEACON_PARAMETER);

			// With neither a known MAC nor a device extra there is nothing to show, so the
			// activity fails instead of running with a null beacon.
			if (myBeacon == null && bluetoothDeviceExtra == null) {
				throw new IllegalArgumentException(
						"Se debe enviar un parametro a DetailBeaconActivity");
			}

			myBeacon = new MyBeacon();
			// A device with no advertised name is named after its address until the user types
			// one.
			myBeacon.setName(bluetoothDeviceExtra.getName() != null ? bluetoothDeviceExtra
					.getName() : bluetoothDeviceExtra.getAddress());
			myBeacon.setMac(bluetoothDeviceExtra.getAddress());

			// Es nuevo, le quito el boton borrar
			buttonDelete.setVisibility(View.GONE);
			isNewBeacon = true;
		} else {
			isNewBeacon = false;
		}

		if (myBeacon != null) {
			textName.setText(myBeacon.getName());

			toggleFollow.setChecked(myBeacon.isFollow());
			drawPicture(myBeacon.getImageFile());
			drawTextSoundButton();

			if (myBeacon.getDistance() != null) {
				// Converts the stored RSSI distance back to a slider offset, the inverse of the
				// sum in saveBeaconDetails; with no distance the slider starts at the midpoint.
				distanceSeekBar.setProgress(myBeacon.getDistance()
						- MIN_RSSI);
			} else {
				distanceSeekBar.setProgress(RSSI_BAR_SIZE / 2);
			}
		}

		// The SHOW_RADAR extra decides once which layout is shown; drawRssi reads the same flag to
		// pick bar or radar updates.
		if (showRadar) {
			showRadar();
		} else {
			showInfo();
		}
		ImageView speakerButtonDetail = (ImageView) findViewById(R.id.speakerButtonDetail);
		ImageView speakerButtonDetail2 = (ImageView) findViewById(R.id.speakerButtonDetail2);

		speakerButtonDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both speaker buttons ask the controller to sound the alarm on this beacon's MAC.
				applicationController.queryAlarmOnBeacon(myBeacon
						.getMac());
			}
		});

		speakerButtonDetail2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applicationController.queryAlarmOnBeacon(myBeacon
						.getMac());
			}
		});
		
		View buttonMain = findViewById(R.id.button_main);
		buttonMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Navigation only happens after a successful save, so an empty name keeps the user
				// here.
				if (saveBeaconDetails()) {
					startActivity(new Intent(DetailBeaconActivity.this, MyBeaconsActivity.class));
					finish();
				}
			}
		});
		
		View buttonCustomize = findViewById(R.id.button_customize);
		buttonCustomize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		View buttonAddBeacon = findViewById(R.id.button_addbeacon);
		buttonAddBeacon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "Navegando a Add Beacon");
				Intent intent = new Intent(DetailBeaconActivity.this, SearchBeaconsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		View buttonInfo = findViewById(R.id.button_info);
		buttonInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(ConfigurationLoader.getInstance().getInfoUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		
		conditionalHeader();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume pairs with removal in onStop, and the current connection state
		// is applied straight away because no event may arrive until it changes.
		configureBLEListening();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().startActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.getInstance().stopActivity(this);
		// Unregisters so the device stops calling into this activity once it is no longer visible.
		applicationController.getAntilostDevice(
				myBeacon.getMac()).removeBLEBroadcastDelegate(this);
	}

	/**
	 * Shows the stored tone title, or the default label when no tone name has been set.
	 */
	private void drawTextSoundButton() {
		if (myBeacon.getRingToneName() != null) {

			if (myBeacon.getRingToneName() != null) {
				soundLabel.setText(myBeacon.getRingToneName());
			} else {
				soundLabel
						.setText(R.string.detail_sound_button_custom_text);
			}
		} else {
			soundLabel.setText(R.string.detail_sound_button_default_text);
		}
	}

	protected void showRadar() {
		infoLayout.setVisibility(View.GONE);
		radarLayout.setVisibility(View.VISIBLE);
		// An index of -1 matches no dot, so the radar starts with every dot hidden until the first
		// RSSI reading.
		repaintRadarPosition(-1);
	}

	/**
	 * Shows only the dot at index and hides the rest; any index outside 0..4 hides them all.
	 */
	protected void repaintRadarPosition(Integer index) {
		for (int i = 0; i < radarDots.length; i++) {
			radarDots[i].setVisibility(i == index ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	protected void showInfo() {
		infoLayout.setVisibility(View.VISIBLE);
		radarLayout.setVisibility(View.GONE);
	}

	private void drawRssi(final int rssi) {
		// Posted to the UI thread so views are only touched there, whichever thread delivers the
		// BLE event.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!showRadar) {
					// Example: with MIN_RSSI -100, a reading of -70 sets the bar to 30.
					int position = rssi - MIN_RSSI;
					rssiProgressBar.setProgress(position);
				} else {
					// Example: with limits 40, 50, 60 and 70, a reading of 55 fails the first two
					// tests and lights dot 2; anything at or above the last limit lights dot 4.
					if (rssi < radarDotLimit0) {
						repaintRadarPosition(0);
					} else if (rssi < radarDotLimit1) {
						repaintRadarPosition(1);
					} else if (rssi < radarDotLimit2) {
						repaintRadarPosition(2);
					} else if (rssi < radarDotLimit3) {
						repaintRadarPosition(3);
					} else {
						repaintRadarPosition(4);
					}
				}
			}
		});
	}

	private void drawPicture(String imagePath) {
		// A null or empty path leaves the image view as it is.
		if (imagePath != null && !imagePath.isEmpty()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
			imageView.setImageBitmap(myBitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back only leaves the screen when saving succeeds; otherwise the validation toast is
		// shown and the user stays here.
		if (saveBeaconDetails()) {
			startActivity(new Intent(this, MyBeaconsActivity.class));
			finish();
		}
	}

	private void buttonDeleteClick() {
		// Deletion is reachable only for stored beacons, because onCreate hides this button for
		// new ones.
		applicationController.removeMyBeacon(myBeacon);
		AnalyticsUtil.getInstance().deleteMyBeacon();
		startActivity(new Intent(this, MyBeaconsActivity.class));
		finish();
	}

	private boolean saveBeaconDetails() {
		boolean saved = false;

		// Only an exactly empty name is rejected; the method returns false and nothing is written.
		if (textName.getText().toString().equals("")) {
			Toast.makeText(this, R.string.validation_name_required,
					Toast.LENGTH_SHORT).show();
		} else {
			saved = true;
			myBeacon.setName(textName.getText().toString());
			// Stores the slider offset as an absolute RSSI value, e.g. offset 30 with MIN_RSSI
			// -100 is saved as -70.
			myBeacon.setDistance(distanceSeekBar.getProgress() + MIN_RSSI);
			applicationController.saveMyBeacon(myBeacon);
			if (isNewBeacon) {
				AnalyticsUtil.getInstance().addMyBeacon();
			} else {
				AnalyticsUtil.getInstance().saveMyBeacon();
			}
			Log.i("BEACONS", "Salvado detalle beacon");
		}

		return saved;
	}

	private void dispatchRingtoneChooseIntent() {
		// Asks the system picker for a notification tone; the chosen URI comes back under
		// REQUEST_RINGTONE_CHOOSE.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				(Uri) null);

		startActivityForResult(intent, REQUEST_RINGTONE_CHOOSE);
	}

	private void configureBLEListening() {
		// Gets the device object for this MAC from the application controller and subscribes this
		// activity to its broadcasts.
		RFAntilostDevice antilostDevice = applicationController
				.getAntilostDevice(myBeacon.getMac());
		antilostDevice.addBLEBroadcastDelegate(this);
		if (antilostDevice.isConnected()) {
			onConnected();
		} else {
			onDisconnected();
		}
	}

	public void onConnected() {
		toggleFollow.setEnabled(true);
	}

	public void onDisconnected() {
		toggleFollow.setEnabled(false);
	}

	@Override
	public void onPelmeFenReceive(Context context, Intent intent, String mac,
			String servicesUuid) {
		// Events for any other MAC are ignored, so only this beacon's state changes the screen.
		if (myBeacon.getMac().equals(mac)) {
			final String action = intent.getAction();

			if (BLEDevice.ACTION_GATT_CONNECTED.equals(action)) {

				onConnected();

			} else if (BLEDevice.ACTION_GATT_DISCONNECTED.equals(action)) {
				onDisconnected();
			} else if (BLEDevice.ACTION_DATA_AVAILABLE.equals(action)) {
				// Within a data event, the services UUID string tells which characteristic
				// changed; only the current-RSSI value updates the display.
				if (servicesUuid.contains(RFAntilostDevice.CURRENT_RSSI_UUID)) {
					// A missing RSSI extra reads as 0.
					final int currentRssi = intent.getIntExtra(
							RFAntilostDevice.CURRENT_RSSI, 0);
					drawRssi(currentRssi);
				} else if (servicesUuid.contains(RFAntilostDevice.KEY_PRESSED_UUID)) {
					Log.d(TAG, "KeyPressed");
				} else if (servicesUuid.contains(RFAntilostDevice.BATTERY_UUID)) {
				} else if (servicesUuid.contains(RFAntilostDevice.DEVICE_RSSI_UUID)) {
				}
			}

		}
	}

	private void pingSound(Integer detailSameSound) {

		// The toast is shown only when a string resource id is given; the default notification
		// sound then plays, and any failure is printed and swallowed.
		if (detailSameSound != null) {
			Toast.makeText(this, detailSameSound, Toast.LENGTH_LONG).show();
		}

		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(this, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The capture intent is only sent when some app can handle it; if the temp file cannot be
		// created, nothing is started.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			try {
				tempPhotoFile = ImageUtilities.createImageTempFile(this);
				Log.e(TAG, "Pongo imagen " + tempPhotoFile + " this:" + this.hashCode());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(tempPhotoFile));

				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				e.printStackTrace();
			}
		}
	}

	private void dispatchGalleryIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Select File"),
				REQUEST_IMAGE_SELECTION);
	}

	private void selectImageMenu() {
		final CharSequence[] items = new CharSequence[] {
				getString(R.string.menu_photo_take),
				getString(R.string.menu_photo_gallery),
				getString(R.string.menu_photo_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_photo_title);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item order matches the array above: 0 takes a photo, 1 opens the
						// gallery, 2 cancels.
						if (item == 0) {
							dispatchTakePictureIntent();
						} else if (item == 1) {
							dispatchGalleryIntent();
						} else {
							dialog.dismiss();
						}
					}
				});
		builder.show();
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three result checks are independent; each runs only for its own request code and
		// RESULT_OK.
		if (requestCode == REQUEST_IMAGE_CAPTURE
				&& resultCode == RESULT_OK) {
			if (tempPhotoFile != null) {
				
				
				if (tempPhotoFile.exists() && tempPhotoFile.canRead()) {
					// Crops the camera photo into the beacon's own PNG, then deletes the temp
					// file; a missing or unreadable file is only logged.
					String finalImage = decodeFile(tempPhotoFile.getPath());

					// Se carga la imagen
					myBeacon.setImageFile(finalImage);
					drawPicture(myBeacon.getImageFile());

					// Borrar la foto temporal tomada por la
					// camara
					tempPhotoFile.delete();
				} else {
					if (!tempPhotoFile.exists()) {
						Log.e(TAG, "Photo file don't exist");
					}
					
					if (!tempPhotoFile.canRead()) {
						Log.e(TAG, "Photo file can't read");
					}
				}
			}
		}

		if (requestCode == REQUEST_IMAGE_SELECTION
				&& resultCode == RESULT_OK) {
			if (data != null) {

				try {
					// Loads the picked image at full size; decodeFile(Bitmap) then scales it and
					// recycles the input.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							getApplicationContext()
									.getContentResolver(), data.getData());
					String finalImage = decodeFile(bitmap);
					myBeacon.setImageFile(finalImage);
					drawPicture(myBeacon.getImageFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_RINGTONE_CHOOSE) {
			// On success the tone's URI and its display title are both stored, and the label is
			// redrawn.
			Uri toneUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (toneUri != null) {
				myBeacon.setRingTone(toneUri.toString());
				Ringtone ringtone = RingtoneManager.getRingtone(this,
						toneUri);
				String title = ringtone.getTitle(this);
				myBeacon.setRingToneName(title);
				drawTextSoundButton();
			}
		}
	}

	/**
	 * Loads the photo at reduced size, crops it to screen width by a quarter of screen height,
	 * makes a grey copy, and writes both as PNGs; e.g. a 1080x1920 screen gives 1080x480. Returns
	 * null if any step fails before the path is known; once the path is set, it is returned even
	 * if writing fails.
	 */
	private String decodeFile(String imageFile) {
		String strMyImagePath = null;
		try {
			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			// Carga la imagen de resolucion disminuida y centrada en el tamaño

			Bitmap unscaledBitmap = ImageUtilities.decodeFile(imageFile,
					width, height / 4, ImageUtilities.ScalingLogic.CROP);
			// Escala la imagen al ancho de pantalla y un cuarto del alto, recortada
			Bitmap scaledBitmap = ImageUtilities.createScaledBitmap(
					unscaledBitmap, width, height / 4, ImageUtilities.ScalingLogic.CROP);
			// Crea una imagen en grises
			Bitmap greyBitmap = ImageUtilities.toGrayscale(scaledBitmap);

			// The unscaled bitmap is no longer needed once the scaled copy exists, so its memory
			// is released right away.
			unscaledBitmap.recycle();

			// Colons in the MAC become underscores, so each beacon has one fixed file name and a
			// new photo overwrites the old one.
			String myImageName = myBeacon.getMac().replace(":", "_")
					+ ".png";

			// The grey copy's name is the colour name with ".grey.png" appended.
			String myImageNameGrey = myImageName + ".grey.png";

			// Create a new image file
			File myImage = new File(getFilesDir(), myImageName);
			File myImageGrey = new File(getFilesDir(), myImageNameGrey);

			// Only the colour image's path is returned and stored on the beacon; the grey file
			// sits beside it under the derived name.
			strMyImagePath = myImage.getAbsolutePath();

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(myImage);
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				scaledBitmap.recycle();
				out = new FileOutputStream(myImageGrey);
				greyBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				greyBitmap.recycle();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing is a no-op for a stream already closed above.
				if (out != null) {
					out.close();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}

		// Asks the VM to collect the large bitmaps released above before returning.
		System.gc();
		return strMyImagePath;
	}

	/**
	 * Same crop, grey copy and write as the path version, but starts from a bitmap that is already
	 * decoded and skips the reduced-size load.
	 */
	private String decodeFile(Bitmap bitmap) {
		String strMyImagePath = null;
		try {
			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			// Escala la imagen al ancho de pantalla y un cuarto del alto, recortada
			Bitmap scaledBitmap = ImageUtilities.createScaledBitmap(
					bitmap, width, height / 4, ImageUtilities.ScalingLogic.CROP);
			// Crea una imagen en grises
			Bitmap greyBitmap = ImageUtilities.toGrayscale(scaledBitmap);

			// The caller's bitmap is recycled here, so it must not be used after this call.
			bitmap.recycle();

			String myImageName = myBeacon.getMac().replace(":", "_")
					+ ".png";

			String myImageNameGrey = myImageName + ".grey.png";

			// Create a new image file
			File myImage = new File(getFilesDir(), myImageName);
			File myImageGrey = new File(getFilesDir(), myImageNameGrey);

			strMyImagePath = myImage.getAbsolutePath();

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(myImage);
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				scaledBitmap.recycle();
				out = new FileOutputStream(myImageGrey);
				greyBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				greyBitmap.recycle();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing is a no-op for a stream already closed above.
				if (out != null) {
					out.close();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}

		System.gc();
		return strMyImagePath;
	}
}
