/*
 * Starts or ends a reservation, then polls the reservation until its item reports opened (for
 * start) or closed (for end). onCreate reads the reservation and a Command from the intent and
 * picks Keymanager-specific or generic texts. onResume arms a timeout and starts polling with a
 * budget of 30 tries. The timeout switches the screen to a retry state; Retry arms the timeout
 * again and posts a virtual card swipe whose success restarts polling. When a poll sees the target
 * state, or the user presses OK, goOn saves the reservation and opens the next screen. onPause
 * removes pending timeout and poll callbacks from the shared Handler.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.VscAction;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostVirtualCardSwipe;

public class StartEndReservationActivity extends AbstractWebserviceActivity {

	public static final String EXTRA_RESERVATION = "reservation";
	public static final String EXTRA_COMMAND = "command";

	/**
	 * Chooses between starting and ending; QuestionActivity also reads it to pick its title.
	 */
	public enum Command {
		start, end
	}

	private Reservation reservation;
	private Button buttonCallcenter, buttonRetry;
	private AppCompatButton buttonOk;
	private TextView textViewMessage;
	private Command command;
	/**
	 * Remaining poll budget; startGetReservation decrements it before each scheduling.
	 */
	private int tries;
	/**
	 * String resource ids chosen in onCreate from the device type.
	 */
	private int start_reservation_title, start_ok_button_title, end_reservation_title, end_ok_button_title, starting_message, ending_message, timout_message;

	private Handler handler;
	/**
	 * Posted on the Handler; it hands over to runnable on the UI thread, which queues one
	 * GetReservation request.
	 */
	private Runnable getReservationsRunner = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(runnable);
		}
	};
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// A request error and a response not yet in the target state both schedule another
			// poll after 1000 ms, and each one uses up a try.
			GetReservation getReservation = new GetReservation(getRequestParameter(), reservation.getId()) {

				@Override
				public void deliverRequestError(RequestError requestError) {
					startGetReservation(1000);
				}

				@Override
				protected void deliverResponse(Reservation response) {
					reservation = response;
					// The target state depends on the command: item opened for start, item closed
					// for end.
					if ((command == Command.start && Tools.isItemOpened(response)) || (command == Command.end && Tools.isItemClosed(response))) {
						goOn(false);
					}
					else {
						startGetReservation(1000);
					}
				}
			};
			addRequestToQueue(getReservation);
		}
	};
	/**
	 * Fires after the configured timeout and shows the retry state. It does not cancel polling, so
	 * a later poll can still call goOn.
	 */
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initializeUI(false);
				}
			});
		}
	};

	public void onCallCallcenterClicked(View v) {
		setLastUIAction("onCallCallcenterClicked");
		onCallcenterButtonClicked();
	}

	/**
	 * Back does nothing, so this screen is left through goOn, or through the finish in
	 * onBaseInitialized.
	 */
	@Override
	public void onBackPressed() {
		// NOP
	}

	public void onRetryClicked(View v) {
		setLastUIAction("onRetryClicked");
		// A retry starts the timeout again, as onResume does.
		handler.postDelayed(timeoutRunnable, getRuntimeConfiguration().getGeneralConfiguration().getVcsTimeout() * 1000);
		postVirtualCardSwipe();
	}

	public void onOkClicked(View v) {
		setLastUIAction("onOkClicked");
		goOn(true);
	}

	/**
	 * manually is true only from the OK button. The usage state is then set locally instead of
	 * being taken from a polled reservation.
	 */
	private void goOn(boolean manually) {
		Intent intent;
		if (command == Command.start) {
			intent = new Intent(this, DriveActivity.class);
			if (manually) {
				reservation.setUsageState(UsageStateType.CurrentlyInUse);
			}
			intent.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
			logEvent("Reservation", "Started", "reservationId: " + reservation.getId().toString());
		}
		else {
			intent = new Intent(this, ReservationDetailActivity.class);
			if (manually) {
				reservation.setUsageState(UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore);
			}
			intent.putExtra(EXTRA_RESERVATION, reservation);
			logEvent("Reservation", "Ended", "reservationId: " + reservation.getId().toString());
		}
		saveReservation(reservation);
		startActivity(intent);
		useNextTransition();
		// Finishes after starting the next screen, so the user cannot return here.
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_end_reservation);
		reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		// A Keymanager device gets its own texts; missing device capabilities fall back to the
		// generic ones.
		if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
			start_reservation_title = R.string.start_end_km_start_reservation_title;
			start_ok_button_title = R.string.start_end_km_start_ok_button_title;
			end_reservation_title = R.string.start_end_km_end_reservation_title;
			end_ok_button_title = R.string.start_end_km_end_ok_button_title;
			starting_message = R.string.start_end_km_starting_message;
			ending_message = R.string.start_end_km_ending_message;
			timout_message = R.string.start_end_km_timout_message;
		}
		else {
			start_reservation_title = R.string.start_end_start_reservation_title;
			start_ok_button_title = R.string.start_end_start_ok_button_title;
			end_reservation_title = R.string.start_end_end_reservation_title;
			end_ok_button_title = R.string.start_end_end_ok_button_title;
			starting_message = R.string.start_end_starting_message;
			ending_message = R.string.start_end_ending_message;
			timout_message = R.string.start_end_timout_message;
		}
		command = (Command) getIntent().getSerializableExtra(EXTRA_COMMAND);
		buttonCallcenter = (Button) findViewById(R.id.start_end_reservation_button_callcenter);
		buttonRetry = (Button) findViewById(R.id.start_end_reservation_button_retry);
		buttonOk = (AppCompatButton) findViewById(R.id.start_end_reservation_button_ok);
		textViewMessage = (TextView) findViewById(R.id.start_end_reservation_textView_message);

		switch (command) {
		case start:
			setTitle(getString(start_reservation_title));
			buttonOk.setText(start_ok_button_title);
			break;
		case end:
			setTitle(getString(end_reservation_title));
			buttonOk.setText(end_ok_button_title);
			break;
		}
		initializeUI(true);
	}

	/**
	 * true shows loading and hides Retry; false shows Retry and the timeout text, and recolors the
	 * OK button.
	 */
	private void initializeUI(boolean sending) {
		setLoading(sending);
		if (sending) {
			buttonRetry.setVisibility(View.GONE);
			if (command == Command.start) {
				textViewMessage.setText(starting_message);
			}
			else {
				textViewMessage.setText(ending_message);
			}
		}
		else {
			buttonRetry.setVisibility(View.VISIBLE);
			textViewMessage.setText(timout_message);
			// A single empty state set matches every view state, so the button gets one tint
			// whether pressed, focused or idle.
			ColorStateList csl = new ColorStateList(new int[][] { new int[] {} }, new int[] { getResources().getColor(R.color.start_end_ok_button) });
			buttonOk.setSupportBackgroundTintList(csl);
			buttonOk.setTextColor(getResources().getColor(R.color.start_end_ok_button_text));
		}
	}

	@Override
	protected void onBaseInitialized() {
		// A reservation that is already over opens its details instead, and this screen closes.
		if (Tools.isReservationOver(reservation)) {
			showReservationDetails(reservation, false, false, -1, true);
			finish();
		}
	}

	private void postVirtualCardSwipe() {
		initializeUI(true);
		// Uses OnlyOpen or OnlyClose when the device lists it as supported; otherwise, including
		// when there are no capabilities, it uses Default.
		VscAction action = command == Command.start ? VscAction.OnlyOpen : VscAction.OnlyClose;
		if (reservation.getDeviceCapabilities() == null || !reservation.getDeviceCapabilities().getSupportedVscActions().contains(action)) {
			action = VscAction.Default;
		}
		VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), action);
		PostVirtualCardSwipe postVirtualCardSwipe = new PostVirtualCardSwipe(getRequestParameter(), vcs) {

			@Override
			protected void deliverResponse(String response) {
				// A successful swipe restores the full budget and polls after 500 ms; errors go to
				// the inherited onError.
				tries = 30;
				startGetReservation(500);
				setLoading(false);
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(postVirtualCardSwipe);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh Handler on each resume, created on the UI thread, so its callbacks run there.
		handler = new Handler();
		// vcsTimeout is in seconds; a value of 60 posts the timeout after 60000 ms.
		handler.postDelayed(timeoutRunnable, getRuntimeConfiguration().getGeneralConfiguration().getVcsTimeout() * 1000);
		// With 30 and a decrement before each check, the values 29 down to 1 schedule polls, so at
		// most 29 polls run per budget.
		tries = 30;
		startGetReservation(500);

	}

	private void startGetReservation(int delay) {
		// Stops scheduling once the budget is used up. A poll still waiting is replaced, so a second
		// start (the answer to a retry's swipe, or to a poll sent before a pause) joins the running
		// polls instead of adding a second chain on the same counter.
		if (--tries > 0) {
			handler.removeCallbacks(getReservationsRunner);
			handler.postDelayed(getReservationsRunner, delay);
		}
	}

	@Override
	protected void onPause() {
		// Removes both callbacks so nothing runs while paused; onResume arms them again with a
		// fresh budget.
		try {
			if (handler != null) {
				handler.removeCallbacks(timeoutRunnable);
				handler.removeCallbacks(getReservationsRunner);
			}
		}
		catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}

}
