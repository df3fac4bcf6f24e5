/*
 * Loads the question definitions for one reservation in a given locale, decoded straight into an
 * ArrayList rather than a ListResponse wrapper.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;

import java.util.ArrayList;
import java.util.Locale;

public abstract class GetQuestionDefinitions extends GsonRequest<ArrayList<QuestionDefinition>>{

	public GetQuestionDefinitions(RequestParameter requestParameter, int reservationId, Locale locale) {
		// A TypeToken is needed because a generic ArrayList<QuestionDefinition> cannot be
		// described by a Class object.
		super(requestParameter, Method.GET, "QuestionDefinition", new TypeToken<ArrayList<QuestionDefinition>>() {}.getType(), newParam("locale", locale), newParam("reservationId", reservationId));
	}

}
