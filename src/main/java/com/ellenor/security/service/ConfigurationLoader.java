/*
 * Loads the app's settings from configuration.properties and exposes them through getters. It
 * prefers a copy in the app's internal files and falls back to the bundled asset. getInstance
 * lazily creates one shared object, and reload re-reads the file into that same object. Server
 * URLs are built by putting the first-read mainServer value into {mainServer} placeholders, while
 * getUrlActivation and getUrlFaqFile fill {code} and {lang} at call time. Durations given in
 * seconds in the file are stored in milliseconds.
 */
package com.ellenor.security.service;

import android.content.res.AssetManager;
import android.util.Log;

import com.ellenor.security.ApplicationController;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class ConfigurationLoader {

    public static final String CONFIGURATION_FILE = "configuration.properties";
    private static final String TAG = ConfigurationLoader.class.getName();
    /**
     * Created on the first getInstance call and kept for the process; reload refills it rather
     * than replacing it.
     */
    private static ConfigurationLoader instance = null;

    private String urlActivation;
    private String urlConfigurationFile;
    private String urlFaqFile;
    private String urlStatus;
    private String headerLinkUrl;
    /**
     * Assigned only while null, so the first successful read fixes it; later reloads keep this
     * server even if the file names another.
     */
    private String mainServer;

    /**
     * Both BLE values and both location intervals hold milliseconds, converted from the seconds
     * given in the file.
     */
    private long bleBackgroundScanPeriod;
    private long bleBackgroundWaitTime;

    private long externalLocationUpdateInterval;
    private long externalLocationFastestInterval;

    private int maxRssiProgressBar;
    private int minRssiProgressBar;
    /**
     * These initial values remain only if loading fails before the matching key is read.
     */
    private int daysToRefreshExternalFiles = 365;

    private int searchScanPeriod = 20;
    private int undetectedAlertTime = 10;

    private String googleProjectNumber = null;
    private List<String> allowedBeaconNames;
    private String antilostAlias;
    private boolean eulaMandatory = false;
    private String infoUrl= "http://www.app-vendor.example/aviso-legal/";

    private int radarDotLimit0 = 40;
    private int radarDotLimit1 = 50;
    private int radarDotLimit2 = 60;
    private int radarDotLimit3 = 70;

    private double rssiRecoveryMargin = 1.2;


    public ConfigurationLoader() {
        initialize();
    }

    /**
     * The first call builds the instance, and its constructor reads the configuration file
     * immediately.
     */
    public static ConfigurationLoader getInstance() {
        if (instance == null) {
            instance = new ConfigurationLoader();
        }
        return instance;
    }

    /**
     * Fields are overwritten key by key, so a read that fails partway leaves earlier fields
     * updated and later ones with their previous values.
     */
    public void reload() {
        initialize();
    }

    private void initialize() {
        try {
            Properties properties;

            AssetManager assetManager = ApplicationController.getInstance().getAssets();
            properties = new Properties();

            // The internal-storage copy wins; any exception here, whether the file is missing or
            // unreadable, drops to the bundled asset, loaded into the same Properties object.
            try {
                InputStream input = ApplicationController.getInstance().openFileInput(CONFIGURATION_FILE);
                properties.load(input);
                input.close();
                Log.i(TAG, "Loaded configuration from Internal storage");
            } catch (Exception e) {
                // file doesn't exist, so load from assets
                InputStream input = assetManager.open(CONFIGURATION_FILE);
                properties.load(input);
                input.close();
                Log.i(TAG, "Loaded configuration from Assets storage");
            }

            Log.i(TAG, "Cargando fichero de configuracion version " + properties.getProperty("configurationVersion"));
            if (mainServer == null) {
                mainServer = properties.getProperty("mainServer");
            }
            // Each URL key must exist: for a missing key getProperty returns null, the replace
            // call throws, and loading stops there. Example: with mainServer "srv",
            // "{mainServer}/status" becomes "srv/status".
            this.urlActivation = properties.getProperty("urlActivation").replace("{mainServer}", mainServer);
            this.urlConfigurationFile = properties.getProperty("urlConfigurationFile").replace("{mainServer}", mainServer);
            this.urlFaqFile = properties.getProperty("urlFaqFile").replace("{mainServer}", mainServer);
            this.urlStatus = properties.getProperty("urlStatus").replace("{mainServer}", mainServer);

            // Integer.valueOf throws on a missing or non-numeric value; the outer catch logs it
            // and every later key is skipped.
            this.maxRssiProgressBar = Integer.valueOf(properties.getProperty("maxRssiProgressBar"));
            this.minRssiProgressBar = Integer.valueOf(properties.getProperty("minRssiProgressBar"));

            this.searchScanPeriod = Integer.valueOf(properties.getProperty("searchScanPeriod"));
            this.undetectedAlertTime = Integer.valueOf(properties.getProperty("undetectedAlertTime"));

            this.radarDotLimit0 = Integer.valueOf(properties.getProperty("radarDotLimit0"));
            this.radarDotLimit1 = Integer.valueOf(properties.getProperty("radarDotLimit1"));
            this.radarDotLimit2 = Integer.valueOf(properties.getProperty("radarDotLimit2"));
            this.radarDotLimit3 = Integer.valueOf(properties.getProperty("radarDotLimit3"));


            this.rssiRecoveryMargin = Double.valueOf(properties.getProperty("rssiRecoveryMargin"));

            this.daysToRefreshExternalFiles = Integer.valueOf(properties.getProperty("daysToRefreshExternalFiles"));

            // Splits on bare commas without trimming: "A,B" gives [A, B] but "A, B" gives [A, "
            // B"]. Arrays.asList returns a fixed-size list.
            this.allowedBeaconNames = Arrays.asList(properties.getProperty("allowedBeaconNames").split(","));
            this.antilostAlias = properties.getProperty("antilostAlias");

            // Only the exact lowercase text true enables this; an absent key or "TRUE" gives
            // false.
            this.eulaMandatory = "true".equals(properties.getProperty("eulaMandatory"));

            // Example: a file value of 30 becomes 30000 ms.
            this.bleBackgroundScanPeriod = TimeUnit.SECONDS.toMillis(Long.valueOf(properties.getProperty("bleBackgroundScanPeriod")));
            this.bleBackgroundWaitTime = TimeUnit.SECONDS.toMillis(Long.valueOf(properties.getProperty("bleBackgroundWaitTime")));

            this.externalLocationUpdateInterval = TimeUnit.SECONDS.toMillis(Long.valueOf(properties.getProperty("externalLocationUpdateInterval")));
            this.externalLocationFastestInterval = TimeUnit.SECONDS.toMillis(Long.valueOf(properties.getProperty("externalLocationFastestInterval")));

            this.headerLinkUrl = properties.getProperty("headerLinkUrl");

            this.infoUrl = properties.getProperty("infoUrl");

            this.googleProjectNumber = properties.getProperty("googleProjectNumber");

        } catch (Exception e) {
            // Failures are only logged; callers then see whatever values were set before the
            // exception.
            Log.e("PropertyLoader", "Unable to read property file.", e);
        }
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getHeaderLinkUrl() {
        return headerLinkUrl;
    }

    public List<String> getAllowedBeaconNames() {
        return allowedBeaconNames;
    }

    public int getUndetectedAlertTime() {
        return undetectedAlertTime;
    }

    /**
     * Replaces every {code} occurrence in the activation URL; code must not be null, because
     * String.replace throws on a null replacement.
     */
    public String getUrlActivation(String code) {
        return urlActivation.replace("{code}", code);
    }

    public int getSearchScanPeriod() {
        return searchScanPeriod;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public boolean isEulaMandatory() {
        return eulaMandatory;
    }

    public long getBleBackgroundScanPeriod() {
        return bleBackgroundScanPeriod;
    }

    public long getBleBackgroundWaitTime() {
        return bleBackgroundWaitTime;
    }

    public long getExternalLocationUpdateInterval() {
        return externalLocationUpdateInterval;
    }

    public long getExternalLocationFastestInterval() {
        return externalLocationFastestInterval;
    }

    public int getMaxRssiProgressBar() { 	return maxRssiProgressBar; }

    public int getMinRssiProgressBar() {
        return minRssiProgressBar;
    }

    public String getUrlConfigurationFile() {
        return urlConfigurationFile;
    }

    /**
     * A null lang removes the placeholder: "faq_{lang}.html" becomes "faq_.html", while "es" gives
     * "faq_es.html".
     */
    public String getUrlFaqFile(String lang) {
        return urlFaqFile.replace("{lang}", lang == null ? "" : lang);
    }

    public String getUrlStatus() {
        return urlStatus;
    }

    public int getDaysToRefreshExternalFiles() {
        return daysToRefreshExternalFiles;
    }

    public String getAntilostAlias() {
        return antilostAlias;
    }

    public int getRadarDotLimit0() {
        return radarDotLimit0;
    }

    public int getRadarDotLimit1() {
        return radarDotLimit1;
    }

    public int getRadarDotLimit2() {
        return radarDotLimit2;
    }

    public int getRadarDotLimit3() {
        return radarDotLimit3;
    }

    public double getRssiRecoveryMargin() {
        return rssiRecoveryMargin;
    }


}
