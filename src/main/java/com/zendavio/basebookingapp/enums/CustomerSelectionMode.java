package com.zendavio.basebookingapp.enums;

/**
 * How the customer is picked: not at all (one customer), in a spinner (a few) or in its own
 * activity (many).
 */
public enum CustomerSelectionMode {

    gone, spinner, activity
}
