/*
 * Acts as the process-wide application object: it builds the user, notification and beacon
 * services at startup, keeps one RFAntilostDevice per tracked beacon MAC, and reacts to those
 * devices' Bluetooth events. Startup in onCreate launches background tasks for push registration,
 * remote file refresh and maintenance status, binds the location service and reconnects to every
 * saved beacon. Device events arrive in onPelmeFenReceive, which turns connection changes, key
 * presses and RSSI readings into anti-loss mode changes, alarms and notifications. Broadcast
 * receivers let a notification stop following a beacon and drop all device objects when Bluetooth
 * goes down. Other components reach this shared state through the static getInstance.
 */
package com.ellenor.security;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.ellenor.security.async.DownloadFileAsyncTask;
import com.ellenor.security.async.MaintenanceAsyncTask;
import com.ellenor.security.mybeacons.BeaconRepository;
import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.service.gcm.GCMRegisterAsyncTask;
import com.ellenor.security.service.location.ExternalLocationService;
import com.ellenor.security.service.user.UserInfo;
import com.ellenor.security.service.user.UserInfoService;
import com.ellenor.security.util.DeviceUtils;
import com.ellenor.security.util.NotificationUtil;
import com.pelmefen.antilost.kevin.ble.BLEDevice;
import com.pelmefen.antilost.kevin.ble.RFAntilostDevice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApplicationController extends Application implements GCMRegisterAsyncTask.GCMRegisterAsyncTaskListener, ExternalLocationService.ExternalLocationListener, BLEDevice.PelmeFenBroadcastReceiver, MaintenanceAsyncTask.MaintenanceAsyncTaskListener {

    public static final String GENERAL_TAG = "ELLENOR";
    /**
     * Action string the unfollow receiver is registered for in onCreate; a broadcast with this
     * action and a "beaconMac" extra stops following that beacon.
     */
    public static final String UNFOLLOW_ACTION_NAME = "unFollow";

    /**
     * Compile-time switch that, together with checkReloadExternalFiles, decides whether onCreate
     * downloads the remote configuration and FAQ files.
     */
    public static final boolean RELOAD_EXTERNAL_FILES = true;

    protected UserInfoService userInfoService;
    protected NotificationUtil notificationUtil;

    private final static String TAG = ApplicationController.class.getCanonicalName();
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static ApplicationController instance;

    private BeaconRepository beaconRepository;
    private BroadcastReceiver unFollowBroadcastReceiver;
    private BroadcastReceiver bluetoothStatusChangeReceiver;
    private PendingIntent unFollowBroadcastPendingIntent;
    private ExternalLocationService externalLocationService;

    /**
     * Cache of device objects keyed by beacon MAC, filled lazily by getAntilostDevice and emptied
     * when Bluetooth turns off, so each beacon has at most one live device object.
     */
    private Map<String, RFAntilostDevice> antilostDeviceMap = new HashMap<String, RFAntilostDevice>();
    /**
     * Written by the maintenance task callback; false until that task reports.
     */
    private boolean isMaintenance = false;
    /**
     * Updated by onLocation whenever the bound location service reports a fix.
     */
    private Location lastKnownPosition;
    /**
     * Hysteresis factor for stopping a distance alarm; the default is replaced by the configured
     * value in onCreate.
     */
    private double rssiRecoveryMargin = 1.2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code reached through getInstance during the rest of startup
        // already sees this object.
        instance = this;

        rssiRecoveryMargin = ConfigurationLoader.getInstance().getRssiRecoveryMargin();

        this.unFollowBroadcastReceiver = createUnfollowBroadcastReceiver();
        registerReceiver(unFollowBroadcastReceiver, new IntentFilter(ApplicationController.UNFOLLOW_ACTION_NAME));
        this.bluetoothStatusChangeReceiver = createBluetoothStatusChangeReceiver();
        registerReceiver(bluetoothStatusChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        notificationUtil = new NotificationUtil(this);
        // userInfoService must exist before the getUserInfo calls below, which all read through
        // it.
        userInfoService = new UserInfoService(this);
        // The beacon repository must be built before tryToReconnectToAllDevices at the end, which
        // iterates its saved beacons.
        beaconRepository = new BeaconRepository(this);

        if (DeviceUtils.hasGooglePlayServices(this)) {
            // UserInfoService drops the id after an update, to force a new registration.
            if (getUserInfo().getGcmRegId() == null) {
                new GCMRegisterAsyncTask(this).execute();
            }
        }

        if (!getUserInfo().isDeviceRegistered()) {
            // registerDevice is also called from onSuccessGCMRegister once a push id arrives.
            registerDevice();
        }

        if (RELOAD_EXTERNAL_FILES  && checkReloadExternalFiles()) {
            reloadExternalFiles();
        }

        new MaintenanceAsyncTask(this).execute();

        doBindExternalLocationService();

        // Runs last, after the repository is loaded, so every saved beacon gets a device object
        // and a connection attempt.
        tryToReconnectToAllDevices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();


        // Persists user and beacon state on termination so changes made in memory are written out.
        userInfoService.saveUserInfo();
        beaconRepository.saveBeacons();

        try {
            for (RFAntilostDevice bleDevice : antilostDeviceMap.values()) {
            }
        } catch (Exception ignored) {}
    }

    public static ApplicationController getInstance() {
        return instance;
    }

    public BeaconRepository getBeaconRepository() {
        return beaconRepository;
    }

    public boolean checkReloadExternalFiles() {
        // Reloads when no refresh time has been recorded, or once the configured number of days
        // has elapsed. For example, with a 7-day setting and a last refresh at time T, this
        // returns false until T plus 604,800,000 ms and true from then on.
        return getUserInfo().getExternalFilesRefresh() == null || System.currentTimeMillis() >= getUserInfo().getExternalFilesRefresh() + TimeUnit.DAYS.toMillis(ConfigurationLoader.getInstance().getDaysToRefreshExternalFiles());
    }

    /**
     * Starts two independent downloads; either one succeeding stamps the refresh time, so one
     * success is enough to postpone the next reload for the full period.
     */
    public void reloadExternalFiles() {
        new DownloadFileAsyncTask(ConfigurationLoader.getInstance().getUrlConfigurationFile(), "configuration.properties", new DownloadFileAsyncTask.DownloadFileAsyncTaskListener() {
            @Override
            public void onSuccess(String url, String filename) {
                Log.i(TAG, "Succesfully loaded remote configuration file");
                // Only the configuration download reloads ConfigurationLoader, so new settings
                // take effect without restarting; note rssiRecoveryMargin was read once in
                // onCreate and is not refreshed here.
                ConfigurationLoader.getInstance().reload();
                getUserInfo().setExternalFilesRefresh(System.currentTimeMillis());
                userInfoService.saveUserInfo();
            }

            @Override
            public void onError(String url, String filename) {
                Log.i(TAG, "Error loading remote configuration file");
            }
        }).execute();

        // The FAQ URL is chosen by the device's default language code.
        new DownloadFileAsyncTask(ConfigurationLoader.getInstance().getUrlFaqFile(Locale.getDefault().getLanguage()), "faq.txt", new DownloadFileAsyncTask.DownloadFileAsyncTaskListener() {
            @Override
            public void onSuccess(String url, String filename) {
                Log.i(TAG, "Succesfully loaded remote FAQ file");
                getUserInfo().setExternalFilesRefresh(System.currentTimeMillis());
                userInfoService.saveUserInfo();
            }

            @Override
            public void onError(String url, String filename) {
                Log.i(TAG, "Error loading remote FAQ file " + url);
            }
        }).execute();
    }

    /**
     * Removes the beacon from the saved list first, then tears down its device object. Because
     * getAntilostDevice creates and starts connecting a device if none is mapped, there is always
     * an instance to close; the map entry is dropped afterwards so a later lookup builds a new
     * one.
     */
    public void removeMyBeacon(MyBeacon myBeacon) {
        beaconRepository.getMyBeacons().remove(myBeacon);
        beaconRepository.saveMyBeacons();

        RFAntilostDevice bleDevice = getAntilostDevice(myBeacon.getMac());
        // Anti-loss mode is stopped and this controller stops receiving events only while a link
        // is up; closeDevice runs either way.
        if (bleDevice.isConnected()) {
            bleDevice.removeBLEBroadcastDelegate(this);
            bleDevice.stopAntilost();
        }
        bleDevice.closeDevice();
        antilostDeviceMap.remove(myBeacon.getMac());
    }

    /**
     * Persists the beacon and, if its device is connected, applies its follow flag at once. For a
     * disconnected device, the GATT_CONNECTED branch in onPelmeFenReceive applies the flag when
     * the link returns, and the lookup here also triggers a reconnect attempt.
     */
    public void saveMyBeacon(MyBeacon myBeacon) {
        beaconRepository.save(myBeacon);
        RFAntilostDevice bleDevice = getAntilostDevice(myBeacon.getMac());
        if (bleDevice.isConnected()) {
            if (myBeacon.isFollow()) {
                bleDevice.startAntilost();
            } else {
                bleDevice.stopAntilost();
            }
        }
    }

    public void changeFollowingState(String mac, boolean follow) {
        MyBeacon myBeacon = getBeaconRepository().getMyBeaconByMac(mac);
        myBeacon.setFollow(follow);
        saveMyBeacon(myBeacon);
    }

    /**
     * Toggles the beacon's alarm. Setting the explicit-request flag when starting keeps the RSSI
     * recovery logic from silencing an alarm the user asked for; stopping clears it. Nothing
     * happens while the device is disconnected.
     */
    public void queryAlarmOnBeacon(String mac) {
        RFAntilostDevice ble = getAntilostDevice(mac);
        if (ble != null && ble.isConnected()) {
            if (!ble.isAlarmRinging()) {
                Log.i(TAG, "Starting Alarm");
                ble.startAlarm();
                ble.setAskedExplicitlyAlarm(true);
            } else {
                Log.i(TAG, "Stopping Alarm");
                ble.stopAlarm();
                ble.setAskedExplicitlyAlarm(false);
            }
        } else {
            Log.i(TAG, "Device is disconnected");
        }
    }

    private BroadcastReceiver createUnfollowBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A MAC that is not among the saved beacons is ignored.
                String mac = intent.getStringExtra("beaconMac");
                MyBeacon myBeacon = beaconRepository.getMyBeaconByMac(mac);
                if (myBeacon != null) {
                    myBeacon.setFollow(false);
                    // Goes through saveMyBeacon, so a connected device leaves anti-loss mode
                    // immediately, and the beacon's notification is cleared.
                    saveMyBeacon(myBeacon);
                    notificationUtil.removeNotification(myBeacon);
                }
            }
        };
    }

    private BroadcastReceiver createBluetoothStatusChangeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Both TURNING_OFF and OFF close every device and empty the map, so the device
                    // objects are released whichever state arrives. The next getAntilostDevice
                    // call then builds fresh objects. STATE_ON only logs and does not reconnect.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF ) {
                        Log.i(TAG, "Bluetooth is stopping");
                        for (RFAntilostDevice rfAntilostDevice : antilostDeviceMap.values()) {
                            rfAntilostDevice.closeDevice();
                        }
                        antilostDeviceMap.clear();
                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                        Log.i(TAG, "Bluetooth has stopped");
                        for (RFAntilostDevice rfAntilostDevice : antilostDeviceMap.values()) {
                            rfAntilostDevice.closeDevice();
                        }
                        antilostDeviceMap.clear();
                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        Log.i(TAG, "Bluetooth has started");
                    }
                }
            }
        };
    }

    @Override
    public void onSuccessGCMRegister(String regId) {
        registerDevice();
    }

    /**
     * Called when the user info shows the device as unregistered and after each successful push
     * registration.
     */
    public void registerDevice() {
    }

    @Override
    public void onErrorGCMRegister(int statusCode) {
    }

    public UserInfo getUserInfo() {
        return this.userInfoService.getUserInfo();
    }

    public void saveUserInfo() {
        this.userInfoService.saveUserInfo();
    }

    /**
     * Resets user info and immediately persists the reset state.
     */
    public void cleanUserInfo() {
        this.userInfoService.resetUserInfo();
        this.userInfoService.saveUserInfo();
    }

    public boolean isUserConfigured() {
        return this.userInfoService.isUserConfigured();
    }

    public boolean isUserActivated() {
        return this.userInfoService.isUserActivated();
    }

    public NotificationUtil getNotificationUtil() {
        return notificationUtil;
    }

    // Location services methods
    @Override
    public void onLocation(Location location) {
        lastKnownPosition = location;
    }

    private void doBindExternalLocationService() {
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks below set and
        // clear externalLocationService.
        bindService(new Intent(this, ExternalLocationService.class), mExternalLocationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindExternalLocationService() {
        // Unbinds only while a connection is held, so calling this twice or before the service
        // connects does nothing.
        if (externalLocationService != null) {
            unbindService(mExternalLocationServiceConnection);
            externalLocationService = null;
        }
    }

    private ServiceConnection mExternalLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            externalLocationService = ((ExternalLocationService.LocalBinder)service).getService();
            // Registers this controller as the listener so each location update lands in
            // onLocation.
            externalLocationService.setExternalLocationListener(ApplicationController.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            externalLocationService.setExternalLocationListener(null);
            externalLocationService = null;
        }
    };

    /**
     * Returns the cached device for this MAC, creating it on first use or calling connect again if
     * it is not connected. A new device gets this controller as its broadcast delegate before
     * connect, so its connection events reach onPelmeFenReceive. Callers therefore get a non-null
     * object whose link may still be pending.
     */
    public RFAntilostDevice getAntilostDevice(String mac) {
        RFAntilostDevice rfAntilostDevice = antilostDeviceMap.get(mac);
        if (rfAntilostDevice == null) {
            Log.i(TAG, "Creating and connecting to " + mac);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice bd = bluetoothAdapter.getRemoteDevice(mac);
            rfAntilostDevice = new RFAntilostDevice(this, bd);
            rfAntilostDevice.addBLEBroadcastDelegate(this);
            rfAntilostDevice.connect();
            antilostDeviceMap.put(mac, rfAntilostDevice);
        } else if (!rfAntilostDevice.isConnected()) {
            Log.i(TAG, "Trying to reconnect to " + mac);
            rfAntilostDevice.connect();
        }
        return rfAntilostDevice;
    }

    /**
     * Exposes the live map itself, so changes made by a caller affect this controller's cache.
     */
    public Map<String, RFAntilostDevice> getAntilostDeviceMap() {
        return antilostDeviceMap;
    }

    @Override
    public void onPelmeFenReceive(Context context, Intent intent, String macData, String uuid) {
        MyBeacon myBeacon = beaconRepository.getMyBeaconByMac(macData);
        if (myBeacon != null) {
            final String action = intent.getAction();
            if (BLEDevice.ACTION_GATT_CONNECTED.equals(action)) {
                Log.i(TAG, "Connected to device " + macData);
                if (myBeacon.isFollow()) {
                    getAntilostDevice(macData).startAntilost();
                } else {
                    getAntilostDevice(macData).stopAntilost();
                }
                // Uses getAntilostDevice, which returns the cached instance here because the event
                // came from a device already in the map.
                getAntilostDevice(macData).slowGetRssi();
                notificationUtil.removeNotification(myBeacon);
            } else if (BLEDevice.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.i(TAG, "Disconnected from device " + macData);
                if (myBeacon.isFollow()) {
                    notificationUtil.launchNotification(ApplicationController.this, myBeacon, NotificationUtil.Event.LOST);
                }
            } else if (BLEDevice.ACTION_DATA_AVAILABLE.equals(action)) {
                if (uuid.contains(RFAntilostDevice.KEY_PRESSED_UUID)) {
                    boolean keyPressState = intent.getBooleanExtra(RFAntilostDevice.CURRENT_KEY_PRESSED_STATE, false);
                    // Only a pressed state acts. If that beacon's alarm is ringing, the press
                    // silences it and clears the explicit flag; otherwise the press raises the
                    // find-phone notification.
                    if (keyPressState) {
                        RFAntilostDevice antilostDevice = antilostDeviceMap.get(macData);
                        if (antilostDevice != null && antilostDevice.isAlarmRinging()) {
                            antilostDevice.setAlarmRinging(false);
                            antilostDevice.stopAlarm();
                            antilostDevice.setAskedExplicitlyAlarm(false);
                        } else {
                            notificationUtil.launchFindPhoneNotification(ApplicationController.this, myBeacon);
                        }
                    }

                } else if (uuid.contains(RFAntilostDevice.CURRENT_RSSI_UUID)) {
                    // When the extra is missing, currentRssi falls back to 0.
                    int currentRssi = intent.getIntExtra(RFAntilostDevice.CURRENT_RSSI, 0);
                    RFAntilostDevice antilostDevice = getAntilostDevice(macData);
                    if (antilostDevice != null && myBeacon.isFollow()) {
                        // A reading above the beacon's distance threshold counts as far, and the
                        // alarm and FAR notification start only once, while the alarm is not
                        // already ringing. With a distance of 60, a reading of 65 starts the
                        // alarm.
                        if (myBeacon.getDistance() < currentRssi) {
                            if (!antilostDevice.isAlarmRinging()) {
                                Log.i(TAG, "Beacon " + myBeacon.getMac() + " is far away, starting beacon alarm.");
                                notificationUtil.launchNotification(ApplicationController.this, myBeacon, NotificationUtil.Event.FAR);
                                antilostDevice.startAlarm();
                            }
                        } else if (antilostDevice.isAlarmRinging() && !antilostDevice.isAskedExplicitlyAlarm()) {
                            // Stopping needs a reading well under the threshold, not just under
                            // it, so readings hovering near the boundary do not toggle the alarm.
                            // With distance 60 and margin 1.2, a reading of 45 gives 54 and stops
                            // the alarm, but 55 gives 66 and keeps it ringing; readings from 50 to
                            // 60 leave it as is. Alarms the user started explicitly are never
                            // stopped here.
                            if (myBeacon.getDistance() > currentRssi * rssiRecoveryMargin) {
                                Log.i(TAG, "Beacon was far away, now is closer.");
                                notificationUtil.removeNotification(myBeacon);
                                antilostDevice.stopAlarm();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each lookup creates or reconnects the device for that saved beacon; the returned object is
     * not needed.
     */
    public void tryToReconnectToAllDevices() {
        for (MyBeacon myBeacon : beaconRepository.getMyBeacons()) {
            getAntilostDevice(myBeacon.getMac());
        }
    }

    @Override
    public void onMaintenanceSuccess(boolean isMaintenance) {
        this.isMaintenance = isMaintenance;
    }

    public boolean isMaintenance() {
        return isMaintenance;
    }

}
