/*
 * Holds one user beacon: its name, MAC, follow flag, alert settings and lost-report details.
 * Identity is the MAC alone, because equals and hashCode use only the MAC, while compareTo orders
 * by name. As a result, two beacons with the same name but different MACs compare as 0 yet are
 * unequal. The repository stores it as JSON, and components pass it to each other as a Parcelable,
 * whose write and read order must stay the same.
 */
package com.ellenor.security.mybeacons;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MyBeacon implements Parcelable,Serializable, Comparable<MyBeacon>{

	
	private String name;
	private String mac;
	private boolean follow = false;
	private Integer distance;
	private String imageFile;
	private String  ringTone;
	private String  ringToneName;
	
	
	private boolean lost = false;
	private Integer idLost;
	private String urlLost;
	
	private Long lastTimeDetected;
	
	public MyBeacon() {
		
	}	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Names are trimmed when set, so " Bag " is stored as "Bag"; null stays null.
		this.name = (name == null?null:name.trim());
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}
	
	public Integer getDistance() {
		return distance;
	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public String getRingTone() {
		return ringTone;
	}

	public void setRingTone(String ringTone) {
		this.ringTone = ringTone;
	}	
	public boolean isLost() {
		return lost;
	}

	public void setLost(boolean lost) {
		this.lost = lost;
	}

	public Integer getIdLost() {
		return idLost;
	}

	public void setIdLost(Integer idLost) {
		this.idLost = idLost;
	}

	public String getUrlLost() {
		return urlLost;
	}

	public void setUrlLost(String urlLost) {
		this.urlLost = urlLost;
	}	
	
	

	public Long getLastTimeDetected() {
		return lastTimeDetected;
	}

	public void setLastTimeDetected(Long lastTimeDetected) {
		this.lastTimeDetected = lastTimeDetected;
	}
	

	public String getRingToneName() {
		return ringToneName;
	}

	public void setRingToneName(String ringToneName) {
		this.ringToneName = ringToneName;
	}

	@Override
	public boolean equals(Object o) {
		
		if (this == o)
            return true;
        // This is an exact class check rather than instanceof, so a subclass instance never equals
        // a MyBeacon.
        if (o == null || MyBeacon.class != o.getClass())
            return false;

        MyBeacon myBeacon = (MyBeacon) o;

        if (mac != null ? !mac.equals(myBeacon.mac) : myBeacon.mac != null)
            return false;

        return true;
	}

	@Override
	public int hashCode() {
		// A null MAC hashes to 0, which matches equals, where two null MACs are equal.
		return mac!=null?mac.hashCode():0;
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(name);
		dest.writeString(mac);
		// The boolean is written as one byte, 1 or 0, and any non-zero byte is read back as true.
		dest.writeByte(follow ? (byte) 1 : (byte) 0);
		// writeValue tags the value's type, so a null distance survives and is read back as null
		// by readValue.
		dest.writeValue(distance);
		dest.writeString(imageFile);
		dest.writeString(ringTone);
		dest.writeString(ringToneName);
		// writeValue keeps a null lastTimeDetected, as for a beacon never detected, as null.
		dest.writeValue(lastTimeDetected);		
		
		
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any change to one method
	 * must be mirrored in the other.
	 */
	private MyBeacon(Parcel in) {
		 name=in.readString();
		 mac=in.readString();
		 follow = in.readByte() != 0;
		 distance =(Integer) in.readValue(Integer.class.getClassLoader());
		 imageFile = in.readString();
		 ringTone = in.readString();
		 ringToneName = in.readString();
		 lastTimeDetected = (Long) in.readValue(Long.class.getClassLoader());		
	}

	public static Parcelable.Creator<MyBeacon> CREATOR = new Parcelable.Creator<MyBeacon>() {
        public MyBeacon createFromParcel(Parcel source) {
            return new MyBeacon(source);
        }

        public MyBeacon[] newArray(int size) {
            return new MyBeacon[size];
        }
    };

	@Override
	public int compareTo(MyBeacon other) {
		int result = 0;
		
			// If either name is null the result is 0, so an unnamed beacon sorts as equal to every
			// other beacon.
			if(getName()!=null && other.getName()!=null)
				result = getName().compareTo(other.getName()); 
		return result;
	}
	
	
}
