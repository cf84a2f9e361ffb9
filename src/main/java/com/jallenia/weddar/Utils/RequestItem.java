/*
 * Holds one location request: place names, coordinates, the requestor and a key_id, all set once
 * by the constructor and exposed only through getters, with no setters. Unlike ReportItem, its
 * timestamp is a boxed Double, and it has no request flag, no condition and no equality override,
 * so two instances are equal only when they are the same object.
 */
package com.jallenia.weddar.Utils;

public class RequestItem {
	
		private String location_name;
		private Double latitude;
		private Double longitude;
		private String location_name_specific;
		private String requestor;
		private Double timestamp;
		private int key_id;
		
		
		public RequestItem(String location_name, Double latitude, Double longitude, String location_name_specific, String requestor, Double timestamp, int key_id) {
			this.location_name = location_name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.location_name_specific = location_name_specific;
			this.requestor = requestor;
			this.timestamp = timestamp;
			this.key_id = key_id;
		}
		

		public String getLocation_name() {
			return location_name;
		}

		public Double getLatitude() {
			return latitude;
		}

		public Double getLongitude() {
			return longitude;
		}

		public String getLocation_name_specific() {
			return location_name_specific;
		}

		public String getRequestor() {
			return requestor;
		}

		public Double getTimestamp() {
			return timestamp;
		}
		
		public int getKey_id() {
			return key_id;
		}

}
