/*
 * Seventeen check identifiers in lower camel case; AppRulesTest expects separate messages for
 * changeStopPostponeBeforeBegin and changeStartPostponeBeforeBegin.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CheckResult {
	summary,
	beginMaximum,
	beginMinimum,
	bookingQuotaCheck,
	changeReservationData,
	changeStartDatebackBeforeBegin,
	changeStartPostponeBeforeBegin,
	changeStopDatebackAfterEnd,
	changeStopDatebackBeforeBegin,
	changeStopPostponeAfterEnd,
	changeStopPostponeBeforeBegin,
	durationMaximum,
	durationMinimum,
	nonMovableReservationsWillBeCancelled,
	revokeReservation,
	terminationDate,
	itemNormallyNotAllowedForCustomer
}
