/*
 * Item, Location or Category; VolleySingleton puts the name into image URLs.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum EntityType {
	Item, Location, Category
}
