/*
 * Two device kinds as enum constants: Keymanager and Standalone.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum DeviceType {
	Keymanager, Standalone
}
