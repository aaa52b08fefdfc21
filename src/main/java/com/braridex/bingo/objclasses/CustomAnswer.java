/*
 * Holds one answer's id and text in public fields, also reachable through getter and setter pairs.
 */
package com.braridex.bingo.objclasses;

public class CustomAnswer {
	
	public String aid;
	public String atxt;
	
	public String getAid() {
		return this.aid;
	}
	
	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public String getAtxt() {
		return this.atxt;
	}
	
	public void setAtxt(String atxt) {
		this.atxt = atxt;
	}
}
