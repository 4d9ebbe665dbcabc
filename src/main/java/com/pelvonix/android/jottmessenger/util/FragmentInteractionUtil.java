/*
 * Packs a contact and an action code into a Bundle and hands it to a FragmentInteractionListener,
 * tagged with the caller's fragment id under "fragment_holder".
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.Bundle;

import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;

public class FragmentInteractionUtil {

	public static void userRelatedInteraction(final User contact, final int actionCode, final FragmentInteractionListener actionListener, final int fragment) {
		Bundle bundle = makeBundle(contact, actionCode);
		parseToActivity(bundle, actionListener, fragment);
	}
	public static void userRelatedInteraction(final Bundle bundle, final FragmentInteractionListener actionListener, final int fragment) {
		parseToActivity(bundle, actionListener, fragment);
	}

	/**
	 * Writes the fragment id into the given bundle, changing the caller's object; a null listener
	 * makes this a no-op and the bundle is left untouched.
	 */
	public static void parseToActivity(Bundle bundle, final FragmentInteractionListener actionListener, final int fragment) {
		if (actionListener != null) {
			bundle.putInt("fragment_holder", fragment);
			actionListener.onFragmentInteraction(bundle);
		}
	}

	/**
	 * The user is stored as Serializable under "user"; a null contact is stored as null.
	 */
	public static Bundle makeBundle(User contact, int actionCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("action_code", actionCode);
		bundle.putSerializable("user", contact);

		return bundle;
	}
}
