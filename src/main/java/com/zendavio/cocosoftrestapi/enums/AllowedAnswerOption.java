/*
 * Two answer kinds as enum constants: YesNo and Digit.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum AllowedAnswerOption {
	YesNo, Digit
}
