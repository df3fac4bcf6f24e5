package com.zendavio.basebookingapp.enums;

/**
 * Stored by name inside the cached MapLayout.
 */
public enum MapMode {

    Normal, Satellite, Hybrid
}
