package com.braridex.bingo.objclasses;

/**
 * Plain holder for the rule of one board square: what is counted (stat), how many (count), for
 * which team, and whether for one player of it.
 */
public class BingoSquareData {

	/**
	 * Values are kept as the strings given, null included; count is not parsed here.
	 */
	public String title;
	public String team;
	public String player;
	public String count;
	public String stat;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTeam() {
		return this.team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getPlayer() {
		return this.player;
	}

	public void setPlayer(String player) {
		this.player = player;
	}

	public String getCount() {
		return this.count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getStat() {
		return this.stat;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}
}
