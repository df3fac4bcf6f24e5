/*
 * Drives sign-in: it fills the form from saved or built-in credentials, fetches the runtime
 * configuration (or takes it from the launching intent), then loads the user's profile and opens
 * the main screen. Control runs onLoginClicked, then onRuntimeConfigLoaded, onInitialized, the
 * GetExtendedProfile callback, onLoginSuccessful, optionally startRequests with
 * checkIfReadyAndGoOn, and finally onLoginCompleted. Automatic sign-in waits for two callbacks,
 * window focus and the superclass's onBaseInitialized, and runs at most once per activity
 * instance. Credentials, the auto-login flag and the default customer id live in the secure
 * preferences; the profile, reservations and selected customer go through superclass accessors.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.gson.reflect.TypeToken;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.AdditionalContentType;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.GetProviderConfiguration;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginActivity extends AbstractWebserviceActivity {
	/**
	 * Key for a parcelable RuntimeConfiguration passed by the caller; onCreate reads it for the
	 * logo and links, and onLoginClicked then uses it instead of fetching the configuration.
	 */
	public static final String EXTRA_RUNTIME_CONFIG = "runtime_config";

	/**
	 * Both flags are set by callbacks and never reset; tryLogin acts only once both are true,
	 * whichever callback arrives last.
	 */
	boolean baseInitialized = false;
	boolean hasFocus = false;

	/**
	 * Entries behind the bottom links, filled by initializeBottomButtons and read again by
	 * onMoreClicked for the overflow sheet.
	 */
	private ArrayList<AdditionalContent> additionalContents;
	/**
	 * Outstanding requests of startRequests; onLoginCompleted runs when it returns to zero.
	 */
	private int startedRequests = 0;

	private AppCompatEditText loginView;
	private AppCompatEditText passwordView;

	private SwitchCompat autoLoginSwitch;
	
	private RuntimeConfiguration runtimeConfiguration;

	/**
	 * Set by tryLogin once it proceeds, so later focus changes or base initialization don't submit
	 * the form again.
	 */
	private boolean triedLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Null when started without the extra; in multi-provider mode initializeBottomButtons
		// reads its general configuration, so such a launch needs the extra.
		runtimeConfiguration = getIntent().getParcelableExtra(EXTRA_RUNTIME_CONFIG);
		if(runtimeConfiguration != null) {
			String loginLogoUrl = runtimeConfiguration.getGeneralConfiguration().getLoginLogoUrl();
			// The logo changes only for multi-provider builds with a non-empty URL; the bundled
			// logo serves as placeholder and error image.
			if(isMultiprovider() && loginLogoUrl != null && !loginLogoUrl.isEmpty()) {
				getVolleySingleton().loadImage(loginLogoUrl, (ImageView) findViewById(R.id.login_imageView_logo), R.drawable.login_logo, R.drawable.login_logo);
			}
		}
		findViewById(R.id.login_imageView_logo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showVersion();
				return true;
			}
		});
		// Runs after runtimeConfiguration is assigned, which it needs; migration runs before any
		// later tryLogin reads the saved login.
		initializeBottomButtons();
		migrateFromOldVersionIfNecessary();
		initializeViews();
	}

	private void showVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersionName = pInfo.versionName;
			// Shows the app version followed by the two version names from resources, e.g. "2.1
			// (a-b)"; a missing package only prints the stack trace.
			String version = currentVersionName + " ("+getString(R.string.rest_version_name)+"-"+getString(R.string.base_booking_app_version_name)+")";
			showInfo(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves credentials kept in default shared preferences into the secure preferences, and only
	 * when an old user name exists.
	 */
	private void migrateFromOldVersionIfNecessary() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultName = sharedPreferences.getString("defaultName", null);
		if(defaultName != null) {
			Login login = new Login(defaultName, null);
			String defaultPassword = sharedPreferences.getString("defaultPassword", null);
			if(defaultPassword != null) {
				login.setPassword(defaultPassword);
			}
			// The plain keys are removed before the values are written to secure storage; the
			// password is carried over only if it was stored.
			sharedPreferences.edit().remove("defaultName").remove("defaultPassword").apply();
			PreferenceAdapter.setLogin(getSecurePreferences(), login);
			// -1 marks "no customer saved", so no default customer id is written in that case.
			int defaultCustomer = sharedPreferences.getInt("defaultCustomer", -1);
			if(defaultCustomer != -1) {
				PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomer);
			}
			boolean autoLogin = sharedPreferences.getBoolean("automatic_login", false);
			PreferenceAdapter.setAutomaticLogin(getSecurePreferences(), autoLogin);
		}
	}

	/**
	 * Reads links from a bundled JSON asset when present; otherwise builds up to two URL links
	 * (register, forgot password) from string resources, skipping empty URLs.
	 */
	private ArrayList<AdditionalContent> getAdditionalContentForLogin() {
		String json = Tools.loadAssetJSONString(this, "additionalValuesLogin.json");
		ArrayList<AdditionalContent> result = new ArrayList<>();
		if(json != null) {
			try {
				// A parse failure leaves result as the empty list created above, so the login
				// screen shows no links.
				result = CacheAdapter.getGson().fromJson(json, new TypeToken<ArrayList<AdditionalContent>>() {
				}.getType());
			} catch (Exception e) {

			}
		}
		else {
			String registerUrl = getString(R.string.register_url);
			if(!registerUrl.isEmpty()) {
				result.add(new AdditionalContent(getString(R.string.login_register), AdditionalContentType.URL, registerUrl, AdditionalContent.OpeningMode.external));
			}
			String forgotPasswordUrl = getString(R.string.forgot_password_url);
			if(!forgotPasswordUrl.isEmpty()) {
				result.add(new AdditionalContent(getString(R.string.login_forgot_password), AdditionalContentType.URL, forgotPasswordUrl, AdditionalContent.OpeningMode.external));
			}
		}
		return result;
	}
	
	private void initializeBottomButtons() {
		TextView tv_first = (TextView) findViewById(R.id.login_textView_first_additional_content);
		TextView tv_second = (TextView) findViewById(R.id.login_textView_second_additional_content);
		TextView tv_third = (TextView) findViewById(R.id.login_textView_third_additional_content);

		if (isMultiprovider()) {
			// Copies the configured list before appending, so the added entry never reaches the
			// configuration itself.
			additionalContents= new ArrayList<>(runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin());
			// The appended entry has no type; entries without a type are shown as "change
			// provider". It goes to a copy, so the configuration's own list stays as it came.
			additionalContents.add(additionalContents.size(), new AdditionalContent());
		}
		else {
			additionalContents = getAdditionalContentForLogin();
		}
		// With more than three entries, the first two get their own links and the third slot opens
		// the overflow; e.g. five entries put entries 2 to 4 in the sheet.
		if(additionalContents.size()>3) {
			prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
			prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
			tv_third.setText(R.string.login_additional_content_more);
			tv_third.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreClicked();
				}
			});
		}
		else {
			prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
			prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
			prepareTextViewWithAdditionalContent(tv_third, additionalContents, 2);
		}
		
	}

	private void onMoreClicked() {
		// The sheet holds every entry from index 2 on, the ones not already shown as links.
		final ArrayList<AdditionalContent> moreContents = new ArrayList<>(additionalContents.subList(2, additionalContents.size()));
		BottomSheet.Builder builder = new BottomSheet.Builder(this, R.style.BottomSheet_Style_Login);
		for(AdditionalContent additionalContent : moreContents) {
			if(additionalContent.getType() != null) {
				// Each sheet item's id is its position in moreContents, which the listener below
				// uses to look the entry up again.
				builder.sheet(moreContents.indexOf(additionalContent), Tools.getTintedDrawable(this, Tools.getDrawableResForAdditionalContent(additionalContent), R.color.login_link_text), Tools.getTitleForAdditionalContent(this, additionalContent));
			}
			else {
				builder.sheet(moreContents.indexOf(additionalContent), Tools.getTintedDrawable(this, R.drawable.ic_additional_contents_settings, R.color.login_link_text), getString(R.string.login_change_provider));
			}
		}
		builder.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "which" is the id given to builder.sheet, so it indexes moreContents directly.
				AdditionalContent additionalContent = moreContents.get(which);
				if(additionalContent.getType() != null) {
					onAdditionalContentClicked(additionalContent);
				}
				else {
					onChangeProviderClicked();
				}
			}
		});
		// Matches the sheet theme to the screen background so its text stays readable.
		if(Tools.isColorDark(getResources().getColor(R.color.background))) {
			builder.darkTheme();
		}
		builder.show();

	}

	/**
	 * Binds one entry to a link: entries without a type open provider selection, the others open
	 * their content.
	 */
	private void prepareTextViewWithAdditionalContent(TextView textView, ArrayList<AdditionalContent> additionalContents, int index) {
		try {
			final AdditionalContent additionalContent = additionalContents.get(index);
			if(additionalContent.getType() == null) {
				textView.setText(R.string.login_change_provider);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onChangeProviderClicked();
					}
				});
			}
			else {
				textView.setText(Tools.getTitleForAdditionalContent(this, additionalContent));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAdditionalContentClicked(additionalContent);
					}
				});
			}
		} catch (Exception ex) {
			// An index past the list's end throws here, so surplus links are hidden; e.g. two
			// entries hide the third view.
			textView.setVisibility(View.GONE);
		}
	}

	private void onChangeProviderClicked() {
		setLastUIAction("onChangeProviderClicked");
		// Drops the stored provider shortcut, then shows provider selection and closes this
		// screen.
		getSecurePreferences().edit().remove("providerShortCut_key").apply();
		Intent i = new Intent(this, ProviderSelectionActivity.class);
		startActivity(i);
		useBackTransition();
		finish();
	}

	public void onLoginCompleted() {
		// Keeps reservations whose window is open now, as defined by isRunning.
		ArrayList<Reservation> runningReservations = new ArrayList<>();
		for(Reservation reservation : getReservations())
			if(isRunning(reservation))
				runningReservations.add(reservation);
		if(!runningReservations.isEmpty()) {
			Reservation reservationInDrive = null;
			for(Reservation res : runningReservations) {
				if(isInDrive(res)) {
					reservationInDrive = res;
					break;
				}
			}
			Intent i = new Intent(this, MainActivity.class);
			// An opened reservation takes priority; otherwise the first running one goes to
			// MainActivity.
			if (reservationInDrive != null) {
				i.putExtra("reservation", reservationInDrive);
			}
			else {
				i.putExtra("reservation", runningReservations.get(0));
			}
			startActivity(i);
		}
		else {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}			
		// The shared reservation list is emptied once the chosen reservation has been put into the
		// intent.
		setReservations(new ArrayList<Reservation>());
		useNextTransition();
		finish();
	}
	
	/**
	 * A reservation counts as running from 15 minutes before its start until its end.
	 */
	private boolean isRunning(Reservation res) {
		return !isTooEarly(res) && !isTooLate(res);
	}
	
	private boolean isInDrive(Reservation res) {
		return Tools.isItemOpened(res);
	}
	
	private boolean isTooLate(Reservation res) {
		DateTime vcsEndTime = new DateTime(res.getUntilUtc(), DateTimeZone.UTC);
        // Too late from the end instant on; e.g. with the end at 12:00 UTC, 11:59 is not late but
        // 12:00 is.
        return !DateTime.now(DateTimeZone.UTC).isBefore(vcsEndTime);
	}
	
	private boolean isTooEarly(Reservation res) {
		// With a start at 10:00 UTC the window opens at 09:45; 09:45 itself is still too early
		// because isAfter is strict, while 09:46 is not.
		DateTime vcsBeginTime = new DateTime(res.getFromUtc(), DateTimeZone.UTC).minusMinutes(15);
        return !DateTime.now(DateTimeZone.UTC).isAfter(vcsBeginTime);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	    // Only a gained focus counts; losing focus never clears this.hasFocus, which the parameter
	    // shadows here.
	    if(hasFocus && !triedLogin) {
	    	this.hasFocus = true;
	    	tryLogin();
	    }
	}

	private void tryLogin() {
		if(hasFocus && baseInitialized) {
			// Marked before filling the form so that a second callback cannot start another
			// attempt.
			triedLogin = true;
			// Is there default login information specified in strings.xml?
			if (!getString(R.string.default_username).isEmpty() && !getString(R.string.default_password).isEmpty()) {
				// Non-empty default credentials in resources override saved ones and are submitted
				// right away.
				loginView.setText(getString(R.string.default_username));
				passwordView.setText(getString(R.string.default_password));
				onLoginClicked(null);
			}
			else {
				Login login = PreferenceAdapter.getLogin(getSecurePreferences());
				if(login != null) {
					// A saved login without a user name leaves the form empty.
					if(login.getUsername() == null) {
						return;
					}
					loginView.setText(login.getUsername());
					autoLoginSwitch.setChecked(PreferenceAdapter.isAutomaticLogin(getSecurePreferences()));
					// Submits only when auto-login was stored as on and a password was saved;
					// otherwise only the user name is prefilled.
					if(autoLoginSwitch.isChecked() &&  login.getPassword() != null) {
						passwordView.setText(login.getPassword());
						onLoginClicked(null);
					}
				}
			}
		}
	}

	@Override
	protected void onBaseInitialized() {
		// Superclass hook; whichever of this and window focus comes second triggers the automatic
		// attempt.
		baseInitialized = true;
		if (!triedLogin) {
			tryLogin();
		}
	}

	private void initializeViews() {
		loginView = (AppCompatEditText) findViewById(R.id.login_editText_username);
		passwordView = (AppCompatEditText) findViewById(R.id.login_editText_password);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action submits like the login button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onLoginClicked(null);
					return true;
				}
				return false;
			}
		});
		// Keeps the default typeface while the transformation masks the password.
		passwordView.setTypeface(Typeface.DEFAULT);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());
		autoLoginSwitch = (SwitchCompat) findViewById(R.id.login_switch_login_automatically);
	}

	/**
	 * Called when the login button is pressed.
	 * 
	 * @param view
	 */
	public void onLoginClicked(View view) {
		setLastUIAction("onLoginClicked");
		// Cached data from any earlier session is dropped before each attempt.
		CacheAdapter.clear(this);

		String apiKey = getString(R.string.api_key);
		String url = getString(R.string.config_url);
		// Reset errors.
		loginView.setError(null);
		passwordView.setError(null);
		// A missing API key or config URL is a build setup error, reported before field
		// validation.
		if (apiKey.length() == 0) {
			showError("Error! No api key specified!");
			return;
		}
		if (url.length() == 0) {
			showError("Error! No config url specified!");
			return;
		}
		// Checks run in order and stop at the first failure: user name, then password, then
		// connectivity.
		if (loginView.getText().length() == 0) {
			loginView.setError(getString(R.string.login_error_no_username));
			
		} else if (passwordView.getText().length() == 0) {
			passwordView.setError(getString(R.string.login_error_no_password));
			
		} else if (!Tools.isOnline(this)) {
			showError(R.string.error_no_internet_connection_message, R.string.error_no_internet_connection_action_title, new SnackBar.OnMessageClickListener() {
				@Override
				public void onMessageClick(Parcelable token) {
					// The snackbar action opens the system settings so the user can enable a
					// connection.
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
			
		} else {
			// Loading stays on until onLoginCompleted, the no-customer dialog, or an error ends
			// it.
			setLoading(true);
			// A configuration handed over by the caller skips the network request.
			if(getIntent().hasExtra("runtime_config")) {
				onRuntimeConfigLoaded(getIntent().getParcelableExtra(EXTRA_RUNTIME_CONFIG));
			}
			else {
				GetRuntimeConfigurationRequest getRuntimeConfigurationRequest = new GetRuntimeConfigurationRequest(apiKey, url, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A 404 means no configuration exists for this key and URL; other failures
						// are wrapped into a RequestError for the shared error path.
						if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
							showError("Runtime config not found!");
							setLoading(false);
						} else {
							RequestError requestError = new RequestError();
							requestError.setVolleyError(error);
							onError(requestError);
						}
					}
				}) {
					// Routes the parsed configuration straight into the login flow.
					@Override
					protected void deliverResponse(RuntimeConfiguration response) {
						onRuntimeConfigLoaded(response);
					}

				};
				addRequestToQueue(getRuntimeConfigurationRequest);
			}
			
		}

	}

	private void onRuntimeConfigLoaded(RuntimeConfiguration runtimeConfiguration) {
		// Cached first so later screens can read it, then used to start the profile request.
		CacheAdapter.setRuntimeConfiguration(this, runtimeConfiguration);

		onInitialized(runtimeConfiguration);

	}

	/**
	 * Runs after the profile was stored; saves the login, chooses the customer, then finishes
	 * directly or loads more data.
	 */
	public void onLoginSuccessful() {
		Profile profile = getProfile();
		List<Customer> customers = profile.getCustomers();
		Login usedLogin = getRequestParameter().getLogin();
		Login loginToSave = new Login();
		// The user name is always saved; the password only with auto-login on, trimmed as it was
		// when sent.
		loginToSave.setUsername(usedLogin.getUsername());

		if (autoLoginSwitch.isChecked()) {
			// persist login credentials for auto login
			PreferenceAdapter.setAutomaticLogin(getSecurePreferences(), true);
			loginToSave.setPassword(passwordView.getText().toString().trim());
		} else {
			PreferenceAdapter.setAutomaticLogin(getSecurePreferences(), false);
		}
		PreferenceAdapter.setLogin(getSecurePreferences(), loginToSave);

		// Adds the system user's id to crash reports as a custom key.
		if(profile.getSystemuser() != null) {
			enrichCrashlytics("logged_in_systemuser", profile.getSystemuser().getId());
		}
		// An extended profile already carries the provider configuration, so no separate request
		// is needed.
		if(profile.isExtended()) {
			setProviderConfiguration(profile.getProviderConfiguration());
		}

		// Make sure there is at least one customer associated with this
		// profile. 
		// If not => Warn user! 
		if (customers != null && !customers.isEmpty()) {
			// Looks for the saved default customer; if more than one matched, the last would win.
			int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
			Customer defaultCustomer = null;
			for(Customer c : customers) {
				if(c.getId() == defaultCustomerId) {
					defaultCustomer = c;
				}
			}
			// With no match, the first customer becomes the default and its id is saved for next
			// time.
			if(defaultCustomer == null && customers.size()>0) {
				defaultCustomer = customers.get(0);
				PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomer.getId());
			}

			setSelectedCustomer(defaultCustomer);
			// Extended profiles include current reservations, so login completes at once;
			// otherwise startRequests fetches both.
			if(profile.isExtended()) {
				ArrayList<Reservation> currentReservations = profile.getCurrentReservations();
				if(currentReservations==null)
					currentReservations = new ArrayList<>();
				setReservations(currentReservations);
				onLoginCompleted();
			}
			else {
				startRequests();
			}

		
		} else {
			// Show warning about missing customers
			AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
			// No customer means the user can't book; the dialog offers the call center and loading
			// stops.
			builder.setTitle(R.string.login_no_customer_title)
					.setMessage(R.string.login_no_customer_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.login_no_customer_call_callcenter_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onCallcenterButtonClicked();
						}
					}).show();
			setLoading(false);

		}
	}

	private void onInitialized(final RuntimeConfiguration runtimeConfiguration) {
		
		// Credentials are trimmed, so leading or trailing spaces never reach the server.
		Login login = new Login(loginView.getText().toString().trim(), passwordView.getText().toString().trim());
		
		RequestParameter  requestParameter = new RequestParameter(login, 
				runtimeConfiguration.getGeneralConfiguration().getBaseUrl(), 
				runtimeConfiguration.getGeneralConfiguration().getTimeout(), 
				runtimeConfiguration.getGeneralConfiguration().getRetries(),
				getResources().getBoolean(R.bool.logging));
		
		
		// Cached so later requests (startRequests reads it through getRequestParameter) use the
		// same login and server settings.
		CacheAdapter.setRequestParameter(this, requestParameter);
		GetExtendedProfile getExtendedProfile;
		int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
		// A saved default customer id of 0 or more asks for the profile for that customer.
		if(defaultCustomerId>=0) {
			getExtendedProfile = new GetExtendedProfile(requestParameter, defaultCustomerId, true, true, true, Locale.getDefault()) {
				@Override
				protected void deliverResponse(Profile response) {
					setProfile(response);
					LoginActivity.this.onLoginSuccessful();
					
				}

				@Override
				public void deliverRequestError(RequestError error) {
					// On HTTP 500 the saved customer id is removed and the whole step runs again
					// with the same configuration.
					if (error.getVolleyError() != null && error.getVolleyError().networkResponse != null && error.getVolleyError().networkResponse.statusCode == 500) {
						PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
						LoginActivity.this.onInitialized(runtimeConfiguration);
					}
					else {
						LoginActivity.this.onError(error);
					}
				}
			};
		}
		else {
			// Without a saved customer the profile is requested without a customer id; any error
			// goes to the shared handler.
			getExtendedProfile = new GetExtendedProfile(requestParameter, true, true, true, Locale.getDefault()) {
				@Override
				protected void deliverResponse(Profile response) {
					setProfile(response);
					LoginActivity.this.onLoginSuccessful();

				}

				@Override
				public void deliverRequestError(RequestError error) {
					LoginActivity.this.onError(error);
				}
			};
		}
		getVolleySingleton().addRequestToQueue(getExtendedProfile, this);

		
	}

	/**
	 * Each login counts from zero, as a failed request of an earlier try never decrements. Each
	 * queued request increments startedRequests before it is added, and each success decrements
	 * it. checkIfReadyAndGoOn continues only at zero.
	 */
	private void startRequests() {
		startedRequests = 0;

		GetProviderConfiguration getProviderConfiguration = new GetProviderConfiguration(getRequestParameter(), Locale.getDefault()) {
			@Override
			protected void deliverResponse(ProviderConfiguration response) {
				setProviderConfiguration(response);
				startedRequests--;
				checkIfReadyAndGoOn();
			}

			@Override
			public void deliverRequestError(RequestError error) {
				LoginActivity.this.onError(error);
			}
		};
		
		// Counted before queueing so the counter includes this request before any response can
		// decrement it.
		startedRequests++;
		getVolleySingleton().addRequestToQueue(getProviderConfiguration, this);
		
		// The customer-specific reservation request is used only with a selected customer and more
		// than five available customers; otherwise the general request.
		if(getSelectedCustomer()!=null && getProfile().getAvailableCustomers() > 5) {
			GetReservations getReservations = new GetReservations(getRequestParameter(), getSelectedCustomer().getId(), 10, 0) {
				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					startedRequests--;
					setReservations(response.getListData());
					checkIfReadyAndGoOn();

				}

				@Override
				public void deliverRequestError(RequestError error) {
					LoginActivity.this.onError(error);
				}
			};
			
			startedRequests++;
			getVolleySingleton().addRequestToQueue(getReservations, this);
		}
		else {
			GetReservations getReservations = new GetReservations(getRequestParameter(), 10, 0) {
				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					startedRequests--;
					setReservations(response.getListData());
					checkIfReadyAndGoOn();

				}

				@Override
				public void deliverRequestError(RequestError error) {
					LoginActivity.this.onError(error);
				}
			};
			
			startedRequests++;
			getVolleySingleton().addRequestToQueue(getReservations, this);
		}
	
		
		
	}
	
	/**
	 * Called after each successful response; the last one to bring the counter to zero completes
	 * the login.
	 */
	public void checkIfReadyAndGoOn() {
		if(startedRequests == 0) {
			onLoginCompleted();
		}
	}
	
	

	/**
	 * The login screen is shown without an action bar.
	 */
	@Override
	public StyleType getStyleType() {
		return StyleType.noActionbar;
	}

}
