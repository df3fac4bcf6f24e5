/*
 * A single mode constant, FreeFloatingOnly; no other is declared.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum FreeFloatingMode {
	FreeFloatingOnly
}
