/*
 * Holds a named location's coordinates and server key id, all set once in the constructor and read
 * through getters, with no setters.
 */
package com.jallenia.weddar.Utils;

public class LocationItem {
	
	private String name;
	private Double latitude;
	private Double longitude;
	private int keyid;
	
	public LocationItem (String mname, Double mlat, Double mlon, int mkeyid){
		
		this.name = mname;
		this.latitude = mlat;
		this.longitude = mlon;
		this.keyid = mkeyid;
	}
	
	public String getName(){
		
		return name;
	}
	public Double getLatitude(){
		return latitude;
	}
	public Double getLongitude(){
		return longitude;
	}
	public int getKeyid(){
		return keyid;
	}		
}
