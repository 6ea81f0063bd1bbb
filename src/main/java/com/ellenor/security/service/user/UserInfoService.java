/*
 * Maps UserInfo fields to separate preference keys, turning the -1 sentinel into null on load and
 * back into -1 on save. Loading clears the stored registration ID whenever the saved app version
 * differs from the running version code. Each save records the current version code, so the ID
 * survives reloads until the next update.
 */
package com.ellenor.security.service.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.util.VersionUtils;

/**
 * Owns the single UserInfo kept in the private "ELLENOR" preferences. Callers mutate getUserInfo()
 * and then call saveUserInfo() to persist.
 */
public class UserInfoService {

    private static final String PREFS_NAME = "ELLENOR";
    private static final String ID_CUSTOMER = "ID_CUSTOMER";
    private static final String ID_DEVICE = "ID_DEVICE";
    private static final String GCM_REG_ID = "GCM_REG_ID";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String SEPARATOR = ";";
    private static final String ACTIVATED = "ACTIVATED";
    private static final String ACTIVATION_CODE = "ACTIVATION_CODE";
    private static final String EXTERNAL_FILE_REFRESH = "EXTERNAL_FILE_REFRESH";

    private UserInfo userInfo;

    private Context context;
    private SharedPreferences sharedPreferences;

    public UserInfoService(Context context) {
        assert context!=null;
        this.context = context;
        // Preferences must be opened before loadUserInfo, which reads them immediately.
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadUserInfo();
    }

    private UserInfo loadUserInfo() {
        userInfo = new UserInfo();
        // Missing IDs read as -1, and any negative value becomes null, so 0 is kept but -5 is
        // treated as unset.
        userInfo.setIdCustomer(this.sharedPreferences.getInt(ID_CUSTOMER, -1));
        if (userInfo.getIdCustomer() < 0) userInfo.setIdCustomer(null);
        userInfo.setIdDevice(this.sharedPreferences.getInt(ID_DEVICE, -1));
        if (userInfo.getIdDevice() < 0) userInfo.setIdDevice(null);
        userInfo.setGcmRegId(this.sharedPreferences.getString(GCM_REG_ID, null));
        // A missing version reads as Integer.MIN_VALUE, never null, so the comparison below always
        // runs against the current version code.
        userInfo.setAppVersion(this.sharedPreferences.getInt(APP_VERSION, Integer.MIN_VALUE));
        userInfo.setActivated(this.sharedPreferences.getBoolean(ACTIVATED, false));
        userInfo.setActivationCode(this.sharedPreferences.getString(ACTIVATION_CODE, null));
        userInfo.setExternalFilesRefresh(this.sharedPreferences.getLong(EXTERNAL_FILE_REFRESH, 0));

        if (userInfo.getAppVersion() != null && !userInfo.getAppVersion().equals(VersionUtils.getVersionCode(ApplicationController.getInstance()))) {
            // Si se ha instalado una nueva version se resetea el identificador de registro con google play
            userInfo.setGcmRegId(null);
        }
        return userInfo;
    }

    public void saveUserInfo() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(ID_CUSTOMER, userInfo.getIdCustomer() != null ? userInfo.getIdCustomer() : -1);
        editor.putInt(ID_DEVICE, userInfo.getIdDevice() != null ? userInfo.getIdDevice() : -1);
        // Stores the running version code rather than userInfo's appVersion, so the next load
        // keeps gcmRegId.
        editor.putInt(APP_VERSION, VersionUtils.getVersionCode(ApplicationController.getInstance()));
        editor.putString(GCM_REG_ID, userInfo.getGcmRegId());
        // Unboxes the value: activated and externalFilesRefresh must be non-null, and loadUserInfo
        // always sets both.
        editor.putBoolean(ACTIVATED, userInfo.isActivated());
        editor.putString(ACTIVATION_CODE, userInfo.getActivationCode());
        editor.putLong(EXTERNAL_FILE_REFRESH, userInfo.getExternalFilesRefresh());
        // commit writes synchronously, so the caller blocks until the preferences are stored.
        editor.commit();
    }

    public void resetUserInfo() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Putting a null string removes the key from SharedPreferences, so the following load sees
        // the defaults and all IDs come back null.
        editor.putString(ID_CUSTOMER, null);
        editor.putString(GCM_REG_ID, null);
        editor.putString(APP_VERSION, null);
        editor.putString(ID_DEVICE, null);
        editor.putBoolean(ACTIVATED, false);
        editor.putString(ACTIVATION_CODE, null);
        editor.putLong(EXTERNAL_FILE_REFRESH, 0);
        editor.commit();
        // Builds a new UserInfo object; references obtained earlier from getUserInfo keep the old
        // values.
        loadUserInfo();
    }

    public boolean isUserConfigured() {
        return userInfo != null ? userInfo.getIdCustomer() != null : false;
    }

    public boolean isUserActivated() {
        // Unboxes isActivated, so a null activated flag set by a caller would throw here.
        return userInfo != null ? userInfo.isActivated() : false;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
