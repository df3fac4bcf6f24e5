/*
 * Three moments a question can be asked, from PIN to trip end.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum QuestionAskTime {
	BeforeInputOfPin, BeforeKeyWithdrawal, AfterEndOfTrip
}
