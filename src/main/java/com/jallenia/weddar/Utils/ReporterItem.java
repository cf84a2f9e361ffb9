/*
 * Represents one row of a reporter list: either a reporter's profile figures or an alphabetical
 * section header, depending on the constructor. Header rows carry only isTitle and titleLetter,
 * leaving username null and every other field at its default. Sorting goes through compareTo,
 * which orders rows by username.
 */
package com.jallenia.weddar.Utils;

public class ReporterItem implements Comparable<ReporterItem> {
    
	private String username;
	private String photo_url = "";
	private String token = "";
	private int points = 0;
	private int location_count = 0;
	private int request_count = 0;
	private int setting_privacy = 0;
	private boolean weddar_account = false;
	
	private boolean isTitle = false;
	/**
	 * Profile rows never set this field, so they keep the default "A".
	 */
	private String titleLetter = "A";
	
	
	public ReporterItem(String username, String photo_url, String token, int points, int location_count, int request_count, int setting_privacy, boolean weddar_account) {
		this.username = username;
		this.photo_url = photo_url;
		this.token = token;
		this.points = points;
		this.location_count = location_count;
		this.request_count = request_count;
		this.setting_privacy = setting_privacy;
		this.weddar_account = weddar_account;
	}
	
	/**
	 * Header row constructor: username stays null, and the counts and token keep their field
	 * defaults.
	 */
	public ReporterItem(boolean isTitle, String titleLetter) {
		this.isTitle = isTitle;
		this.titleLetter = titleLetter;
	}

	public String getUsername() {
		return username;
	}
	
	

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getLocation_count() {
		return location_count;
	}

	public void setLocation_count(int location_count) {
		this.location_count = location_count;
	}

	public int getRequest_count() {
		return request_count;
	}

	public void setRequest_count(int request_count) {
		this.request_count = request_count;
	}
	
	public boolean isTitle() {
		return isTitle;
	}

	public int getSetting_privacy() {
		return setting_privacy;
	}

	public void setSetting_privacy(int setting_privacy) {
		this.setting_privacy = setting_privacy;
	}
	
	public String getTitleLetter() {
		return titleLetter;
	}
	public boolean isWeddar_account() {
		return weddar_account;
	}
	
	@Override
	public int compareTo(ReporterItem another) {
		// Uses String.compareTo, which is case-sensitive and compares UTF-16 code units, so "Zed"
		// sorts before "adam".
		return username.compareTo(another.getUsername());
	}
	
}
