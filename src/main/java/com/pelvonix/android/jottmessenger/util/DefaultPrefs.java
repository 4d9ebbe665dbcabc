/*
 * Keeps app-wide settings in shared preferences through AbstractPrefsManager, behind one lazily
 * created instance. It holds the settings toggles, whose keys come from string resources, and two
 * counters for the rating prompt, reset when the app version code changes. It also stores the
 * user's country code and the supported countries as one comma-joined string, rebuilt into Country
 * objects on every read and searched by code.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.model.Country;

import java.util.ArrayList;
import java.util.List;

public class DefaultPrefs extends AbstractPrefsManager {

	// rating counters
	private static final String PREF_NUMBER_OF_RESUMES = "prefNumOfResumes";
	private static final String PREF_NUMBER_OF_LATERS = "prefNumOfLaters";


	// key values default pref
	private static final String PREF_VERSION_CODE = "prefVersionCode";
	private static final String PREF_COUNTRY_CODE = "prefCountryCode";
	private static final String PREF_SUPPORTED_COUNTRIES = "prefSupportedCountries";

	private static DefaultPrefs instance;
	/**
	 * Captured once at class load, so Application.getAppContext must already return a context
	 * before this class is first used.
	 */
	private static Context context = Application.getAppContext();

	/**
	 * Created on first call; later calls return the same object, though the public constructor can
	 * still create others.
	 */
	public static DefaultPrefs getInstance() {
		if (instance == null) instance = new DefaultPrefs();
		return instance;
	}

	public DefaultPrefs() {
		super(context);
	}

	/** Settings pref methods */


	public boolean isSystemSoundsEnabled() {
		// Reads through getPreferences directly rather than readBoolean; a missing key gives true.
		return getPreferences().getBoolean(context.getString(R.string.pref_key_sound), true);
	}

	public void setSystemSoundsEnabled(boolean enabled) {
		writeBoolean(context.getString(R.string.pref_key_sound), enabled);
	}

	public boolean isAirChatEnabled() {
		return getPreferences().getBoolean(context.getString(R.string.pref_key_airchat), true);
	}

	public void setAirChatEnabled(boolean enabled) {
		writeBoolean(context.getString(R.string.pref_key_airchat), enabled);
	}

	public boolean isSyncContactsEnabled() {
		// Contact sync is the only toggle here that defaults to off.
		return readBoolean(context.getString(R.string.pref_key_sync_contacts), false);
	}

	public void setSyncContactsEnabled(boolean enabled) {
		writeBoolean(context.getString(R.string.pref_key_sync_contacts), enabled);
	}

	public boolean isChatVibrateEnabled() {
		return readBoolean(context.getString(R.string.pref_key_vibrate), true);
	}

	public void setChatVibrateEnabled(boolean enabled) {
		writeBoolean(context.getString(R.string.pref_key_vibrate), enabled);
	}

	public boolean isNotificationsEnabled() {
		return readBoolean(context.getString(R.string.pref_key_notifications), true);
	}

	public void setNotificationsEnabled(boolean enabled) {
		writeBoolean(context.getString(R.string.pref_key_notifications), enabled);
	}


	/**
	 * UTILS
	 *
	 * counters used to decide when to ask the user for a rating.
	 */

	public int getNumberOfResumes() {
		return readInt(PREF_NUMBER_OF_RESUMES, 0);
	}
	/**
	 * Read, add one, write back: a first call on an empty store writes 1.
	 */
	public void incrementResume() {
		int counter = getNumberOfResumes();	++counter;
		writeInt(PREF_NUMBER_OF_RESUMES, counter);
	}

	public int getNumberOfLaters() {
		return readInt(PREF_NUMBER_OF_LATERS, 0);
	}
	public void didClickRateLater() {
		int laters = getNumberOfLaters();	++laters;
		writeInt(PREF_NUMBER_OF_LATERS, laters);
	}
	public void didRate5() {
		// Overwrites the later counter with 3 instead of adding to it.
		writeInt(PREF_NUMBER_OF_LATERS, 3);
	}

	/**
	 * Resets the rating counters when the app version changes.
	 */
	public void resetIfRequired() {
		// Compares against the stored code, which is 0 when nothing was saved, so the first run
		// always resets both counters.
		int currentVersion = MiscUtil.getAppVersionCode();
		int oldVersion = readInt(PREF_VERSION_CODE, 0);
		if (currentVersion != oldVersion) {
			writeInt(PREF_VERSION_CODE, currentVersion);	// save the new version.
			writeInt(PREF_NUMBER_OF_RESUMES, 0);
			writeInt(PREF_NUMBER_OF_LATERS, 0);
		}
	}




	// the user's country and the supported countries, stored as a comma-separated list of join strings

	public void setCountryCode(String countryCode) {
		writeString(PREF_COUNTRY_CODE, countryCode);
	}

	public String getCountryCode() {
		return readString(PREF_COUNTRY_CODE, null);
	}

	/**
	 * Each non-null join string gets a trailing comma, so "A" and "B" become "A,B,"; an empty list
	 * stores an empty string.
	 */
	public void setSupportedCountries(List<Country> countries) {
		String joinString = "";
		for (Country item : countries) {
			if (item.getJoinString() != null) {
				joinString += item.getJoinString() + ",";
			}
		}
		writeString(PREF_SUPPORTED_COUNTRIES, joinString);
	}

	/**
	 * Countries are parsed again from the string on every call; empty pieces are skipped, so a
	 * trailing comma or an empty store adds nothing.
	 */
	public List<Country> getAllSupportedCountries() {
		String joint = readString(PREF_SUPPORTED_COUNTRIES, null);
		List<Country> countries = new ArrayList<>();

		if (joint != null) {
			String[] joinArray = joint.split(",");
			for (String item : joinArray) {
				if (ViewUtil.isNotEmpty(item)) {
					countries.add(new Country(item));
				}
			}
		}
		return countries;
	}

	public String getSupportedCountryNameWithCode(String countryCode) {
		Country country = getSupportedCountryWithCode(countryCode);
		// Null when the code is not among the stored countries.
		return country == null ? null : country.name;
	}

	public boolean isCountrySupported() {
		// A null stored country code never matches, since only non-null country codes are compared
		// with equals.
		return getSupportedCountryWithCode(getCountryCode()) != null;
	}

	public Country getSupportedCountryWithCode(String countryCode) {
		List<Country> countries = getAllSupportedCountries();
		Country supportedCountry = null;
		for (Country country : countries) {
			// The first match wins if the same code appears twice.
			if (country.countryCode != null && country.countryCode.equals(countryCode)) {
				supportedCountry = country;
				break;
			}
		}
		return supportedCountry;
	}
}
