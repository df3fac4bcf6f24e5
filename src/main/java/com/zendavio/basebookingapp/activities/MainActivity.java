/*
 * Main screen with a navigation drawer and a fragment content frame. onCreate builds the drawer
 * menu and header (logo, version long-press, social links), then processIntent picks the first
 * fragment. Drawer selections go through onNavigationItemSelected, which matches the menu item id
 * and calls a handler. Most handlers call addFragment, which reuses a back-stack entry with the
 * same fragment name before creating a new one. setActiveFragment records the shown fragment and
 * checks its menu item; location, geofence, customer and activity-result callbacks are passed on
 * to that fragment, and the map-only ones only while it is a MapFragment.
 */
package com.zendavio.basebookingapp.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.AbstractWebserviceFragment;
import com.zendavio.basebookingapp.fragments.ContactFragment;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.fragments.MyReservationsFragment;
import com.zendavio.basebookingapp.fragments.PrivacyFragment;
import com.zendavio.basebookingapp.fragments.WebViewFragment;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.SocialIntentOpener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.Versions;
import com.zendavio.cocosoftrestapi.session.Login;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MainActivity extends AbstractLocationListenerActivity implements
		NavigationView.OnNavigationItemSelectedListener {

	// =========================================================================
	// Constants
	// =========================================================================

	public static final String EXTRA_RESERVATION = "reservation";
	/**
	 * Intent extras read by processIntent: a Serializable Reservation or a Serializable
	 * BookResult. When both are present, the reservation wins.
	 */
	public static final String EXTRA_BOOK_RESULT = "bookResult";

	/**
	 * Drawer menu item ids, spaced apart so that additional content can take ADD_CONTENT_BASE_ID +
	 * index. An additional-content id stays clear of PRIVACY_ID only while there are fewer than
	 * 3100 entries.
	 */
	public static final int NEW_RESERVATION_ID = 100;
	/**
	 * onNavigationItemSelected treats any id that matches none of these constants as additional
	 * content.
	 */
	public static int MY_RESERVATIONS_ID = 200;
	public static int CONTACT_ID = 300;
	public static int ADD_CONTENT_BASE_ID = 400;
	public static int PRIVACY_ID = 3500;
	public static int LICENSES_ID = 4000;
	public static int LOGOUT_ID = 5000;
	public static final int VERSION_ID = 6000;

	// =========================================================================
	// Controls
	// =========================================================================

	private View headerView;

	// =========================================================================
	// Variables
	// =========================================================================

	private Menu menu;
	/**
	 * Null until setActiveFragment runs. isOnMap, back handling and the forwarded callbacks read
	 * it to reach the fragment currently shown.
	 */
	private AbstractWebserviceFragment activeFragment;

	// =========================================================================
	// Getters and Setters
	// =========================================================================

	@Override
	public StyleType getStyleType() {
		// No action bar, so the drawer toggle below is built with a null toolbar.
		return StyleType.noActionbar;
	}

	// =========================================================================
	// Initialization
	// =========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle listens to drawer open and close events, and syncState aligns its indicator
		// with the drawer's current state.
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		generateMenu(navigationView);

		// Header 0 holds the logo and the social buttons, and initializeSocialLinks reads them
		// from this field, so the field must be set before that call.
		headerView = navigationView.getHeaderView(0);
		View logoImageView = headerView.findViewById(R.id.main_imageView_logo);
		String menuLogoUrl = getRuntimeConfiguration().getGeneralConfiguration().getMenuLogoUrl();
		// The configured logo replaces the default only for multiprovider apps with a non-empty
		// URL. menu_logo serves as both the placeholder and the error image.
		if (isMultiprovider() && menuLogoUrl != null && !menuLogoUrl.isEmpty()) {
			getVolleySingleton().loadImage(menuLogoUrl, (ImageView) logoImageView, R.drawable.menu_logo,
					R.drawable.menu_logo);
		}
		// The long-press listener is attached only when versions exist. It shows the two backend
		// version strings.
		final Versions versions = getProviderConfiguration().getVersions();
		if (versions != null) {
			logoImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showInfo("C: " + versions.getCocosoft() + "\n" + "I: " + versions.getIcs());
					return true;
				}
			});
		}
		initializeSocialLinks();
		// This runs last because addFragment leads to setActiveFragment, which needs the menu
		// built by generateMenu. A recreated activity (after a rotation, say) gets its fragments
		// back from the saved state, and the intent has been processed already.
		if (savedInstanceState == null) {
			processIntent(getIntent());
		}
	}

	/**
	 * All items use order 0, so they appear in insertion order within groups 1 to 4. Whether items
	 * can show a checked state comes from the menu_checked boolean resource.
	 */
	private void generateMenu(NavigationView navigationView) {

		menu = navigationView.getMenu();

		boolean checkable = getResources().getBoolean(R.bool.menu_checked);

		menu.add(1, NEW_RESERVATION_ID, 0, R.string.new_reservation_title).setIcon(R.drawable.ic_menu_new_reservation)
			.setCheckable(checkable);

		menu.add(1, MY_RESERVATIONS_ID, 0, R.string.my_reservations_title).setIcon(R.drawable.ic_menu_my_reservations)
			.setCheckable(checkable);

		// CONTACT MENU ITEM
		if (getProviderConfiguration().getContactInformation() != null) {
			// With contact information the item opens ContactFragment and can be checked. Without
			// it the item dials the call center and is never checkable, matching onContactClicked.
			menu.add(2, CONTACT_ID, 0, R.string.menu_contact_title).setIcon(R.drawable.ic_menu_contact)
				.setCheckable(checkable);
		} else {
			menu.add(2, CONTACT_ID, 0, R.string.menu_call_callcenter_title).setIcon(R.drawable.ic_menu_callcenter);
		}

		// PRIVACY MENU ITEM
		menu.add(2, PRIVACY_ID, 0, R.string.title_activity_privacy).setIcon(R.drawable.ic_menu_fingerprint)
			.setCheckable(checkable);

		// ADDITIONAL CONTENT
		ArrayList<AdditionalContent> additionalContents = getRuntimeConfiguration().getNavigationMenuConfiguration()
			.getAdditionalContents();
		// Ids follow the list index: with a base of 400, the third entry (i = 2) gets 402.
		// onNavigationItemSelected subtracts the base to find the entry again.
		for (int i = 0; i < additionalContents.size(); i++) {
			AdditionalContent addContent = additionalContents.get(i);
			MenuItem menuItem = menu.add(3, ADD_CONTENT_BASE_ID + i, 0, addContent.getTitle())
				.setIcon(Tools.getDrawableResForAdditionalContent(addContent));
			// Only internally opened content shows in the content frame, so only those items can
			// become the checked item.
			if (addContent.getOpeningMode() != null
				&& addContent.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
				menuItem.setCheckable(checkable);
			}
		}

		// LOG OUT
		menu.add(4, LOGOUT_ID, 0, R.string.menu_logout_title);

		// OPEN SOURCE LICENCES
		menu.add(4, LICENSES_ID, 0, R.string.menu_open_source_licences_title).setCheckable(checkable);
		try {
			// If the package lookup fails, the version item is never added and the menu ends at
			// the licences item.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersionName = pInfo.versionName;
			String versionString = MessageFormat.format(getString(R.string.menu_version_and_copyright_pattern),
					currentVersionName + " (" + getString(R.string.rest_version_name) + "-"
							+ getString(R.string.base_booking_app_version_name) + ")",
					getRuntimeConfiguration().getNavigationMenuConfiguration().getCopyright());
			MenuItem versionItem = menu.add(4, VERSION_ID, 0, versionString);
			// The title is rebuilt as a SpannableString so that the whole item draws in grey at
			// 90% size.
			SpannableString s = new SpannableString(versionItem.getTitle());
			s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, s.length(), 0);
			s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), 0);
			versionItem.setTitle(s);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void onVersionClicked() {
		// A confirm dialog. Yes opens the app's store listing, No only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setTitle(getString(R.string.menu_search_for_update_title))
				.setMessage(getString(R.string.menu_search_for_update_message))
				.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppInGooglePlay();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The social row is shown only when the configuration enables it and no contact information
	 * exists. Otherwise the whole layout is hidden.
	 */
	private void initializeSocialLinks() {
		// Show social links
		if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowSocialLinks() &&
			getProviderConfiguration().getContactInformation() == null) {
			View fb_button = headerView.findViewById(R.id.main_imageView_fb);
			View tw_button = headerView.findViewById(R.id.main_imageView_tw);
			View gp_button = headerView.findViewById(R.id.main_imageView_gp);
			View rate_button = headerView.findViewById(R.id.main_imageView_rate);
			View mail_button = headerView.findViewById(R.id.main_imageView_mail);
			View instagram_button = headerView.findViewById(R.id.main_imageView_instagram);

			// Set color filter for buttons
			Tools.paintImageInView(fb_button, getResources().getColor(R.color.contact_icon));
			Tools.paintImageInView(tw_button, getResources().getColor(R.color.contact_icon));
			Tools.paintImageInView(gp_button, getResources().getColor(R.color.contact_icon));
			Tools.paintImageInView(rate_button, getResources().getColor(R.color.contact_icon));
			Tools.paintImageInView(mail_button, getResources().getColor(R.color.contact_icon));
			Tools.paintImageInView(instagram_button, getResources().getColor(R.color.contact_icon));

			// Show or hide certain buttons
			String fb_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId();
			// Each network button is hidden when its configured id or name is null or empty, so
			// its click handler never runs without a value.
			if (fb_id == null || fb_id.isEmpty()) {
				fb_button.setVisibility(View.GONE);
			}

			String tw_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName();
			if (tw_id == null || tw_id.isEmpty()) {
				tw_button.setVisibility(View.GONE);
			}

			String gp_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId();
			if (gp_id == null || gp_id.isEmpty()) {
				gp_button.setVisibility(View.GONE);
			}

			String instagram_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName();
			if (instagram_id == null || instagram_id.isEmpty()) {
				instagram_button.setVisibility(View.GONE);
			}

			// The rate button depends only on a flag, because it opens this app's own store page.
			if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowRateButton()) {
				rate_button.setVisibility(View.GONE);
			}

			String emailAddress = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress();
			if (emailAddress == null || emailAddress.isEmpty()) {
				mail_button.setVisibility(View.GONE);
			}
		}
		// Hide social links
		else {
			headerView.findViewById(R.id.main_social_link_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * A reservation or booking result opens reservation details and puts MyReservationsFragment in
	 * the content frame. Any other intent shows the map. This runs from onCreate on a fresh start
	 * and from onNewIntent.
	 */
	private void processIntent(Intent intent) {
		if (intent.hasExtra(EXTRA_RESERVATION)) {
			Reservation reservation = (Reservation) intent.getSerializableExtra(EXTRA_RESERVATION);
			showReservationDetails(reservation, false, false, -1, false);
			addFragment(new MyReservationsFragment());
		} else if (intent.hasExtra(EXTRA_BOOK_RESULT)) {
			BookResult bookResult = (BookResult) intent.getSerializableExtra(EXTRA_BOOK_RESULT);
			// A booking result passes true as the second flag and carries its own openDirectly
			// choice, unlike the plain reservation case.
			showReservationDetails(bookResult.getReservation(), true, bookResult.isOpenDirectly(), -1, false);
			addFragment(new MyReservationsFragment());
		} else {
			addFragment(new MapFragment());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-processing a new intent is cheap when the wanted fragment is already active, because
		// addFragment then does nothing.
		processIntent(intent);
	}

	private boolean isOnMap() {
		// Guards every cast of activeFragment to MapFragment in the callbacks below.
		return activeFragment != null && activeFragment instanceof MapFragment;
	}

	@Override
	protected void onBaseInitialized() {

	}

	// =========================================================================
	// Inherited Methods
	// =========================================================================

	@Override
	public void onBackPressed() {
		// Back is handled in this order: close the open drawer, let an active map consume the
		// press, pop the fragment back stack, and only then fall back to the default.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {

			if (isOnMap()) {
				MapFragment mapFragment = (MapFragment) activeFragment;
				if (mapFragment.onBackPressed()) {
					return;
				}
			}

			FragmentManager fm = getFragmentManager();
			// addFragment puts even the first fragment on the back stack, so popping the last
			// entry would leave an empty frame. With a single entry the default handling runs
			// instead.
			if (fm.getBackStackEntryCount() > 1) {
				Log.i("MainActivity", "popping backstack");
				fm.popBackStack();
			} else {
				Log.i("MainActivity", "nothing on backstack, calling super");
				super.onBackPressed();
			}
		}
	}

	/**
	 * The fragment's getMenuItemId must be an id added by generateMenu, because findItem returns
	 * null for any other id. The menu must already be built, which is why onCreate processes the
	 * intent last.
	 */
	public void setActiveFragment(AbstractWebserviceFragment activeFragment) {
		log("Setting active fragment to " + activeFragment.getName());
		this.activeFragment = activeFragment;
		menu.findItem(activeFragment.getMenuItemId()).setChecked(true);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// The fixed ids are tested first. Anything else is taken as additional content.
		int itemId = item.getItemId();
		if (itemId == LOGOUT_ID) {
			onLogoutClicked();
		} else if (itemId == MY_RESERVATIONS_ID) {
			onMyReservationsClicked();
		} else if (itemId == NEW_RESERVATION_ID) {
			onNewReservationClicked();
		} else if (itemId == CONTACT_ID) {
			onContactClicked();
		} else if (itemId == LICENSES_ID) {
			onLicensesClicked();
		} else if (itemId == PRIVACY_ID) {
			onPrivacyClicked();
		} else if (itemId == VERSION_ID) {
			onVersionClicked();
		} else {
			try {
				ArrayList<AdditionalContent> additionalContents = getRuntimeConfiguration()
					.getNavigationMenuConfiguration()
					.getAdditionalContents();
				// For example, item 401 maps to index 1. A failure here, such as an out-of-range
				// index, is printed and the drawer still closes.
				int index = itemId - ADD_CONTENT_BASE_ID;
				onAdditionalContentClicked(additionalContents.get(index), itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// close the drawer
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		// Returning true marks the selection as handled.
		return true;
	}

	// =========================================================================
	// Methods
	// =========================================================================

	// -------------------------------------------------------------------------
	// Open View / Activities
	// -------------------------------------------------------------------------

	private void onPrivacyClicked() {
		Log.i("MainActivity", "onPrivacyClicked");
		// A privacy URL ending in ".pdf" goes to openURL. Any other value, including null, shows
		// PrivacyFragment.
		if (getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl() != null
			&& getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl().endsWith(".pdf")) {
			openURL(getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl());
		} else {
			AbstractWebserviceFragment fragment = new PrivacyFragment();
			addFragment(fragment);
		}
	}

	private void onLicensesClicked() {
		Log.i("MainActivity", "onLicensesClicked");
		AbstractWebserviceFragment fragment = new LibrariesFragment();
		addFragment(fragment);
	}

	private void onNewReservationClicked() {
		Log.i("MainActivity", "onNewReservationClicked");
		AbstractWebserviceFragment fragment = new MapFragment();
		addFragment(fragment);
	}

	private void onMyReservationsClicked() {
		Log.i("MainActivity", "onMyReservationsClicked");
		AbstractWebserviceFragment fragment = new MyReservationsFragment();
		addFragment(fragment);
	}

	private void onLogoutClicked() {
		Log.i("MainActivity", "onLogoutClicked");
		setLastUIAction("onLogoutClicked");
		// In multiprovider mode the runtime configuration is read before the cache is cleared and
		// handed to LoginActivity as the "runtime_config" extra.
		RuntimeConfiguration runtimeConfiguration = null;
		if (isMultiprovider()) {
			runtimeConfiguration = getRuntimeConfiguration();
		}
		CacheAdapter.clear(this);
		// The stored login is kept without its password and automatic login is turned off, so the
		// login screen can prefill the user but must ask again.
		PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
		Login login = PreferenceAdapter.getLogin(getSecurePreferences());
		login.setPassword(null);
		PreferenceAdapter.setLogin(getSecurePreferences(), login);
		PreferenceAdapter.setAutomaticLogin(getSecurePreferences(), false);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// These flags clear the task, so back from the login screen cannot return to this
		// activity. finish ends it as well.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (isMultiprovider()) {
			loginIntent.putExtra("runtime_config", (Parcelable) runtimeConfiguration);
		}
		startActivity(loginIntent);
		finish();
		useBackTransition();
	}

	public void openDrawer() {
		((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
	}

	private void onContactClicked() {
		// Uses the same test as generateMenu, so the click matches the item's title and
		// checkability.
		if (getProviderConfiguration().getContactInformation() != null) {
			AbstractWebserviceFragment fragment = new ContactFragment();
			addFragment(fragment);
		} else {
			callPhoneNumber(getCallcenterNumber());
		}
	}

	private void addFragment(AbstractWebserviceFragment fragment) {

		// The fragment name is both the transaction tag and the back-stack entry name, so the back
		// stack holds at most one entry per name as long as entries are added only here.
		String backStateName = fragment.getName();

		// Selecting the fragment that is already active does nothing.
		if (activeFragment == null || !activeFragment.getName().equals(backStateName)) {
			FragmentManager fragmentManager = getFragmentManager();

			// Flag 0 pops down to the named entry but keeps it, restoring the earlier instance and
			// discarding the new object. For example, with Map, MyReservations and Contact on the
			// stack, choosing Map pops the other two.
			boolean fragmentPopped = fragmentManager.popBackStackImmediate(backStateName, 0);

			if (!fragmentPopped) { //fragment not in back stack, create it.
				fragmentManager.beginTransaction().replace(R.id.main_content_frame, fragment, backStateName)
					.addToBackStack(backStateName).commit();
			}
		}
	}

	/**
	 * Open additional content of navigation menu.
	 *
	 * @param contents additional content object
	 * @param menuItemId id of the menu item that was selected
	 */
	public void onAdditionalContentClicked(AdditionalContent contents, int menuItemId) {
		// Content with a null or empty value is ignored.
		setLastUIAction("onAdditionalContentClicked");
		if (contents != null && contents.getValue() != null && !contents.getValue().isEmpty()) {
			switch (contents.getType()) {
				case URL:
					// Only internal URLs open in WebViewFragment. That fragment gets the menu item
					// id so the matching item can be checked.
					if (contents.getOpeningMode() != null
						&& contents.getOpeningMode() == AdditionalContent.OpeningMode
						.internal) {
						addFragment(WebViewFragment.newInstance(contents, menuItemId));
						break;
					}
				// An external URL reaches this case because the URL branch has no break outside
				// the if. Base class handling then takes over, as it does for every other type.
				default:
					super.onAdditionalContentClicked(contents);
			}
		}
	}

	// permission based actions
	@Override
	public void onLocationPermissionGranted() {
		// The base class is told first. The permission is then passed to the map, and only when
		// the map is shown.
		super.onLocationPermissionGranted();
		if (isOnMap()) {
			MapFragment mapFragment = (MapFragment) activeFragment;
			mapFragment.onLocationPermissionGranted();
		}
	}

	@Override
	public void onUpdateLocation(Location location) {
		// Location updates are dropped while any fragment other than the map is active.
		if (isOnMap()) {
			MapFragment mapFragment = (MapFragment) activeFragment;
			mapFragment.onUpdateLocation(location);
		}
	}

	@Override
	public void onCustomerSelected(Customer customer) {
		super.onCustomerSelected(customer);
		// The base class handles the customer first, then the active fragment receives the same
		// customer.
		activeFragment.onCustomerSelected(customer);
	}

	public void onFBClicked(View view) {
		setLastUIAction("onFBClicked");
		// Any exception from opening the profile is swallowed, so a failed tap does nothing.
		try {
			SocialIntentOpener
				.openFacebook(
					getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId(), this);
		} catch (Exception e) {

		}
	}

	public void onTWClicked(View view) {
		setLastUIAction("onTWClicked");
		try {
			SocialIntentOpener.openTwitter(
				getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName(), this);
		} catch (Exception e) {

		}
	}

	public void onGPClicked(View view) {
		setLastUIAction("onGPClicked");
		try {
			SocialIntentOpener
				.openGPlus(
					getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId(), this);
		} catch (Exception e) {

		}
	}

	public void onRateClicked(View view) {
		setLastUIAction("onRateClicked");
		openAppInGooglePlay();
	}

	public void onMailClicked(View view) {
		setLastUIAction("onMailClicked");
		String emailAddress = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress();
		// The address is read from configuration on each click. initializeSocialLinks hides this
		// button when the address is empty.
		sendDefaultMail(emailAddress);
	}

	public void onInstagramClicked(View view) {
		setLastUIAction("onInstagramClicked");
		try {
			SocialIntentOpener
				.openInstagram(
					getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName(), this);
		} catch (Exception e) {

		}
	}

	// =========================================================================
	// Activities
	// =========================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The active fragment sees the result before the base class does.
		if (activeFragment != null) {
			activeFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onGeoFencesReady() {
		// Ready geofences reach the fragment only when the map is active.
		super.onGeoFencesReady();
		if (isOnMap()) {
			MapFragment mapFragment = (MapFragment) activeFragment;
			mapFragment.onGeoFencesReady();
		}
	}
}
