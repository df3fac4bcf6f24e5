package com.zendavio.basebookingapp.enums;

/**
 * The reservation parameter a ParameterFieldView edits.
 */
public enum ParameterFieldType {

    driver,
    availableForRideSharing,
    destination,
    externalRemark,
    insuranceType,
    callcenterComment
}
