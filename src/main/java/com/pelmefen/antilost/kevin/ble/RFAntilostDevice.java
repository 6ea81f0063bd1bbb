/*
 * Drives a Bluetooth LE anti-lost tag on top of BLEDevice. When services are discovered, it finds
 * the tag's characteristics by short UUID, keeps references to them, and turns on their
 * notifications in a staggered order. Power, anti-lost mode, ring type and RSSI speed are held in
 * fields; every public command changes one of them and rewrites all four as a single control
 * frame. Incoming notifications arrive as Intents. Each is checked with verifyPacket when encoding
 * is on, then turned into an RSSI sample with a moving average, a battery level or a key state.
 */
package com.pelmefen.antilost.kevin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class RFAntilostDevice extends BLEDevice{
	// custom characteristics of AntiLost
	public static final String ServiceUUID = "fe20";
	public static final String CONTROLVALUE_UUID = "fe21";
	public static final String NAME_UUID = "fe22";
	public static final String KEY_PRESSED_UUID = "fe23";
	public static final String CURRENT_RSSI_UUID = "fe24";
	public static final String BATTERY_UUID = "fe25";
	public static final String CURRENT_BATTERY = "_current_battery";
	public static final String CURRENT_RSSI = "_currentRssi";
	public static final String FILTER_RSSI = "_filterRssi";
	public static final String CURRENT_KEY_PRESSED_STATE = "_current_key_state";
	public static final String DEVICE_RSSI_UUID = "ffa1";

	public static final String TAG = "RFAntilostDevice";
	
	/**
	 * When true, outgoing frames go through encodePacket into a buffer one byte longer than the
	 * payload. Incoming values must also pass verifyPacket before they are read.
	 */
	private boolean encodeEnabled = true;
	
	private boolean powerOn = true;
	private boolean antilostActive = false;
	private int ringType = 0;
	private int rssiSpeed = 0x31; // 0x31: slow, 0x21: normal, 0x19: fast
	private  BluetoothGattCharacteristic controlCharacteristic = null;
	private  BluetoothGattCharacteristic nameCharacteristic = null;
	private  BluetoothGattCharacteristic keyPressedCharacteristic = null;
	private  BluetoothGattCharacteristic rssiCharacteristic = null;
	private  BluetoothGattCharacteristic batteryCharacteristic = null;
	private  BluetoothGattCharacteristic deviceRssiCharacteristic = null;
	
	/**
	 * Length of the decoded RSSI payload given to verifyPacket.
	 */
	private int packetLength = 1;
	/**
	 * Size of the moving-average window used by parseRssiSample.
	 */
	private int sampleCount = 8;
	/**
	 * RSSI readings kept as strings, newest first.
	 */
	private ArrayList<String> rssiHistory;

	private boolean isAlarmRinging = false;
	/**
	 * Only stored and returned here; nothing in this class sends anything based on it.
	 */
	private boolean askedExplicitlyAlarm = false;

	public RFAntilostDevice(Context context, BluetoothDevice device) {
		super(context, device);
		rssiHistory = new ArrayList<String>(sampleCount);
	}

	@Override
	protected void onServicesDiscovered(BluetoothDevice device) {

			Log.w(TAG,
					"Discover services size : "
							+ bleService
									.getSupportedGattServices(device).size());
			// Characteristics are matched by substring of the full UUID string, and the first
			// matching branch wins.
			for (BluetoothGattService gattService : bleService
					.getSupportedGattServices(device)) {
				for (BluetoothGattCharacteristic gattCharacteristic : gattService
						.getCharacteristics()) {
					String uuidStr = gattCharacteristic.getUuid().toString();
					if (uuidStr.contains(CONTROLVALUE_UUID)) {
						controlCharacteristic = gattCharacteristic;
					}else if (uuidStr.contains(NAME_UUID)){
						nameCharacteristic = gattCharacteristic;
					}else if (uuidStr.contains(KEY_PRESSED_UUID)){
						keyPressedCharacteristic = gattCharacteristic;
						// Key-press notifications are enabled at once. The others are delayed by
						// 200, 500 and 800 ms, so the setup requests are spread out in time. new
						// Handler() binds to the looper of the thread running this callback.
						sendKeyPressedValue(true);
					}else if (uuidStr.contains(CURRENT_RSSI_UUID)){
						rssiCharacteristic = gattCharacteristic;
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendRSSIValue(true);
							}
						}, 200);
					}else if (uuidStr.contains(BATTERY_UUID)){
						batteryCharacteristic = gattCharacteristic;
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendBatteryValue(true);
							}
						}, 800);
					}else if (uuidStr.contains(DEVICE_RSSI_UUID)){
						deviceRssiCharacteristic = gattCharacteristic;
						new Handler().postDelayed(new Runnable() {
							public void run() {
								getRSSIValue(true);
							}
						}, 500);
					}
				}
			}
	}
	
	
	public void sendControlValue(){
		// Writes whatever value the characteristic currently holds; nothing is set here first.
		writeValue(controlCharacteristic);
	}
	
	public void readName(){
		if(this.device != null){
			if(nameCharacteristic != null){
				readValue(nameCharacteristic);
			}
		}
	}

	public void sendNameValue(){
		sendNameValue("Antilost");
	}
	
	public void sendNameValue(String name){
		if(this.device != null){
			if(name != null){
				// A null or empty name is ignored. For example, "Home" becomes "Home" plus 20
				// spaces (24 characters), which is cut to 19 characters. That gives a 20-byte
				// output buffer, with 19 passed as the payload length to encodePacket.
				if(nameCharacteristic != null && name.length() >= 1){
					// pad the name with spaces and cut it to 19 characters
					String newName = name + "                    ";
					if (newName.length() > 19){
						newName = newName.substring(0, 19);
					}
					byte[] inbytes = newName.getBytes();
					byte[] outbytes = new byte[newName.length()+1];

					encodePacket(newName.length(), outbytes, inbytes);
					nameCharacteristic.setValue(outbytes);
					writeValue(nameCharacteristic);	
				}
			}
		}
	}

	public void sendKeyPressedValue(boolean enabled){
		if (keyPressedCharacteristic != null){
			setCharacteristicNotification(keyPressedCharacteristic, enabled);
		}
	}

	public void sendRSSIValue(boolean enabled){
		if (rssiCharacteristic != null){
			setCharacteristicNotification(rssiCharacteristic, enabled);
		}
	}

	public void readBatteryvalue(){
		if (batteryCharacteristic != null){
			readValue(batteryCharacteristic);
		}
	}
	public void sendBatteryValue(boolean enabled){
		if (batteryCharacteristic != null){
			setCharacteristicNotification(batteryCharacteristic, enabled);
		}
	}

	/**
	 * Enables notifications on the device RSSI characteristic; onServicesDiscovered calls it 500
	 * ms after finding that characteristic.
	 */
	@Deprecated
	public void getRSSIValue(boolean enabled){
		if (deviceRssiCharacteristic != null){
			setCharacteristicNotification(deviceRssiCharacteristic, enabled);
		}
	}

	/**
	 * Returns {current, average}. The average stays 0 until sampleCount readings have been
	 * collected, and both stay 0 if verification fails.
	 */
	private int[] parseRssiSample(byte[] value){
		int[] rssi = new int[2];
		
		byte[] decodedValue = new byte[packetLength];
		boolean status = true;
		if (encodeEnabled) {
			status = verifyPacket(packetLength, value, decodedValue);
		}else {
			decodedValue = value;
		}
		
		if (status){
			int currentRssi = 0;
			// The labelled block lets the break skip the averaging while the window is not yet
			// full.
			most:{
				// Negating the signed byte gives a positive magnitude. For example, a byte of -60
				// (0xC4) becomes 60, and 0xff keeps the result in 0 to 255.
				currentRssi = (0x00 & 0xff) | (-decodedValue[0] & 0xff);
				rssi[0] = currentRssi;
				// filter the currentRssi
				rssiHistory.add(0, String.valueOf(currentRssi));
				// keep only the latest samples
				while (rssiHistory.size() > sampleCount){
					// Because new readings go in at index 0, trimming from the end drops the
					// oldest reading.
					rssiHistory.remove(rssiHistory.size() - 1);
				}
				if( rssiHistory.size() < sampleCount){
					break most;
				}
				// enough samples collected, so average the latest ones
				int rssiAverage = 0;
				for (int i = 0; i < sampleCount; i++){
					rssiAverage += Integer.valueOf(rssiHistory.get(i)).intValue();  
				}
				// Integer division truncates. For example, readings summing to 483 over 8 samples
				// give 60.
				rssiAverage /= sampleCount ;
				rssi[1] = rssiAverage;
			}
		}
		return rssi;
	}

	@Override
	protected int[] parseRssiData(Intent intent) {
		final byte[] value = intent.getByteArrayExtra(EXTRA_DATA);
		return parseRssiSample(value);
	}

	private int parseBattery(byte[] value){
		int battery = 0;
		byte[] decodedValue = new byte[1];
		boolean status = true;
		if (encodeEnabled) {
			status = verifyPacket(1, value, decodedValue);
		}else {
			decodedValue = value;
		}
		
		if (status){
			// The first decoded byte is read as unsigned 0 to 255. The method returns 0 if
			// verification fails.
			battery = (0x00 & 0xff) | (decodedValue[0] & 0xff);
		}
		return battery;
	}

	@Override
	protected int parseBatteryLevel(Intent intent) {
		final byte[] value = intent.getByteArrayExtra(EXTRA_DATA);
		return parseBattery(value);
	}

	private boolean parseKeyPressed(byte[] value){
		boolean state = false;
		// A null value, a failed check, or any byte other than 0x01 all yield false.
		if (value == null)
			return state;
		byte[] decodedValue = new byte[1];
		boolean status = true;
		if (encodeEnabled) {
			status = verifyPacket(1, value, decodedValue);
		}else {
			decodedValue = value;
		}
		

		if (status){
			if (decodedValue[0]==(byte)0x01){
				state = true;
			}
			else if(decodedValue[0]==(byte)0x00){
				state = false;
			}
		}
		return state;

	}

	@Override
	protected boolean parseKeyState(Intent intent) {
		final byte[] value = intent.getByteArrayExtra(EXTRA_DATA);
		return parseKeyPressed(value);
	}

	
	/**
	 * Builds the frame {power, antilost, ringType, rssiSpeed}. For example, with the defaults,
	 * startAlarm sends {0x01, 0x00, 0x03, 0x31}. When encoding is on, this becomes a 5-byte
	 * encoded buffer. Nothing is written if the control characteristic has not been found yet.
	 */
	private void sendCharacteristicsValues(){
		if (controlCharacteristic != null){
			byte[] value = new byte[4];
			if (powerOn){
				value[0] = 0x01;
			}else{
				value[0] = 0x00;
			}
			if (antilostActive){
				value[1] = 0x01;
			}else{
				value[1] = 0x00;
			}

			value[2] =(byte)ringType;
			value[3] =(byte)rssiSpeed;
			
			byte[] encodedValue;
			if (encodeEnabled) {
				byte[] encodeValue = new byte[5];
				encodePacket(4, encodeValue, value);
				encodedValue = encodeValue;
			}else {
				encodedValue = value;
			}
			
			if (encodedValue != null){
				controlCharacteristic.setValue(encodedValue);
				writeValue(controlCharacteristic);
			}
		}
	}
	

	/**
	 * Each command below changes one field and resends the whole frame, so the other three bytes
	 * keep their last values.
	 */
	public void powerOff(){
		powerOn = false;
		sendCharacteristicsValues();
	}
	
	public void startAntilost(){
		antilostActive = true;
		sendCharacteristicsValues();
	}
	
	public void stopAntilost(){
		antilostActive = false;
		sendCharacteristicsValues();
	}

	public void setupBeep(){
		ringType = 0x01;
		sendCharacteristicsValues();
	}
	
	public void startWarning(){
		// Ring types share byte 2: 0x01 is beep, 0x02 is warning, 0x03 is alarm, and 0x00 is
		// silent.
		ringType = 0x02;
		sendCharacteristicsValues();
	}
	
	/**
	 * Only startAlarm and stopAlarm update isAlarmRinging. Beep and warning leave it as it is.
	 */
	public void startAlarm(){
		isAlarmRinging = true;
		ringType = 0x03;
		sendCharacteristicsValues();
	}
	
	public void stopAlarm(){
		isAlarmRinging = false;
		// Setting ringType to 0x00 also clears a beep or warning, because they share the same
		// byte.
		ringType = 0x00;
		sendCharacteristicsValues();
	}
	
	public void fastGetRssi(){
		// The speed code goes into byte 3 of the control frame.
		rssiSpeed = 0x19;
		sendCharacteristicsValues();
	}
	
	public void normalGetRssi(){
		rssiSpeed = 0x21;
		sendCharacteristicsValues();
	}
	
	public void slowGetRssi(){
		rssiSpeed = 0x31;
		sendCharacteristicsValues();
	}

	public boolean isAlarmRinging() {
		return isAlarmRinging;
	}

	/**
	 * Changes only the local flag; unlike startAlarm and stopAlarm, it writes nothing to the
	 * device.
	 */
	public void setAlarmRinging(boolean alarmRinging) {
		isAlarmRinging = alarmRinging;
	}

	public boolean isAskedExplicitlyAlarm() {
		return askedExplicitlyAlarm;
	}

	public void setAskedExplicitlyAlarm(boolean askedExplicitlyAlarm) {
		this.askedExplicitlyAlarm = askedExplicitlyAlarm;
	}
}
