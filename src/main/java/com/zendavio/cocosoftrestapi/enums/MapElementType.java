/*
 * Map element kinds; VolleySingleton treats anything not Item as Location.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum MapElementType {
	Item, Location
}
