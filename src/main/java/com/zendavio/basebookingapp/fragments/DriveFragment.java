/*
 * Shows a running reservation on a map during a trip, with a countdown that refreshes every
 * second, and actions to end the trip, extend it or open its details. The reservation comes from
 * the fragment arguments and is replaced on each reload, and initUI draws the map content only
 * after the map reports it is ready. Ending a trip moves from a confirmation dialog to either a
 * distance check or a doors-closed prompt, then to question definitions loaded by the parent
 * activity. After that, onQuestionsAnswered sends a virtual card swipe. Extending chains three
 * queued requests: a change request, a fetch of its offers, and a put that books the single offer.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polygon;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.basebookingapp.adapter.ExtensionValueAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.DeviceCapabilities;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.VscAction;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.PostVirtualCardSwipe;
import com.zendavio.cocosoftrestapi.requests.PutReservation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class DriveFragment extends AbstractMapFragment {

	/**
	 * Key under which newInstance stores the reservation and onCreateView reads it back, so both
	 * must use the same value.
	 */
	public static String EXTRA_RESERVATION = "reservation";

	private View view;
	/**
	 * A cancelled Timer cannot be scheduled again, so onResume creates a new timer and task each
	 * time and onPause cancels them.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Looked up lazily on the first updateTimeText call. textColors keeps the original colours so
	 * they can be restored once a delay ends.
	 */
	private TextView textViewTime;
	private ColorStateList textColors;
	private Reservation reservation;
	/**
	 * These two fields belong to the extend-to-date dialog. newEndDate is the candidate end time
	 * shared by the date picker, the time picker and the dialog's OK button.
	 */
	private EditText extendToEndEditTextDate;
	private EditText extendToEndEditTextTime;
	private DateTime newEndDate;

	public static DriveFragment newInstance(Reservation reservation) {

		DriveFragment fragmentDrive = new DriveFragment();

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_RESERVATION, reservation);

		fragmentDrive.setArguments(args);

		return fragmentDrive;

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_drive, container, false);

		// The fragment needs this argument, so it must be created through newInstance, or
		// getArguments() has nothing to read here.
		reservation = (Reservation) getArguments().getSerializable(EXTRA_RESERVATION);
		enrichCrashlytics("lastUsedReservationId", reservation.getId());

		initialize(view);

		DeviceCapabilities deviceCapabilities = reservation.getDeviceCapabilities();

		View endTripView = view.findViewById(R.id.drive_imageView_end_trip);
		View extendImage = view.findViewById(R.id.drive_imageView_extend);

		View extendView = view.findViewById(R.id.drive_layout_extend);

		View resInfoView = view.findViewById(R.id.drive_imageView_reservation_info);

		endTripView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEndTripClicked(v);
			}
		});

		extendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExtendClicked(v);
			}
		});

		resInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReservationInfoClicked(v);
			}
		});

		// The end-trip icon depends on the device type. Without device capabilities the image from
		// the layout stays.
		if (deviceCapabilities != null) {
			ImageView iv = (ImageView) endTripView;
			if (deviceCapabilities.getDeviceType() == DeviceType.Keymanager) {
				iv.setImageResource(R.drawable.ic_action_open_keymanager);
			} else {
				iv.setImageResource(R.drawable.ic_action_end_trip);
			}
		}
		paintIconInView(endTripView);
		paintIconInView(extendImage);
		paintIconInView(resInfoView);

		// Only the image is hidden and the layout stays clickable, but onExtendClicked also checks
		// free-floating mode and does nothing in it.
		if (isFreeFloatingOnly()) {
			extendImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected boolean shouldDisplayMapElementsAsStation() {
		return true;
	}

	/**
	 * Runs once the map is ready and again after each successful reload. A reservation that is
	 * over, or whose item is closed, sends the user to the detail screen instead of drawing the
	 * drive view.
	 */
	private void initUI() {
		if (!Tools.isReservationOver(reservation) && !Tools.isItemClosed(reservation)) {
			Location location = reservation.getLocation();

			// No point showing the location in a free floating context..
			if (!isFreeFloatingOnly()) {
				// The marker list holds only the reservation's own location, tagged with the
				// reservation's category and item.
				ArrayList<MapElement> mapElements = new ArrayList<MapElement>();

				ArrayList<Integer> categories = new ArrayList<>();
				categories.add(reservation.getCategory().getId());

				MapElement mapElement = new MapElement(location.getId(), MapElementType.Location, location.getName(),
						location.getPosition(), 2, categories, reservation.getItem());
				mapElements.add(mapElement);

				showMapElementsOnMap(mapElements);
			}

			TextView tv_times_desc = (TextView) view.findViewById(R.id.drive_textView_time_desc);

			// In free-floating mode the countdown refers to the start time, matching the choice of
			// getFrom() in updateTimeText.
			if (isFreeFloatingOnly()) {
				tv_times_desc.setText(R.string.map_times_start_desc);
			} else {
				tv_times_desc.setText(R.string.map_times_end_desc);
			}

			// Filled in right away so the text is shown before the timer's first tick, which comes
			// 100 ms after onResume.
			updateTimeText();

			// Users without the virtual card swipe right cannot end the trip from here, so the
			// button and its separator are both removed.
			if (!getProfile().getSystemuser().hasVirtualCardSwipeRight()) {
				view.findViewById(R.id.drive_imageView_end_trip).setVisibility(View.GONE);
				view.findViewById(R.id.drive_seperator_end_trip).setVisibility(View.GONE);
			}

			// The geofence loads asynchronously and is drawn later in onGeoFencesReady.
			if (location.hasGeoFence()) {
				loadGeoFence(location.getId());
			}

		} else {
			// The reservation is finished, so the detail screen replaces this one, and finishing
			// the parent keeps the back button from returning to a finished drive.
			Intent i = new Intent(getParent(), ReservationDetailActivity.class);
			i.putExtra("reservation", reservation);
			startActivity(i);
			useNextTransition();
			getParent().finish();
		}

	}

	@Override
	public void onGeoFencesReady() {
		// Runs when geofences have loaded, and draws the one belonging to the reservation's
		// location if it has one.
		Location location = reservation.getLocation();
		if (location.hasGeoFence()) {
			showGeoFenceForLocation(location.getId());
		}
	}

	@Override
	public void onMenuClicked(View view) {
		setLastUIAction("onMenuClicked");
		getParent().finish();
		useBackTransition();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the per-second updates while the fragment is not visible. onResume creates a fresh
		// timer.
		timer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If scheduling throws IllegalStateException, it is logged instead of crashing the resume.
		try {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's background thread, and views may only be
					// changed on the UI thread.
					getParent().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTimeText();
						}
					});
				}
			};
			// The first update runs after 100 ms and then every 1000 ms until onPause cancels the
			// timer.
			timer.schedule(timerTask, 100, 1000);
		} catch (IllegalStateException e) {
			log("resume error");
		}
	}

	private void updateTimeText() {
		if (textViewTime == null) {
			textViewTime = (TextView) view.findViewById(R.id.drive_textView_time);
			textColors = textViewTime.getTextColors();
		}

		// A delayed reservation gets the delayed colour. Any other state gets back the colours
		// saved on first use, so the highlight is undone once the delay ends.
		if (reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {

			textViewTime.setTextColor(getResources().getColor(R.color.drive_delayed_text));

		} else {
			textViewTime.setTextColor(textColors);
		}

		if (isFreeFloatingOnly()) {
			textViewTime.setText(formatRelativeDateTimeSpan(reservation.getFrom()));
		} else {
			textViewTime.setText(formatRelativeDateTimeSpan(reservation.getUntil()));
		}

	}

	@Override
	protected void onMapInitReady() {
		initUI();
	}

	@Override
	protected void onMapElementFabClicked(MapElement clusterItem) {
		setLastUIAction("onMapElementFabClicked");
		startDirectionsViaIntent(clusterItem.getPosition(), AbstractWebserviceActivity.DirectionsMode.driving);
	}

	@Override
	protected int getFABImageResForMapElement(MapElement mapElement) {
		return R.drawable.ic_action_directions;
	}

	@Override
	protected void onMarkerSelected() {

	}

	@Override
	protected void onDeselectMarker() {

	}

	@Override
	public Reservation getReservation() {
		return reservation;
	}

	@Override
	protected void onReload() {

		// Fetches the current server state of the reservation and either leaves the screen, if it
		// was cancelled, or redraws it.
		GetReservation getReservation = new GetReservation(getRequestParameter(), reservation.getId()) {

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}

			@Override
			protected void deliverResponse(Reservation response) {

				if (response.getState() == ReservationStateType.Cancelled) {

					// A cancelled reservation is dropped from the stored list, and the activity
					// finishes with the deleted result code.
					removeReservation(response);
					onReservationDeleted();

				} else {

					// Old markers and the active geofence are cleared first, because initUI draws
					// them again and would otherwise draw them twice.
					clearMapElements();

					Polygon activeGeoFence = getActiveGeoFence();
					if (activeGeoFence != null && activeGeoFence.isVisible()) {
						activeGeoFence.remove();
						setActiveGeoFence(null);
					}

					reservation = response;
					// Removing before adding replaces any stored copy with the fresh response
					// instead of storing it twice, and sorting restores the list order.
					removeReservation(response);
					addReservation(response);

					sortReservations();
					initUI();

					// Loading is turned off only in this branch, because the cancelled branch
					// finishes the activity.
					setLoading(false);
				}
			}
		};

		setLoading(true);
		addRequestToQueue(getReservation);

	}

	private void onReservationDeleted() {
		// Returns the parent's own intent with the deleted result code, so whatever started the
		// drive screen can react.
		getParent().setResult(DeleteReservationActivity.RESULT_CODE_DELETED, getParent().getIntent());
		getParent().finish();
		useBackTransition();
	}

	public void onReservationInfoClicked(View view) {
		setLastUIAction("onReservationInfoClicked");
		Intent i = new Intent(getParent(), ReservationDetailActivity.class);
		i.putExtra("reservation", reservation);
		i.putExtra("in_drive", true);
		startActivity(i);
		useSlideUpTransition();
	}

	@Override
	public boolean inDrive() {
		return true;
	}

	@Override
	public int getMenuItemId() {
		return -1;
	}

	/**
	 * Asks for confirmation first. Only "yes" continues to onEndTripYesClicked, and "no" just
	 * closes the dialog.
	 */
	public void onEndTripClicked(View view) {
		setLastUIAction("onEndTripClicked");
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
		builder.setTitle(R.string.end_trip_dialog_title);
		builder.setMessage(R.string.end_trip_dialog_question_sure);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onEndTripYesClicked();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * This is the continuation after a successful distance check, and it joins the same questions
	 * step as the doors-closed prompt.
	 */
	public void onDistanceCheckSuccessful() {
		onDoorsClosedClicked();
	}

	private void onEndTripYesClicked() {
		setLastUIAction("onEndTripYesClicked");

		// Keymanager devices need a distance check first, and onDistanceCheckSuccessful then
		// continues to the questions. Other devices, and a reservation without device
		// capabilities, ask the user to close the doors instead.
		if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
			// The distance is checked against the reservation location's position.
			getParent().doDistanceCheck(DeviceType.Keymanager, reservation.getLocation().getPosition().toLatLng());

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
			builder.setTitle(R.string.end_trip_dialog_title);
			builder.setMessage(R.string.end_trip_go_out_close_doors);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onDoorsClosedClicked();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Both end-trip paths lead here, and the parent loads the questions for the end command.
	 */
	private void onDoorsClosedClicked() {
		setLastUIAction("onDoorsClosedClicked");
		getParent().loadAndShowQuestionDefinitions(reservation, StartEndReservationActivity.Command.end);
	}

	@Override
	public DriveActivity getParent() {
		return (DriveActivity) super.getParent();
	}

	/**
	 * Called only after the swipe request succeeds. It opens the end-reservation screen with the
	 * reservation and the end command, then finishes the drive activity.
	 */
	private void onVCSSent() {
		setLastUIAction("onVCSSent");
		Intent i = new Intent(getParent(), StartEndReservationActivity.class);
		i.putExtra("reservation", reservation);
		i.putExtra("command", StartEndReservationActivity.Command.end);
		startActivity(i);
		useNextTransition();
		getParent().finish();
	}

	/**
	 * Shows a progress message that fits the device type, then sends a virtual card swipe for the
	 * reservation. Success leads to onVCSSent, and a failure goes to onError.
	 */
	public void onQuestionsAnswered() {
		setLastUIAction("onQuestionsAnswered");
		if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
			showProgressDialog(getString(R.string.keymanager_lock_send_message));
		} else {
			showProgressDialog(getString(R.string.lock_send_message));
		}

		// Fall back to the default action when the device cannot only close, or its capabilities
		// are unknown
		VscAction action = VscAction.OnlyClose;
		if (reservation.getDeviceCapabilities() == null || !reservation.getDeviceCapabilities().getSupportedVscActions().contains(VscAction.OnlyClose)) {
			action = VscAction.Default;
		}
		VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), action);

		PostVirtualCardSwipe postVirtualCardSwipe = new PostVirtualCardSwipe(getRequestParameter(), vcs) {
			@Override
			protected void deliverResponse(String response) {
				onVCSSent();
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(postVirtualCardSwipe);
	}

	public void onExtendClicked(View view) {
		setLastUIAction("onExtendClicked");
		if (!isFreeFloatingOnly()) {
			// Extension choices come from the runtime configuration and depend on the
			// reservation's unit in minutes, or -1 when it has no behaviour.
			ArrayList<Integer> possibleExtensionValuesList = getRuntimeConfiguration().getReservationConfiguration()
					.getPossibleExtensionValuesAsList(
							reservation.getBehaviour() != null ? reservation.getBehaviour().getReservationUnitInMinutes() : -1);

			// With no preset values, the user goes straight to picking an end date and time.
			if (possibleExtensionValuesList.size() == 0) {
				showExtendToDateDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
				builder.setTitle(R.string.extend_trip_title);

				// add extendToDate option
				possibleExtensionValuesList.add(possibleExtensionValuesList.size(), -1);
				final ExtensionValueAdapter extensionValueAdapter = new ExtensionValueAdapter(getParent(),
						possibleExtensionValuesList);
				builder.setAdapter(extensionValueAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						extendReservation(extensionValueAdapter.getItem(i));
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Adds the chosen minutes to the current end. For example, an end of 14:00 with 30 chosen
	 * gives 14:30, which is passed to extendReservation(DateTime).
	 */
	private void extendReservation(Integer minutesToAdd) {
		if (minutesToAdd < 0) {
			showExtendToDateDialog();
		} else {
			DateTime newEnd = new DateTime(reservation.getUntil()).plusMinutes(minutesToAdd);
			extendReservation(newEnd);
		}
	}

	/**
	 * Accepts a new end only while the dialog fields exist and the value is not earlier than the
	 * current end. With an end of 18:00, picking 17:00 is ignored and the fields keep their old
	 * value, while 18:00 itself is accepted because isBefore is false for equal times.
	 */
	private void updateNewEndTime(DateTime editedEndDate) {
		if (newEndDate != null && extendToEndEditTextDate != null && extendToEndEditTextTime != null
				&& !editedEndDate.isBefore(new DateTime(reservation.getUntil()))) {
			newEndDate = editedEndDate;
			extendToEndEditTextDate.setText(formatDateOnly(newEndDate));
			extendToEndEditTextTime.setText(DateFormat.getTimeFormat(getParent()).format(newEndDate.toDate()));

		}
	}

	private void showExtendToDateDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());

		// Clears any loading state before the dialog opens.
		setLoading(false);

		builder.setTitle(R.string.extend_reservation_to_end_date_dialog_title);

		// Reset to the current end each time the dialog opens. It must be set before
		// updateNewEndTime, which ignores calls while it is null.
		newEndDate = new DateTime(reservation.getUntil());

		LayoutInflater layoutInflater = getParent().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_extend_to_end_date, null);

		int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
		builder.setView(view, padding, 10, padding, 10);

		extendToEndEditTextDate = (EditText) view.findViewById(R.id.extend_to_end_date_editTextDate);
		extendToEndEditTextTime = (EditText) view.findViewById(R.id.extend_to_end_date_editTextTime);

		updateNewEndTime(newEndDate);

		extendToEndEditTextDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLastUIAction("onNewEndDateClicked");

				DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
						// The picker's months start at 0 but Joda's start at 1, so 1 is added here
						// and subtracted when the picker is opened. For example, picker month 2
						// becomes March (3).
						DateTime editedEndDate = newEndDate.withDate(year, month + 1, dayOfMonth);
						updateNewEndTime(editedEndDate);
					}
				}, newEndDate.getYear(), newEndDate.getMonthOfYear() - 1, newEndDate.getDayOfMonth());

				dpd.setThemeDark(isDarkTheme());
				dpd.show(getFragmentManager(), "Datepickerdialog");

			}
		});

		extendToEndEditTextTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLastUIAction("onNewEndTimeClicked");

				TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
						// Seconds and milliseconds are set to zero, and the picker's seconds value
						// is not used.
						DateTime editedEndTime = newEndDate.withTime(hourOfDay, minuteOfHour, 0, 0);
						updateNewEndTime(editedEndTime);
					}
				}, newEndDate.getHourOfDay(), newEndDate.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(getParent()));

				// The unit comes from the reservation behaviour, or from the provider
				// configuration when there is none. Selectable times are built from it.
				int minutesPerUnit = -1;
				if (reservation.getBehaviour() != null) {
					minutesPerUnit = reservation.getBehaviour().getReservationUnitInMinutes();
				} else {
					minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
				}

				Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
				tpd.setSelectableTimes(timepoints);

				tpd.setThemeDark(isDarkTheme());
				tpd.show(getFragmentManager(), "Timepickerdialog");

			}
		});

		// The OK listener is left null here because the button can only be fetched after the
		// dialog is shown. onShow then replaces its click handler.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sends the extension with whatever newEndDate holds, which is the current
						// end if nothing was picked, and closes the dialog itself because the
						// default handler was replaced.
						extendReservation(newEndDate);
						alertDialog.dismiss();
					}
				});
			}
		});

		alertDialog.show();

	}

	/**
	 * Starts the extension chain. The change request keeps the original start and moves only the
	 * end.
	 */
	public void extendReservation(DateTime newEnd) {

		showProgressDialog(R.string.extend_trip_wait_message);

		ReservationRequest reservationRequest = reservation.createChangeRequest(reservation.getFrom(),
				newEnd.toDate());
		PostReservationRequest postReservationRequest = new PostReservationRequest(getRequestParameter(),
				reservationRequest) {

			@Override
			public void deliverRequestId(int id) {
				// The server answers with a request id, which is used to fetch the offers for that
				// change.
				callGetReservationOffers(id);
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(postReservationRequest);

	}

	protected void callGetReservationOffers(Integer requestId) {
		GetReservationOffers getReservationOffers = new GetReservationOffers(getRequestParameter(), requestId) {

			@Override
			protected void deliverResponse(ListResponse<ReservationOffer> response) {
				// Exactly one offer is booked. With none, the extension error is shown. With more
				// than one, a generic error is shown. In both error cases the progress dialog is
				// hidden first.
				if (response.getListData().size() == 1) {
					callPutReservations(response.getListData().get(0).getId());
				} else if (response.getListData().size() == 0) {
					hideProgressDialog();
					showError(R.string.extend_error_message);
				} else {
					hideProgressDialog();
					showError("More than 1 offer came back");
				}
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(getReservationOffers);
	}

	protected void callPutReservations(int id) {
		// The put payload is built from the current reservation together with the chosen offer id.
		PostReservationData postReservationData = reservation.getPostReservationData(id);
		PutReservation putReservation = new PutReservation(getRequestParameter(), postReservationData) {
			@Override
			protected void deliverResponse(String response) {
				onExtendSuccessful();
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(putReservation);
	}

	/**
	 * Reports success, hides the progress dialog and asks for a reload so the screen is refreshed
	 * after the extension.
	 */
	private void onExtendSuccessful() {
		showInfo(R.string.reservation_extended_message);
		hideProgressDialog();
		onReloadClicked(null);
	}

}
