/*
 * Tests what the app does with one followed tag's BLE events. The setup saves a followed beacon
 * named Keys with a distance of 60. It restarts the app so that the app opens a GATT connection to
 * it, then plays the tag's connection through AppTestCase. Each test feeds framed RSSI or key
 * values, a disconnect or a Bluetooth-off broadcast. It then checks the control packet last
 * written to the tag, the posted notifications, the saved beacon or the open connections.
 */
package com.ellenor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.mybeacons.BeaconRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A followed tag, connected as the app reconnects it at start, and what the app does with its
 * events (jobs 6, 7 and 8).
 */
public class AntilostMonitoringTest extends AppTestCase {

    private ShadowNotificationManager notifications;
    private Tag tag;

    @Before
    public void startWithFollowedTag() {
        saveBeacon("Keys", MAC, true, 60);
        // Restarting after the save lets the app's start-up reconnect pick up the beacon.
        restartApp();
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // This must follow the restart, because connectTag takes the latest GATT the app opened
        // for the MAC.
        tag = connectTag(MAC);
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectedFollowedTagGetsAntilostStartedWithSlowRssi() {
        assertTrue(app().getAntilostDevice(MAC).isConnected());
        // Power 1, antilost 1 and ring type 0: watching, but not ringing.
        assertArrayEquals(new byte[] {1, 1, 0, 0x31}, tag.control());
    }

    @Test
    public void farTagRingsAndNotifiesUntilItComesBackWithinTheMargin() {
        // An RSSI of -61 is past the distance of 60, so the tag rings (ring type 3) and a far-away
        // notification is posted.
        tag.send(tag.rssi, -61);
        assertEquals("Keys is getting far away", title(notifications.getAllNotifications().get(0)));
        assertArrayEquals(new byte[] {1, 1, 3, 0x31}, tag.control());

        // 55 * 1.2 is past the distance of 60: still ringing.
        tag.send(tag.rssi, -55);
        assertTrue(app().getAntilostDevice(MAC).isAlarmRinging());

        // 45 * 1.2 = 54, within 60, so the ringing stops, the ring type returns to 0 and the
        // notification is cleared.
        tag.send(tag.rssi, -45);
        assertFalse(app().getAntilostDevice(MAC).isAlarmRinging());
        assertArrayEquals(new byte[] {1, 1, 0, 0x31}, tag.control());
        assertEquals(0, notifications.size());
    }

    @Test
    public void anAlertTheUserDismissedLeavesTheTagsLaterAlertsToPost() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        tag.send(tag.rssi, -90);
        tag.send(tag.key, 1);
        // Notifications are posted under the MAC's hashCode, so cancelling that id plays the user
        // dismissing the alert.
        manager.cancel(MAC.hashCode());

        // The tag comes back within the margin and goes far again, so the same id has to be posted
        // anew.
        tag.send(tag.rssi, -40);
        tag.send(tag.rssi, -90);
        assertArrayEquals(new byte[] {1, 1, 3, 0x31}, tag.control());
        assertEquals("Keys is getting far away", title(notifications.getNotification(MAC.hashCode())));

        tag.send(tag.key, 1);
        manager.cancel(MAC.hashCode());
        tag.disconnect();
        // After a second dismissal, a disconnect still posts the lost notification under that id.
        assertEquals("Keys is lost", title(notifications.getNotification(MAC.hashCode())));
    }

    @Test
    public void keyPressFindsThePhoneOrStopsARingingAlarm() {
        // With no alarm ringing, a key press posts Find my phone.
        tag.send(tag.key, 1);
        assertEquals("Find my phone", title(notifications.getAllNotifications().get(0)));

        // The app makes the tag ring (type 3), and the tag's next key press turns it back to 0
        // without adding a notification.
        app().queryAlarmOnBeacon(MAC);
        assertArrayEquals(new byte[] {1, 1, 3, 0x31}, tag.control());
        tag.send(tag.key, 1);
        assertArrayEquals(new byte[] {1, 1, 0, 0x31}, tag.control());
        assertEquals(1, notifications.size());
    }

    @Test
    public void lostTagNotifiesAndItsUnfollowActionSavesTheBeaconUnfollowed() throws Exception {
        tag.disconnect();
        Notification lost = notifications.getAllNotifications().get(0);
        assertEquals("Keys is lost", title(lost));
        // Tapping the lost notification opens the beacon list.
        assertEquals(MyBeaconsActivity.class.getName(), shadowOf(lost.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(app().getAntilostDevice(MAC).isConnected());

        // The first action unfollows the beacon. idle() delivers it, and the notification is
        // cleared.
        lost.actions[0].actionIntent.send();
        idle();
        assertFalse(new BeaconRepository(app()).getMyBeaconByMac(MAC).isFollow());
        assertEquals(0, notifications.size());
    }

    @Test
    public void eachLostNotificationUnfollowsItsOwnBeaconWhileItIsSaved() throws Exception {
        String otherMac = "11:22:33:44:55:77";
        saveBeacon("Bag", otherMac, true, 60);
        // The app opens this beacon's connection here, which connectTag needs to find a GATT.
        app().getAntilostDevice(otherMac);
        Tag other = connectTag(otherMac);
        tag.disconnect();
        other.disconnect();

        // Ids are per MAC, so each action changes only its own beacon.
        notifications.getNotification(MAC.hashCode()).actions[0].actionIntent.send();
        idle();
        assertFalse(new BeaconRepository(app()).getMyBeaconByMac(MAC).isFollow());
        assertTrue(new BeaconRepository(app()).getMyBeaconByMac(otherMac).isFollow());

        // Once the beacon is removed, its action must not save it again: only Keys remains.
        app().removeMyBeacon(app().getBeaconRepository().getMyBeaconByMac(otherMac));
        notifications.getNotification(otherMac.hashCode()).actions[0].actionIntent.send();
        idle();
        assertEquals(1, app().getBeaconRepository().getMyBeacons().size());
    }

    @Test
    public void packetWithAWrongCheckByteIsIgnored() {
        // A one-byte frame's check byte equals the byte (see Tag.send). 0 is not -90, so the
        // packet is dropped and nothing is posted.
        tag.rssi.setValue(new byte[] {(byte) -90, 0});
        shadowOf(tag.gatt).getGattCallback().onCharacteristicChanged(tag.gatt, tag.rssi);
        idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void unfollowedTagIsNotWatched() {
        app().changeFollowingState(MAC, false);
        // Unfollowing writes antilost 0, after which neither a far RSSI nor a disconnect notifies.
        assertArrayEquals(new byte[] {1, 0, 0, 0x31}, tag.control());
        tag.send(tag.rssi, -90);
        tag.disconnect();
        assertEquals(0, notifications.size());
    }

    @Test
    public void bluetoothSwitchedOffClosesEveryConnection() {
        // Bluetooth switched off must close the GATT and empty the app's device map.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(shadowOf(tag.gatt).isClosed());
        assertTrue(app().getAntilostDeviceMap().isEmpty());
    }
}
