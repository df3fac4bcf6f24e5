/*
 * Lists the kinds of value an AdditionalContent entry can carry.
 */
package com.zendavio.basebookingapp.configurations;

import java.io.Serializable;

public enum AdditionalContentType implements Serializable {

    URL, EMAIL, PHONE
}
