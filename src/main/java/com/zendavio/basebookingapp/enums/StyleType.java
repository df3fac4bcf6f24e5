package com.zendavio.basebookingapp.enums;

/**
 * normal gives the AppTheme (or AppTheme_Dark) style, noActionbar the *_NoActionBar variant.
 */
public enum StyleType {

    normal, noActionbar
}
