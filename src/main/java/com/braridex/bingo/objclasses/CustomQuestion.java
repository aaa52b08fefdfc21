/*
 * Holds a question's id, text and list of answers, and turns that list into arrays of answer ids
 * and answer texts in list order.
 */
package com.braridex.bingo.objclasses;

import java.util.ArrayList;

public class CustomQuestion {

	public ArrayList<CustomAnswer> customAnswers;
	public String qid;
	public String qtxt;
	
	public ArrayList<CustomAnswer> getCustomAnswers() {
		return this.customAnswers;
	}
	
	public void setCustomAnswers(ArrayList<CustomAnswer> customAnswers) {
		this.customAnswers = customAnswers;
	}
	
	public String getQid() {
		return this.qid;
	}
	
	public void setQid(String qid) {
		this.qid = qid;
	}
	
	public String getQtxt() {
		return qtxt;
	}
	
	public void setQtxt(String qtxt) {
		this.qtxt = qtxt;
	}
	
	//Returns the String array of AId's for the custom question's answers
	public String[] getCustomAnswersIDStringArray() {
		// The array is exactly the list's size, so toArray fills it in place and returns this same
		// array; a null answer list throws NullPointerException here.
		String[] emptyArrayOfSuitableSize = new String[this.customAnswers.size()];
		ArrayList<String> AIdArrayList = new ArrayList<String>();
		for (int i = 0; i < customAnswers.size(); i++) {
			AIdArrayList.add(customAnswers.get(i).getAid());
		}
		String[] answerIDStringArray = AIdArrayList.toArray(emptyArrayOfSuitableSize);
		return answerIDStringArray;
	}
	
	//Returns the String array of atxt's for the custom question's answers
	public String[] getCustomAnswersTXTStringArray() {
		String[] emptyArrayOfSuitableSize = new String[this.customAnswers.size()];
		ArrayList<String> atxtArrayList = new ArrayList<String>();
		for (int i = 0; i < customAnswers.size(); i++) {
			atxtArrayList.add(customAnswers.get(i).getAtxt());
		}
		// Index i matches index i of the id array: for example, answers (a1, "Yes") and (a2, "No")
		// give {a1, a2} here and {"Yes", "No"} there.
		String[] answerTXTStringArray = atxtArrayList.toArray(emptyArrayOfSuitableSize);
		return answerTXTStringArray;
	}
}
