/*
 * Keeps the user's beacons in memory and persists them as a JSON array in a private internal file.
 * The constructor loads the file once. save and remove change the in-memory list and then rewrite
 * the whole file, sorted by name. Beacons are matched by MAC address, because MyBeacon equality
 * uses only the MAC, so save replaces an entry with the same MAC rather than adding a second one.
 */
package com.ellenor.security.mybeacons;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconRepository {
	
	private static final String TAG = BeaconRepository.class.getSimpleName();
	
	private static final String MY_BEACONS_FILENAME = "mybeacons.bin";

	/**
	 * Never null after construction, since a missing, empty or unreadable file yields an empty
	 * list. getMyBeacons returns this same list, so changes callers make to it are written by
	 * later saves.
	 */
	private List<MyBeacon> myBeacons;
	
	private Context context;
	
	
	public BeaconRepository(Context context) {
		
		this.context=context;
		
		loadMyBeacons();
	}
	
	private List<MyBeacon> generateExampleBeacons(){
		List<MyBeacon> myBeacons = new ArrayList<MyBeacon>();
		
		MyBeacon myBeacon1 = new MyBeacon();
		myBeacon1.setName("Bolso Amarillo");
		myBeacon1.setFollow(false);
		myBeacon1.setMac("11:1A:C0:63:50:47");
		
		myBeacons.add(myBeacon1);
		
		
		MyBeacon myBeacon2 = new MyBeacon();
		myBeacon2.setName("Bolso Rojo");
		myBeacon2.setFollow(false);
		myBeacon2.setMac("22:1A:C0:63:50:47");
		
		myBeacons.add(myBeacon2);
		
		return myBeacons;
	}

	private void loadMyBeacons(){
		
		InputStream fileInputStream= null;
		InputStreamReader inputStreamReader= null ;
		BufferedReader bufferedReader = null;
		
			try {				
				fileInputStream = context.openFileInput(MY_BEACONS_FILENAME);
				inputStreamReader = new InputStreamReader(fileInputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				
				
				StringBuilder jsonStr=new StringBuilder();
				String line = null;

				// Lines are joined without separators. JSON allows raw line breaks only between
				// tokens, so dropping them keeps the content parseable.
				while ((line = bufferedReader.readLine()) != null) {
					jsonStr.append(line);					
				}		
				
				Type listType = new TypeToken<ArrayList<MyBeacon>>(){}.getType();
				
				myBeacons = getDefaultMapper().fromJson(jsonStr.toString(), listType);
				Log.i(TAG, "Readed MyBeacons file");
				
				} catch (FileNotFoundException ex) {
					// No problems							
				}  catch (Exception e) {
					Log.e(TAG, "Error reading MyBeacons file.", e);
				}finally{
					try {
						if(bufferedReader!=null)
							bufferedReader.close();
						if(inputStreamReader!=null)
							inputStreamReader.close();
						if(fileInputStream!=null)
							fileInputStream.close();
						
					} catch (Exception ex) {}
					
				}
			
			
							
						
		if(myBeacons == null)
			myBeacons=new ArrayList<MyBeacon>();
		
	}
	
	public void saveBeacons(){		
		
		saveMyBeacons();
		
	}
	
	public void saveMyBeacons(){
		// Sorting reorders the live list itself, so any indexes that callers hold may point to
		// different beacons afterwards.
		Collections.sort(myBeacons);
		
		PrintWriter output = null;
		FileOutputStream fileOutputStream =  null;
		
		try {
			Gson mapper = getDefaultMapper();
			
			String jsonBeaconsData = mapper.toJson(myBeacons);
						
			// Mode 0 is Context.MODE_PRIVATE, so each save overwrites the file with the full list.
			fileOutputStream =  context.openFileOutput(MY_BEACONS_FILENAME, 0);
			output = new PrintWriter(fileOutputStream);
			
			output.print(jsonBeaconsData);
			Log.i(TAG, "Saved MyBeacons file");
		}catch (Exception e) {
			Log.e(TAG, "Error writing MyBeacons file.", e);
		}finally {				
			if(output!=null)
				output.close();
			
			if(fileOutputStream!=null)
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					
				}
		}

	}

	public List<MyBeacon> getMyBeacons() {
		return myBeacons;
	}
	
	
	public boolean isAnyBeaconOnFollow(){
		boolean result = false;
		if(myBeacons!=null){
			
			for(MyBeacon myBeacon : myBeacons){
				if(myBeacon.isFollow()){
					result =true;
					break;
				}
			}
		}
		return result;
		
	}
	
	
	
	public void save(MyBeacon myBeacon){
		// Removing first drops any entry with the same MAC, so saving an edited copy replaces the
		// old entry instead of adding a duplicate.
		myBeacons.remove(myBeacon);
		myBeacons.add(myBeacon);
		
		saveMyBeacons();
	}
	
	public void remove(MyBeacon myBeacon){
		myBeacons.remove(myBeacon);
		
		saveMyBeacons();
	}
	
	
	public MyBeacon getMyBeaconByMac(String mac) {
		MyBeacon found = null;
		for (MyBeacon myBeacon : myBeacons) {
			// Entries with a null MAC are skipped, so a null argument never matches. Null is
			// returned when nothing matches.
			if(myBeacon.getMac()!=null && myBeacon.getMac().equals(mac)){
				found = myBeacon;
				break;
			}
		}
		return found;
	}
	
	protected static Gson getDefaultMapper(){

		GsonBuilder builder = new GsonBuilder();     

		// The date format affects only Date fields. lastTimeDetected is a Long, so it is stored as
		// a plain number.
		builder.setDateFormat(DateFormat.SHORT, DateFormat.SHORT);        
		
		return builder.create();
	}
	
	

}
