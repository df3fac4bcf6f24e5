/*
 * Six usage states, from not yet used through ended or missed usage.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum UsageStateType {
	NotInUseYet, CurrentlyInUse, CurrentlyInUseAndDelayed, CurrentlyNotUsedButHasAlreadyBeenUsedBefore, HasNeverBeenUsedAndUsageTimeIsOver, HasBeenUsedAndUsageIsEnded
}
