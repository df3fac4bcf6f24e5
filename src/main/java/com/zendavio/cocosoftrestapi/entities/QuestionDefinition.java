/*
 * Describes one question asked around a reservation: its number, display order, texts, when it is
 * asked and which answers it allows. Three rule pairs each join an AnswerCondition with a list of
 * answer digits, covering photo taking, a hotline call recommendation and showing the confirmation
 * text. All fields are read-only, and the getters return the lists as stored.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.enums.AnswerCondition;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionDefinition implements Serializable {

	private static final long serialVersionUID = 1520475308127604117L;

	private int number;
	private int order;
	private String questionText;
	private String commentHint;
	private String confirmationText;
	private QuestionAskTime whenToAsk;
	private AllowedAnswerOption allowedAnswerOption;
	/**
	 * The digits are boxed Integers, so compare them with equals, not ==, since == fails outside
	 * the cached range of -128 to 127.
	 */
	private ArrayList<Integer> allowedAnswerDigits;
	/**
	 * Each AnswerCondition below pairs with the digit list that follows it, and the getters expose
	 * the two halves separately.
	 */
	private AnswerCondition showTakePhotosAnswerCondition;
	private ArrayList<Integer> answerDigitsShowingTakePhotos;
	private AnswerCondition hotlineCallCondition;
	private ArrayList<Integer> answerDigitsRecommendingHotlineCall;
	private AnswerCondition showConfirmationTextAnswerCondition;
	private ArrayList<Integer> answerDigitsShowingConfirmationText;

	public int getNumber() {
		return number;
	}

	public int getOrder() {
		return order;
	}

	public String getQuestionText() {
		return questionText;
	}

	public String getCommentHint() {
		return commentHint;
	}

	public String getConfirmationText() {
		return confirmationText;
	}

	public QuestionAskTime getWhenToAsk() {
		return whenToAsk;
	}

	public AllowedAnswerOption getAllowedAnswerOption() {
		return allowedAnswerOption;
	}

	/**
	 * No getter here replaces a null list with an empty one, so callers must handle null lists.
	 */
	public ArrayList<Integer> getAllowedAnswerDigits() {
		return allowedAnswerDigits;
	}

	public AnswerCondition getShowTakePhotosAnswerCondition() {
		return showTakePhotosAnswerCondition;
	}

	public ArrayList<Integer> getAnswerDigitsShowingTakePhotos() {
		return answerDigitsShowingTakePhotos;
	}

	public AnswerCondition getHotlineCallCondition() {
		return hotlineCallCondition;
	}

	public ArrayList<Integer> getAnswerDigitsRecommendingHotlineCall() {
		return answerDigitsRecommendingHotlineCall;
	}

	public AnswerCondition getShowConfirmationTextAnswerCondition() {
		return showConfirmationTextAnswerCondition;
	}

	public ArrayList<Integer> getAnswerDigitsShowingConfirmationText() {
		return answerDigitsShowingConfirmationText;
	}
}
