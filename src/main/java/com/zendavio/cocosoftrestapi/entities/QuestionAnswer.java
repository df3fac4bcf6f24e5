package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * Answer to one question: 10 for yes, 12 for no, otherwise the chosen digit.
 */
public class QuestionAnswer {

	private int questionNo;
	private int answer;
	private int reservationId;
	private String comment;
	private ArrayList<String> imageUrls;

	public QuestionAnswer(int questionNo, int answer, int reservationId, String comment) {
		this.questionNo = questionNo;
		this.answer = answer;
		this.reservationId = reservationId;
		this.comment = comment;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}
}
