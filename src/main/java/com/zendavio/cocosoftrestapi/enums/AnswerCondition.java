/*
 * Three conditions on an answer: yes, no, or a listed digit.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum AnswerCondition {
	WhenAnswerIsYes, WhenAnswerIsNo, WhenAnswerIsDigitInAssociatedDigitList
}
