package com.zendavio.basebookingapp.configurations;

/**
 * Where a reservation's usage state is shown. Ordinals are written into parcels by
 * ReservationConfiguration: append new constants, never reorder.
 */
public enum ReservationUsageStateVisibility {

    VisibleInBoth, VisibleInList, VisibleInSummary
}
