/*
 * Drives the detail screen of one saved beacon under Robolectric. It covers editing and saving on
 * back, name validation and deletion, the follow and alarm buttons against a connected tag, the
 * RSSI bar and radar dots, the info and header links, and replacing the photo from the gallery or
 * the camera. Each test starts from a beacon named Keys, saved not followed with distance 60 and
 * reloaded by a restart in the @Before method. Results are read back through a new
 * BeaconRepository, so they show what was stored rather than what the screen holds. The two photo
 * tests share writePhoto to make the input image and assertPhotoSaved to check the scaled size,
 * the grey copy and the stored path.
 */
package com.ellenor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ellenor.security.activities.DetailBeaconActivity;
import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.mybeacons.BeaconRepository;
import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.service.ConfigurationLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 5: the detail screen of a saved beacon, and job 12: its events reach the tracker. */
public class DetailBeaconActivityTest extends AppTestCase {

    /**
     * Set by open; every test calls open before touching it.
     */
    private DetailBeaconActivity activity;

    @Before
    public void saveBeacon() {
        saveBeacon("Keys", MAC, false, 60);
        restartApp();
    }

    private void open(boolean radar) {
        // setup() takes the activity through create, start and resume, so views and listeners are
        // live before the test clicks anything. SHOW_RADAR switches to the radar layout that
        // radarLightsTheDotOfTheRssi checks.
        activity = Robolectric.buildActivity(DetailBeaconActivity.class, new Intent()
                .putExtra(DetailBeaconActivity.MY_BEACON_MAC_PARAMETER, MAC)
                .putExtra(DetailBeaconActivity.SHOW_RADAR, radar)).setup().get();
    }

    private MyBeacon saved() {
        // A new repository on each call reads the stored beacon rather than any copy the activity
        // holds.
        return new BeaconRepository(app()).getMyBeaconByMac(MAC);
    }

    @Test
    public void editsAreSavedOnBackAndTheEventReachesTheTracker() throws Exception {
        // Makes ShadowLog record debug lines under the tag GAv4, which trackerSent then searches.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        open(false);
        ((EditText) activity.findViewById(R.id.name)).setText("Car keys");
        ((ProgressBar) activity.findViewById(R.id.distanceSeekBar)).setProgress(20);
        // Pressing back is what saves: the name and distance checks only pass after it.
        activity.onBackPressed();

        assertEquals("Car keys", saved().getName());
        // Progress 20 on the distance bar must be stored as a distance of 50.
        assertEquals(50, (int) saved().getDistance());
        assertEquals(MyBeaconsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tracker line can arrive after onBackPressed returns, so the test polls up to 50
        // times with 100 ms pauses, five seconds in all, before the final assertion.
        for (int i = 0; i < 50 && !trackerSent("ea=SAVE"); i++) {
            Thread.sleep(100);
        }
        assertTrue(trackerSent("ea=SAVE"));
    }

    private boolean trackerSent(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // A substring match, so "ea=SAVE" is found inside the longer logged hit.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEmptyNameIsNotSavedAndDeleteRemovesTheBeacon() {
        open(false);
        ((EditText) activity.findViewById(R.id.name)).setText("");
        // Saving with an empty name must show the name-required toast and leave the stored name as
        // Keys.
        activity.findViewById(R.id.button_main).performClick();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.validation_name_required), ShadowToast.getTextOfLatestToast());
        assertEquals("Keys", saved().getName());
        // The screen is still open, which shows that back was refused as well while the name is
        // empty.
        assertFalse(activity.isFinishing());

        // Keys is the only saved beacon, so after delete the repository list must be empty.
        activity.findViewById(R.id.delete).performClick();
        assertTrue(new BeaconRepository(app()).getMyBeacons().isEmpty());
    }

    @Test
    public void followAndAlarmButtonsDriveTheConnectedTag() {
        open(false);
        View follow = activity.findViewById(R.id.toggleFollow);
        // Follow stays disabled until a tag is connected.
        assertFalse(follow.isEnabled());
        Tag tag = connectTag(MAC);
        assertTrue(follow.isEnabled());

        follow.performClick();
        // The whole control array is compared. The alarm click below changes only the third byte,
        // from 0 to 3.
        assertArrayEquals(new byte[] {1, 1, 0, 0x31}, tag.control());
        activity.findViewById(R.id.speakerButtonDetail).performClick();
        assertArrayEquals(new byte[] {1, 1, 3, 0x31}, tag.control());

        tag.send(tag.rssi, -55);
        // For example, at RSSI -55 the bar must show 55 minus the configured minimum, so a minimum
        // of 30 would give progress 25.
        assertEquals(55 - ConfigurationLoader.getInstance().getMinRssiProgressBar(),
                ((ProgressBar) activity.findViewById(R.id.rssiProgressBar)).getProgress());
    }

    @Test
    public void radarLightsTheDotOfTheRssi() {
        open(true);
        // In radar mode the info layout is GONE, so it takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.infoLayout).getVisibility());
        Tag tag = connectTag(MAC);
        tag.send(tag.rssi, -55);
        int[] dots = {R.id.circle0, R.id.circle1, R.id.circle2, R.id.circle3, R.id.circle4};
        for (int i = 0; i < dots.length; i++) {
            // At -55 only circle2 is VISIBLE. The other dots are INVISIBLE rather than GONE, so
            // they keep their places in the layout.
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(dots[i]).getVisibility());
        }
    }

    @Test
    public void infoAndHeaderLinksOpenTheirPages() {
        open(false);
        activity.findViewById(R.id.button_info).performClick();
        // Each click must start an intent whose data string is the URL from the configuration.
        assertEquals(ConfigurationLoader.getInstance().getInfoUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.linkButton).performClick();
        assertEquals(ConfigurationLoader.getInstance().getHeaderLinkUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static void writePhoto(File file) throws Exception {
        // An 800 by 600 solid red image. Red makes the grey check meaningful, because its red and
        // green channels differ.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on it.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The saved photo is screen width x a quarter of the screen height, with a grey copy. */
    private void assertPhotoSaved() {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The file name comes from the MAC with colons swapped for underscores; for example,
        // 11:22:33:44:55:77 becomes 11_22_33_44_55_77.png in the files folder, and the grey copy
        // adds .grey.png.
        File photo = new File(activity.getFilesDir(), MAC.replace(":", "_") + ".png");
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(screen.x, saved.getWidth());
        // Integer division: on a 480 by 800 display the saved photo must be 480 by 200, whatever
        // the input size.
        assertEquals(screen.y / 4, saved.getHeight());
        Bitmap grey = BitmapFactory.decodeFile(photo.getPath() + ".grey.png");
        // Pure red has red 255 and green 0, so equal channels only appear once the copy is grey.
        assertEquals(Color.red(grey.getPixel(0, 0)), Color.green(grey.getPixel(0, 0)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        activity.onBackPressed();
        // The image path is stored only after back saves the beacon.
        assertEquals(photo.getPath(), saved().getImageFile());
    }

    /**
     * NATIVE graphics mode makes bitmaps hold real pixels, which the size and colour checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheGalleryIsScaledAndSaved() throws Exception {
        open(false);
        File picked = new File(activity.getCacheDir(), "picked.png");
        writePhoto(picked);
        activity.findViewById(R.id.cameraButton).performClick();
        // Item 1 of the dialog is the gallery choice; the camera test uses item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The result carries the picked file's URI as its data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertPhotoSaved();
    }

    /** The phone's media store, as far as a camera request asks it: a scanned file keeps its URI. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The remaining operations store nothing and answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsScaledAndSaved() throws Exception {
        // Registered under MediaStore.AUTHORITY so that the activity's media-store calls reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The camera feature, together with a resolved app for ACTION_IMAGE_CAPTURE, lets the
        // camera choice find something to start.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        open(false);
        activity.findViewById(R.id.cameraButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        // The test writes the picture to the EXTRA_OUTPUT path the activity asked for, before it
        // delivers the result.
        File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePhoto(taken);
        // The data is null, so the activity must take the photo from the file rather than from the
        // result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoSaved();
        // The captured file must be deleted once the scaled copy is saved.
        assertFalse(taken.exists());
    }
}
