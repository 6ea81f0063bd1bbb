package com.pelmefen.antilost.kevin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One tag's GATT connection. Its events reach the delegates on the main thread as Intents, with
 * the tag's address and the characteristic's UUID.
 */
public abstract class BLEDevice {

	public static final String ACTION_GATT_CONNECTED = "com.pelmefen.kevin.service.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.pelmefen.kevin.service.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_DATA_AVAILABLE = "com.pelmefen.kevin.service.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.pelmefen.kevin.service.EXTRA_DATA";

	private static final String TAG = "BLEDevice";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected BluetoothDevice device;
	protected BLEService bleService = new BLEService();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<PelmeFenBroadcastReceiver> delegates = new CopyOnWriteArraySet<PelmeFenBroadcastReceiver>();
	private BluetoothGatt gatt;
	private boolean connected = false;

	public BLEDevice(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
	}

	/**
	 * Opens the GATT connection, unless one is open or being opened.
	 */
	public void connect() {
		if (gatt == null) {
			gatt = device.connectGatt(context, false, gattCallback);
		}
	}

	/**
	 * True from the discovery of the services until the connection is lost or closed.
	 */
	public boolean isConnected() {
		return connected;
	}

	public void closeDevice() {
		connected = false;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	public void addBLEBroadcastDelegate(PelmeFenBroadcastReceiver delegate) {
		delegates.add(delegate);
	}

	public void removeBLEBroadcastDelegate(PelmeFenBroadcastReceiver delegate) {
		delegates.remove(delegate);
	}

	public void writeValue(BluetoothGattCharacteristic characteristic) {
		gatt.writeCharacteristic(characteristic);
	}

	public void readValue(BluetoothGattCharacteristic characteristic) {
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Also writes the characteristic's client configuration descriptor, so that the tag sends the
	 * notifications.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Frames length payload bytes of in into out: the payload, then a check byte (their XOR).
	 */
	protected void encodePacket(int length, byte[] out, byte[] in) {
		byte check = 0;
		for (int i = 0; i < length; i++) {
			out[i] = in[i];
			check ^= in[i];
		}
		out[length] = check;
	}

	/**
	 * Copies the payload of a framed packet into out. False, with out untouched, for a packet of
	 * the wrong length or check byte.
	 */
	protected boolean verifyPacket(int length, byte[] in, byte[] out) {
		if (in == null || in.length != length + 1) {
			return false;
		}
		byte check = 0;
		for (int i = 0; i < length; i++) {
			check ^= in[i];
		}
		if (check != in[length]) {
			return false;
		}
		System.arraycopy(in, 0, out, 0, length);
		return true;
	}

	/**
	 * Runs on the main thread once the services are known, before the delegates hear
	 * ACTION_GATT_CONNECTED.
	 */
	protected abstract void onServicesDiscovered(BluetoothDevice device);

	protected abstract int[] parseRssiData(Intent intent);

	protected abstract boolean parseKeyState(Intent intent);

	protected abstract int parseBatteryLevel(Intent intent);

	private void broadcast(Intent intent, String uuid) {
		for (PelmeFenBroadcastReceiver delegate : delegates) {
			delegate.onPelmeFenReceive(context, intent, device.getAddress(), uuid);
		}
	}

	/**
	 * The value is taken on the caller's thread; the parsing and the delivery run on the main one.
	 */
	private void broadcastData(BluetoothGattCharacteristic characteristic) {
		final String uuid = characteristic.getUuid().toString();
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uuid.contains(RFAntilostDevice.CURRENT_RSSI_UUID)) {
					int[] rssi = parseRssiData(intent);
					intent.putExtra(RFAntilostDevice.CURRENT_RSSI, rssi[0]);
					intent.putExtra(RFAntilostDevice.FILTER_RSSI, rssi[1]);
				} else if (uuid.contains(RFAntilostDevice.KEY_PRESSED_UUID)) {
					intent.putExtra(RFAntilostDevice.CURRENT_KEY_PRESSED_STATE, parseKeyState(intent));
				} else if (uuid.contains(RFAntilostDevice.BATTERY_UUID)) {
					intent.putExtra(RFAntilostDevice.CURRENT_BATTERY, parseBatteryLevel(intent));
				}
				broadcast(intent, uuid);
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to " + device.getAddress() + ", discovering services");
				bluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A later connect() opens a new connection.
						if (gatt == bluetoothGatt) {
							closeDevice();
						}
						broadcast(new Intent(ACTION_GATT_DISCONNECTED), null);
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						connected = true;
						BLEDevice.this.onServicesDiscovered(device);
						broadcast(new Intent(ACTION_GATT_CONNECTED), null);
					}
				});
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic);
			}
		}
	};

	/**
	 * Answers for the services found on this connection.
	 */
	public class BLEService {
		public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice bluetoothDevice) {
			return gatt == null ? Collections.<BluetoothGattService>emptyList() : gatt.getServices();
		}
	}

	public interface PelmeFenBroadcastReceiver {
		void onPelmeFenReceive(Context context, Intent intent, String mac, String uuid);
	}
}
