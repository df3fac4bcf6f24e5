package com.zendavio.basebookingapp.enums;

/**
 * The server's usage states plus the client-only Upcoming.
 */
public enum InternalUsageState {

    Upcoming,
    NotInUseYet,
    CurrentlyInUse,
    CurrentlyInUseAndDelayed,
    CurrentlyNotUsedButHasAlreadyBeenUsedBefore,
    HasNeverBeenUsedAndUsageTimeIsOver,
    HasBeenUsedAndUsageIsEnded
}
