/*
 * Two customer states as enum constants: Active and Deleted.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CustomerState {
	Active, Deleted
}
