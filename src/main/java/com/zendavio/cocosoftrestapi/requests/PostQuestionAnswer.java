/*
 * Posts a QuestionAnswer as a JSON body to QuestionAnswer and expects a String result.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;

public abstract class PostQuestionAnswer extends GsonRequest<String> {

	public PostQuestionAnswer(RequestParameter requestParameter, QuestionAnswer questionAnswer) {
		super(requestParameter, Method.POST, "QuestionAnswer", String.class);
		setBodyObject(questionAnswer);
	}

}
