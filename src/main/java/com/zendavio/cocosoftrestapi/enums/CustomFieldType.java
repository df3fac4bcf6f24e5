/*
 * Seven custom field kinds; AppRulesTest's JSON names one as "Float".
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CustomFieldType {
	Text, Int, Float, DateTime, Check, List, Radio
}
