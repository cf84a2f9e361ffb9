/*
 * Holds one leaderboard row as values set once by the constructor. Position and privacy setting
 * are stored, while getters exist only for name, score, photo URL and token.
 */
package com.jallenia.weddar.Utils;

public class LeaderboardItem {

	private int position;
	private String username;
	private int score;
	private String photo_url;
	private String token;
	private int setting_privacy;

	public LeaderboardItem(int position, String username, int score, String photo_url, String token, int setting_privacy) {
		this.position = position;
		this.username = username;
		this.score = score;
		this.photo_url = photo_url;
		this.token = token;
		this.setting_privacy = setting_privacy;
	}

	public String getUsername() {
		return username;
	}

	public int getScore() {
		return score;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public String getToken() {
		return token;
	}
}
