/*
 * Holds one map entry that is either a weather report or a location request, depending on which
 * constructor built it. The request constructor sets is_request and zeroes the modifiers, so
 * getCondition then returns Constants.CONDITION_REQUEST whatever condition holds, and
 * getHasDetails returns false. The report constructor copies every field and derives a display
 * alpha from the report's age. Equality compares key_id alone, and clicked is mutable UI state the
 * item carries between redraws.
 */
package com.jallenia.weddar.Utils;

import java.util.Date;

public class ReportItem {
    
	String location_name;
	String reporter_token;
	/**
	 * Seconds since the epoch; calculateCloudTransparency multiplies it by 1000 to get
	 * milliseconds.
	 */
	long timestamp;
	String location_name_specific;
	Double longitude;
	Double latitude;
	int windy_modifier;
	int snowy_modifier;
	int cloudy_modifier;
	int rainy_modifier;
	/**
	 * Alpha in the range 0 to 255. Only the report constructor computes it, so request items keep
	 * the int default of 0, and setTimestamp does not recompute it.
	 */
	int transparency;
	int condition;
	int key_id;
	
	boolean clicked = false;
	
	boolean is_request = false;
	String requestor = "";
	
	/**
	 * Builds a request entry: reporter_token stays null and condition stays 0, and getCondition
	 * masks the latter.
	 */
	public ReportItem(String location_name, long timestamp, String location_name_specific, Double longitude, Double latitude, int key_id, String requestor) {
		this.location_name = location_name;
		this.timestamp=timestamp;
		this.location_name_specific = location_name_specific;
		this.longitude = longitude;
		this.latitude = latitude;
		this.key_id = key_id;
		this.is_request=true;
		this.requestor = requestor;
		
		windy_modifier = 0;
		snowy_modifier = 0;
		cloudy_modifier = 0;
		rainy_modifier = 0;
		
	}
	
	public ReportItem(String location_name, String reporter_token, long timestamp, String location_name_specific, Double longitude, Double latitude, int windy_modifier, int snowy_modifier, int cloudy_modifier, int rainy_modifier, int condition, int key_id) {
		this.location_name = location_name;
		this.reporter_token = reporter_token;
		this.timestamp=timestamp;
		this.location_name_specific = location_name_specific;
		this.longitude = longitude;
		this.latitude = latitude;
		this.windy_modifier = windy_modifier;
		this.snowy_modifier = snowy_modifier;
		this.cloudy_modifier = cloudy_modifier;
		this.rainy_modifier = rainy_modifier;
		this.condition = condition;
		this.key_id = key_id;
		
		calculateCloudTransparency();
	}
	
	@Override
	public boolean equals(Object o) {
		// Casts without a type check and compares only key_id, so two items with the same key_id
		// are equal whatever their other fields hold.
		ReportItem rp2 = (ReportItem)o;
		
		if(rp2.getKey_id() == key_id) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Fades older reports: the age is taken in whole hours, ignoring direction, and each hour from
	 * 1 to 4 removes 51 from full opacity.
	 */
	private void calculateCloudTransparency() {
		Date date1 = new Date(timestamp * 1000L);
		Date now = new java.util.Date();
	       	 
		transparency = 255;
		
		// Integer division truncates the age. Example: a report 2.5 hours old gives 9,000,000 ms /
		// 3,600,000 = 2, which selects 153.
		int time_diff = (int) Math.abs((now.getTime() - date1.getTime()) / 3600000);		
        
        // Ages of 0 hours and of 5 hours or more match no case and keep the 255 set above.
        switch(time_diff) {
        
        	case 1:
        		transparency = 204;
        		break;
        	case 2:
        		transparency = 153;
        		break;
        	case 3:
        		transparency = 102;
        		break;
        	case 4:
        		transparency = 51;
        		break;
        }
        
        
	}
	
	public int getTransparency() {
		return transparency;
	}
	
	public boolean is_request() {
		return is_request;
	}
	
	public String getRequestor() {
		return requestor;
	}
	
	public boolean isClicked() {
		return clicked;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	
	/**
	 * Only positive modifiers count, so zero or negative values make this false.
	 */
	public boolean getHasDetails() {
		if(rainy_modifier > 0 || cloudy_modifier > 0 || snowy_modifier > 0 || windy_modifier > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 to 4, one for each positive modifier.
	 */
	public int getNumModifiers() {
		int num = 0;
		
		if(rainy_modifier > 0) {
			num++;
		}
		if(windy_modifier > 0) {
			num++;
		}
		if(snowy_modifier > 0) {
			num++;
		}
		if(cloudy_modifier > 0) {
			num++;
		}
		
		return num;
	}
	
	public String getLocation_name() {
		return location_name;
	}
	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}
	public String getReporter_token() {
		return reporter_token;
	}
	public void setReporter_token(String reporter_token) {
		this.reporter_token = reporter_token;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getLocation_name_specific() {
		return location_name_specific;
	}
	public void setLocation_name_specific(String location_name_specific) {
		this.location_name_specific = location_name_specific;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public int getWindy_modifier() {
		return windy_modifier;
	}
	public void setWindy_modifier(int windy_modifier) {
		this.windy_modifier = windy_modifier;
	}
	public int getSnowy_modifier() {
		return snowy_modifier;
	}
	public void setSnowy_modifier(int snowy_modifier) {
		this.snowy_modifier = snowy_modifier;
	}
	public int getCloudy_modifier() {
		return cloudy_modifier;
	}
	public void setCloudy_modifier(int cloudy_modifier) {
		this.cloudy_modifier = cloudy_modifier;
	}
	public int getRainy_modifier() {
		return rainy_modifier;
	}
	public void setRainy_modifier(int rainy_modifier) {
		this.rainy_modifier = rainy_modifier;
	}
	public int getCondition() {
		// Request items always report the request condition, so setCondition has no visible effect
		// on them.
		if(this.is_request) {
			return Constants.CONDITION_REQUEST;
		}
		return condition;
	}
	public void setCondition(int condition) {
		this.condition = condition;
	}
	public int getKey_id() {
		return key_id;
	}
	public void setKey_id(int key_id) {
		this.key_id = key_id;
	}
	
}
