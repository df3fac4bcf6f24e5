/*
 * Static get and set helpers over SecurePreferences, each pairing one key constant with its
 * default value so callers never handle raw keys.
 */
package com.zendavio.basebookingapp.tools;

import com.zendavio.cocosoftrestapi.session.Login;

/**
 * This class hides the need to access the correct key for specific preferences.
 * One can just call the method to get/set the specific preference.
 */
public class PreferenceAdapter {

	public static final String SP_LOGIN = "name";
	public static final String SP_DEFAULT_CUSTOMER = "defaultCustomer";
	public static final String SP_DEFAULT_DRIVER = "defaultDriver";

	public static final String SP_AUTOMATIC_LOGIN = "automatic_login";

	public static final Boolean isAutomaticLogin(SecurePreferences sp) {
		// Automatic login stays off until a value is explicitly stored.
		return sp.getBoolean(SP_AUTOMATIC_LOGIN, false);
	}

	public static final void setAutomaticLogin(SecurePreferences sp, boolean automaticLogin) {
		sp.edit().putBoolean(SP_AUTOMATIC_LOGIN, automaticLogin).apply();
	}

	public static final Login getLogin(SecurePreferences sp) {
		// The login is kept as a JSON string via the shared Gson instance; when nothing is stored,
		// "{}" yields a Login with all fields at their defaults.
		return (CacheAdapter.getGson().fromJson(sp.getString(SP_LOGIN, "{}"), Login.class));
	}

	public static final void setLogin(SecurePreferences sp, Login login) {
		sp.edit().putString(SP_LOGIN, CacheAdapter.getGson().toJson(login)).apply();
	}

	public static final int getDefaultCustomerId(SecurePreferences sp){
		// Returns -1 when no default customer is stored, which is also the state after
		// removeDefaultCustomerId.
		return sp.getInt(PreferenceAdapter.SP_DEFAULT_CUSTOMER, -1);
	}

	public static final void setDefaultCustomerId(SecurePreferences sp, int customerId){
		sp.edit().putInt(PreferenceAdapter.SP_DEFAULT_CUSTOMER, customerId).apply();
	}

	public static final String getDefaultDriverId(SecurePreferences sp){
		// Returns null when no default driver id is stored.
		return sp.getString(PreferenceAdapter.SP_DEFAULT_DRIVER, null);
	}

	public static final void setDefaultDriverId(SecurePreferences sp, String driverId){
		sp.edit().putString(PreferenceAdapter.SP_DEFAULT_DRIVER, driverId).apply();
	}

	public static void removeDefaultCustomerId(SecurePreferences securePreferences) {
		securePreferences.edit().remove(SP_DEFAULT_CUSTOMER).apply();
	}
}
