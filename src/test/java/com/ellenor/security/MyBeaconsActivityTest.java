/*
 * Opens the launcher list for an activated user with two saved beacons, Wallet and Keys. It checks
 * the order of the list, a row tap, the add button, and the follow, speaker and sonar buttons of a
 * row. Each row is read through row(), which populates the ListView before taking a child. Tag
 * effects are checked through connectTag and the control bytes it records.
 */
package com.ellenor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellenor.security.activities.DetailBeaconActivity;
import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.activities.SearchBeaconsActivity;
import com.ellenor.security.mybeacons.BeaconRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: the launcher's list of saved beacons, for an activated user. */
public class MyBeaconsActivityTest extends AppTestCase {

    private MyBeaconsActivity activity;
    private ListView list;

    @Before
    public void openList() {
        // Activating the user keeps the launcher open instead of sending it to activation.
        activateUser();
        // Wallet is saved first, yet Keys must be row 0, so the rows are sorted by name.
        saveBeacon("Wallet", "11:22:33:44:55:77", false, 60);
        saveBeacon("Keys", MAC, false, 60);
        restartApp();
        activity = Robolectric.setupActivity(MyBeaconsActivity.class);
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // populateItems creates the child views. A child index matches the adapter position only
        // while the list is laid out from its first row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void savedBeaconsAreListedByNameAndARowOpensItsDetail() {
        assertEquals("Keys", ((TextView) row(0).findViewById(R.id.nameView)).getText().toString());
        assertEquals("Wallet", ((TextView) row(1).findViewById(R.id.nameView)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailBeaconActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(MAC, detail.getStringExtra(DetailBeaconActivity.MY_BEACON_MAC_PARAMETER));
        // A row tap opens the detail screen without the radar; the sonar button in the last test
        // opens it with the radar.
        assertFalse(detail.getBooleanExtra(DetailBeaconActivity.SHOW_RADAR, false));

        activity.findViewById(R.id.button_addbeacon).performClick();
        assertEquals(SearchBeaconsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followToggleWorksWhileTheTagIsConnected() {
        assertFalse(row(0).findViewById(R.id.switchFollow).isEnabled());
        Tag tag = connectTag(MAC);
        // The row is fetched again after the connection, so the check reads the row as drawn for a
        // connected tag.
        ToggleButton follow = (ToggleButton) row(0).findViewById(R.id.switchFollow);
        assertTrue(follow.isEnabled());

        follow.performClick();
        // One click must both store follow and write the control bytes.
        assertTrue(new BeaconRepository(app()).getMyBeaconByMac(MAC).isFollow());
        assertArrayEquals(new byte[] {1, 1, 0, 0x31}, tag.control());
    }

    @Test
    public void speakerRingsTheTagAndSonarOpensTheRadar() {
        Tag tag = connectTag(MAC);
        row(0).findViewById(R.id.speakerButton).performClick();
        // The second byte is 0 here, while the detail screen's alarm button sends 1.
        assertArrayEquals(new byte[] {1, 0, 3, 0x31}, tag.control());

        row(0).findViewById(R.id.sonarButton).performClick();
        Intent radar = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAC, radar.getStringExtra(DetailBeaconActivity.MY_BEACON_MAC_PARAMETER));
        assertTrue(radar.getBooleanExtra(DetailBeaconActivity.SHOW_RADAR, false));
    }
}
