/*
 * Static helpers that check device capabilities and switch the Bluetooth radio. The feature checks
 * ask the package manager and Google Play services. The Bluetooth helpers go through the default
 * adapter and catch any exception, so a device without Bluetooth, or a failed call, gives false
 * rather than a crash.
 */
package com.ellenor.security.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class DeviceUtils {

	public static boolean hasBluetoothLowEnergy( Context pContext ) {
		
		return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Only ConnectionResult.SUCCESS counts; any other status code, such as services missing or
	 * needing an update, gives false.
	 */
	public static boolean hasGooglePlayServices( Context pContext ) {
		
		int 	itStatus;
		boolean btIsAvailable;
		
		itStatus 		= GooglePlayServicesUtil.isGooglePlayServicesAvailable(pContext);
		btIsAvailable 	= ( itStatus == ConnectionResult.SUCCESS );
		
		return btIsAvailable;
	}
	
	public static String getLanguage() {
		
		/**
		 * Gets the current value of the default locale for this instance 
		 * of the Java Virtual Machine
		 * 
		 */
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth; the resulting exception is
	 * caught and the method keeps its initial false.
	 */
	public static boolean isBluetoothOn() {
		
		boolean         		btIsOn;
		BluetoothAdapter        mBluetoothAdapter;
		
		btIsOn = false;
		
        try{
            mBluetoothAdapter 	= BluetoothAdapter.getDefaultAdapter();
            btIsOn 				= mBluetoothAdapter.isEnabled();  
        }
        catch( Exception pEx ) {}
		
		return btIsOn;
	}
	
	/**
	 * Because isBluetoothOn gives false on any failure, this gives true on a device that has no
	 * adapter at all.
	 */
	public static boolean isBluetoothOff() {
		
		return !isBluetoothOn();
	}
	
	/**
	 * True means no exception was thrown: either the radio was already on or enable() was
	 * requested. It does not mean the radio is on yet, because enable() returns before the adapter
	 * finishes switching.
	 */
	public static boolean powerOnBluetooth() {
		
		boolean         		btIsPowerOnSuccess;
		BluetoothAdapter        mBluetoothAdapter;
		
		btIsPowerOnSuccess = false;
		
        try{
            mBluetoothAdapter 	= BluetoothAdapter.getDefaultAdapter();
            if( !mBluetoothAdapter.isEnabled() ) {
            	mBluetoothAdapter.enable();
            }
            
            btIsPowerOnSuccess = true;
        }
        catch( Exception pEx ) {}
		
		return btIsPowerOnSuccess;
	}
	
	/**
	 * Mirrors powerOnBluetooth: true once disable() was requested or the radio was already off,
	 * false if the adapter call threw.
	 */
	public static boolean powerOffBluetooth() {
		
		boolean         		btIsPowerOffSuccess;
		BluetoothAdapter        mBluetoothAdapter;
		
		btIsPowerOffSuccess = false;
		
        try{
            mBluetoothAdapter 	= BluetoothAdapter.getDefaultAdapter();
            if( mBluetoothAdapter.isEnabled() ) {
            	mBluetoothAdapter.disable();
            }
           
            btIsPowerOffSuccess = true;
        }
        catch( Exception pEx ) {}
		
		return btIsPowerOffSuccess;
	}
}
