/*
 * Three swipe actions; VirtualCardSwipe carries one beside a reservation id.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum VscAction {
	Default, OnlyOpen, OnlyClose
}
