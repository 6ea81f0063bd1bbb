/*
 * Checks what the app keeps between starts. It covers user info across a restart and after
 * clearing, a push ID that is tied to the app version, saved beacons kept one per MAC and sorted
 * by name, and a parcel round trip for a beacon never detected. Stored state is read through a new
 * UserInfoService or BeaconRepository, so each check reads what was saved rather than what is held
 * in memory.
 */
package com.ellenor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import com.ellenor.security.mybeacons.BeaconRepository;
import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.service.user.UserInfoService;

import org.junit.Test;

import java.util.List;

/** Job 14: what the app keeps between starts. */
public class StorageTest extends AppTestCase {

    @Test
    public void userInfoSurvivesARestartAndResetClearsIt() {
        app().getUserInfo().setActivated(true);
        app().getUserInfo().setActivationCode("ABC-123");
        app().saveUserInfo();
        restartApp();
        assertTrue(app().isUserActivated());
        assertEquals("ABC-123", app().getUserInfo().getActivationCode());

        app().cleanUserInfo();
        assertFalse(new UserInfoService(app()).isUserActivated());
        assertNull(new UserInfoService(app()).getUserInfo().getActivationCode());
    }

    @Test
    public void aNewAppVersionDropsThePushId() {
        app().getUserInfo().setGcmRegId("push-id");
        app().saveUserInfo();
        assertEquals("push-id", new UserInfoService(app()).getUserInfo().getGcmRegId());

        // Raising versionCode to 2 must make the stored push ID read back as null.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        assertNull(new UserInfoService(app()).getUserInfo().getGcmRegId());
    }

    @Test
    public void beaconsPersistSortedByNameAndReplacedByMac() {
        saveBeacon("Wallet", MAC, false, 60);
        saveBeacon("Bag", "11:22:33:44:55:77", false, 60);
        // This save uses Wallet's MAC, so it replaces Wallet: three saves leave two beacons, and
        // the Keys entry carries follow true.
        saveBeacon("Keys", MAC, true, 50);

        List<MyBeacon> saved = new BeaconRepository(app()).getMyBeacons();
        assertEquals(2, saved.size());
        assertEquals("Bag", saved.get(0).getName());
        assertEquals("Keys", saved.get(1).getName());
        assertTrue(saved.get(1).isFollow());
    }

    @Test
    public void aBeaconNeverDetectedGoesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        saveBeacon("Keys", MAC, true, 60).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so that reading starts where writing began.
        parcel.setDataPosition(0);
        MyBeacon copy = MyBeacon.CREATOR.createFromParcel(parcel);
        assertEquals("Keys", copy.getName());
        assertEquals(60, (int) copy.getDistance());
        // A null last-detected time must survive the parcel round trip.
        assertNull(copy.getLastTimeDetected());
    }
}
