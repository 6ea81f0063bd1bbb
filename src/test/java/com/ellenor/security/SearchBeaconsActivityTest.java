/*
 * Drives the BLE search screen under Robolectric by feeding scan results to its single scan
 * callback. It checks that the screen turns Bluetooth on, lists a device once however often it is
 * seen, and labels rows. It also checks that a tap hands the device to the detail screen, which
 * saves it as a new beacon, and that scanning stops after the scan period.
 */
package com.ellenor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ellenor.security.activities.DetailBeaconActivity;
import com.ellenor.security.activities.SearchBeaconsActivity;
import com.ellenor.security.mybeacons.BeaconRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 4: adding a beacon found by the BLE scan. */
public class SearchBeaconsActivityTest extends AppTestCase {

    @Test
    public void aTagSeenTwiceIsListedOnceAndATapOpensItAsANewBeacon() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the assertion below proves that the activity enabled it.
        shadowOf(adapter).setEnabled(false);
        SearchBeaconsActivity activity = Robolectric.setupActivity(SearchBeaconsActivity.class);
        assertTrue(adapter.isEnabled());

        BluetoothDevice tag = adapter.getRemoteDevice(MAC);
        shadowOf(tag).setName("Antilost");
        // getSingleLeScanCallback requires exactly one registered scan callback.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(tag, -50, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:77"), -70, new byte[0]);
        // The second sighting of the tag, at -48, must not add a row: three results give two rows.
        scan.onLeScan(tag, -48, new byte[0]);
        idle();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // The named tag is listed as "Ellenor Tag" rather than its Bluetooth name, and the unnamed
        // device is listed by its MAC.
        assertEquals("Ellenor Tag", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("11:22:33:44:55:77", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(tag, detail.getParcelableExtra(DetailBeaconActivity.BEACON_PARAMETER));
        // The search screen finishes once it has opened the detail screen.
        assertTrue(activity.isFinishing());

        DetailBeaconActivity detailActivity = Robolectric.buildActivity(DetailBeaconActivity.class, detail).setup().get();
        detailActivity.findViewById(R.id.button_main).performClick();
        // Saving the new beacon stores the device's Bluetooth name, Antilost, not the label shown
        // in the list.
        assertEquals("Antilost", new BeaconRepository(app()).getMyBeaconByMac(MAC).getName());
    }

    @Test
    public void scanStopsAfterTheScanPeriod() {
        Robolectric.setupActivity(SearchBeaconsActivity.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // Ten seconds of main-looper time matches searchScanPeriod=10 in the shipped
        // configuration; after that no scan callback may remain.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
