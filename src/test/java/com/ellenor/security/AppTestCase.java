package com.ellenor.security;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.service.ConfigurationLoader;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;

/**
 * Base of the tests, with the helpers they share: the app restarted over its saved state, the tag
 * played through Robolectric's Bluetooth shadows, and the backend stand-in of stubs/backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String MAC = "11:22:33:44:55:66";

    /**
     * The phone grants these at install time. Analytics hits stay on the machine: in dry run the
     * tracker takes them without sending them.
     */
    @Before
    public void grantInstallPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app()).setDryRun(true);
    }

    @After
    public void runTasksOnTheirExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    protected static ApplicationController app() {
        return (ApplicationController) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks run at once, on the calling thread; their onPostExecute on the next idle(). */
    protected static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the app again, as the phone does, over what it has saved so far. */
    protected static ApplicationController restartApp() {
        runTasksInline();
        app().onCreate();
        idle();
        return app();
    }

    protected static MyBeacon saveBeacon(String name, String mac, boolean follow, int distance) {
        MyBeacon myBeacon = new MyBeacon();
        myBeacon.setName(name);
        myBeacon.setMac(mac);
        myBeacon.setFollow(follow);
        myBeacon.setDistance(distance);
        app().getBeaconRepository().save(myBeacon);
        return myBeacon;
    }

    protected static void activateUser() {
        app().getUserInfo().setActivated(true);
        app().saveUserInfo();
    }

    /** The tag the app opened a connection to: its services offered, then connected. */
    protected static Tag connectTag(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        Tag tag = new Tag(device, gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return tag;
    }

    protected static final class Tag {
        final BluetoothDevice device;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic key = characteristic("fe23");
        final BluetoothGattCharacteristic rssi = characteristic("fe24");

        Tag(BluetoothDevice device, BluetoothGatt gatt) {
            this.device = device;
            this.gatt = gatt;
            BluetoothGattService service = new BluetoothGattService(uuid("fe20"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic("fe21"));
            for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[] {key, rssi}) {
                notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(notifying);
                shadowOf(gatt).allowCharacteristicNotification(notifying);
            }
            shadowOf(gatt).addDiscoverableService(service);
        }

        /** Sends one framed byte (the byte and its check byte) on the characteristic. */
        void send(BluetoothGattCharacteristic characteristic, int value) {
            characteristic.setValue(new byte[] {(byte) value, (byte) value});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            idle();
        }

        /** The last control packet the app wrote: power, antilost, ring type, RSSI speed. */
        byte[] control() {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            return new byte[] {written[0], written[1], written[2], written[3]};
        }

        void disconnect() {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            idle();
        }

        private static BluetoothGattCharacteristic characteristic(String shortUuid) {
            return new BluetoothGattCharacteristic(uuid(shortUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        }

        private static UUID uuid(String shortUuid) {
            return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
        }
    }

    /** Serves a folder with the backend stand-in's static file server, on mainServer's port. */
    protected static Process serveBackend(File folder) throws Exception {
        int port = new URL(ConfigurationLoader.getInstance().getUrlStatus()).getPort();
        Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                "--bind", "127.0.0.1", "--directory", folder.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return server;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new IllegalStateException("backend stand-in did not start");
    }

    protected static File backendFolder() {
        return new File("stubs/backend");
    }
}
