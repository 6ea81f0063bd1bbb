/*
 * Checks, under Robolectric, what the application does when it starts and what it keeps running
 * afterwards. The areas covered are reconnecting saved beacons, sending a new user to activation,
 * downloading remote files and reloading the configuration, following the maintenance status text,
 * registering for push messages and receiving location updates. Tests that need the backend serve
 * a temporary copy of its folder with one file changed by backendWith, and end the served process
 * in a finally block. A test that overrides the configuration writes a file into the app's private
 * storage. restoreShippedConfiguration deletes that file and reloads after every test, so the next
 * test sees the shipped values again.
 */
package com.ellenor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ellenor.security.activities.ActivationActivity;
import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.async.MaintenanceAsyncTask;
import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.service.gcm.GCMRegisterAsyncTask;
import com.ellenor.security.service.user.UserInfoService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The app's start and what it runs behind it: jobs 1, 9, 10, 11 and 13. */
public class ApplicationControllerTest extends AppTestCase {

    /**
     * JUnit gives each test its own fresh folder and deletes it afterwards, so a changed backend
     * copy never leaks into another test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @After
    public void restoreShippedConfiguration() {
        // This runs after every test, including tests that wrote no override; the boolean returned
        // by deleteFile is ignored, so a missing file does no harm.
        app().deleteFile(ConfigurationLoader.CONFIGURATION_FILE);
        // The reload makes the singleton drop any values read from the deleted override, which
        // would otherwise carry over into the next test.
        ConfigurationLoader.getInstance().reload();
    }

    /** A copy of the backend stand-in's folder, with one file replaced. */
    private File backendWith(String fileName, String content) throws Exception {
        File folder = temporaryFolder.newFolder();
        // Only the top level of the backend folder is copied. Files.copy would refuse an existing
        // target, but the folder is always new. A subdirectory would arrive as an empty directory.
        for (File file : backendFolder().listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        // The named file is written after the copy, so it replaces the shipped file or adds a new
        // one. For example, backendWith("status", "ok\n") serves every shipped file plus a status
        // file reading ok.
        Files.write(new File(folder, fileName).toPath(), content.getBytes());
        return folder;
    }

    private String shippedConfiguration() throws Exception {
        // Tests build a variant by replacing one exact key=value string in this text. If the
        // shipped text stops containing that string, replace leaves the text unchanged and the
        // test's expected value fails.
        return new String(Files.readAllBytes(new File(backendFolder(), ConfigurationLoader.CONFIGURATION_FILE).toPath()));
    }

    @Test
    public void startReconnectsSavedBeaconsAndTheLauncherSendsANewUserToActivation() {
        // This saved beacon is what the start must reconnect: exactly one GATT connection to its
        // MAC is expected afterwards.
        saveBeacon("Keys", MAC, true, 60);
        restartApp();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().size());

        // The phone goes on to the next screen: an activity finished in onCreate is not resumed.
        Activity launcher = Robolectric.buildActivity(MyBeaconsActivity.class).create().get();
        // This test activates no user, so the launcher must start ActivationActivity and finish
        // itself.
        assertEquals(ActivationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void dueRemoteFilesAreDownloadedAndTheConfigurationReloaded() throws Exception {
        // The served configuration raises searchScanPeriod from 10 to 25, so reading 25 afterwards
        // proves that the downloaded file replaced the loaded values.
        Process backend = serveBackend(backendWith(ConfigurationLoader.CONFIGURATION_FILE,
                shippedConfiguration().replace("searchScanPeriod=10", "searchScanPeriod=25")));
        try {
            restartApp();
        } finally {
            // Destroying the process in finally stops it even if the restart throws. Because the
            // checks below run after it is gone, the downloads must be complete by the time
            // restartApp returns.
            backend.destroy();
        }
        assertEquals(25, ConfigurationLoader.getInstance().getSearchScanPeriod());
        assertTrue(new File(app().getFilesDir(), "faq.txt").length() > 0);
        assertTrue(new UserInfoService(app()).getUserInfo().getExternalFilesRefresh() > 0);
        // Once a positive refresh time is stored in user info, checkReloadExternalFiles must
        // report that no reload is due.
        assertFalse(app().checkReloadExternalFiles());
    }

    @Test
    public void maintenanceFollowsTheStatusText() throws Exception {
        File folder = backendWith("status", "ok\n");
        Process backend = serveBackend(folder);
        try {
            restartApp();
            assertFalse(app().isMaintenance());

            // The served file is rewritten in place, so the task's next request sees the new text
            // without restarting the backend process.
            Files.write(new File(folder, "status").toPath(), "down for maintenance\n".getBytes());
            new MaintenanceAsyncTask(app()).execute();
            idle();
            assertTrue(app().isMaintenance());
        } finally {
            backend.destroy();
        }
    }

    @Test
    public void pushRegistrationStoresAndSavesTheId() {
        runTasksInline();
        new GCMRegisterAsyncTask(app()).execute();
        idle();
        assertNotNull(app().getUserInfo().getGcmRegId());
        // The in-memory ID is compared with one read through a new UserInfoService, which proves
        // it was saved and not only held in memory.
        assertEquals(app().getUserInfo().getGcmRegId(), new UserInfoService(app()).getUserInfo().getGcmRegId());
    }

    @Test
    public void failedPushRegistrationIsReported() throws Exception {
        try (FileOutputStream out = app().openFileOutput(ConfigurationLoader.CONFIGURATION_FILE, Context.MODE_PRIVATE)) {
            // This empties the project number in a private override; the @After method removes the
            // override again.
            out.write(shippedConfiguration().replace("googleProjectNumber=123456789012", "googleProjectNumber=").getBytes());
        }
        ConfigurationLoader.getInstance().reload();
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals; the array lets onErrorGCMRegister hand the status back.
        final int[] status = {0};
        runTasksInline();
        new GCMRegisterAsyncTask(new GCMRegisterAsyncTask.GCMRegisterAsyncTaskListener() {
            @Override
            public void onSuccessGCMRegister(String regId) {
            }

            @Override
            public void onErrorGCMRegister(int errorStatus) {
                status[0] = errorStatus;
            }
        }).execute();
        idle();
        // The failure must report -1. The starting value of 0 means that a callback that never ran
        // also fails this check.
        assertEquals(-1, status[0]);
        assertNull(app().getUserInfo().getGcmRegId());
    }

    @Test
    public void locationUpdatesReachTheAppAtTheConfiguredInterval() throws Exception {
        // Idling first lets the location requests registered at start reach the LocationManager
        // before they are read.
        idle();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), false);
        // getBestProvider gets an empty Criteria with enabledOnly false. The first request
        // registered for that provider must ask for updates every 60000 ms, which is one minute.
        assertEquals(60000, shadowOf(locationManager).getLocationRequests(provider).get(0).getIntervalMillis());

        Location location = new Location(provider);
        location.setLatitude(40.4);
        location.setLongitude(-3.7);
        shadowOf(locationManager).simulateLocation(location);
        idle();
        // lastKnownPosition is private, so it is read by reflection; renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        Field lastKnownPosition = ApplicationController.class.getDeclaredField("lastKnownPosition");
        lastKnownPosition.setAccessible(true);
        // The delta of 0 demands exactly the 40.4 latitude simulated above.
        assertEquals(40.4, ((Location) lastKnownPosition.get(app())).getLatitude(), 0);
    }
}
