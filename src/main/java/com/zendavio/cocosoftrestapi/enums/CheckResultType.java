/*
 * Three outcome levels of a check: Ok, Warning, NotOk.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CheckResultType {
	Ok, Warning, NotOk
}
