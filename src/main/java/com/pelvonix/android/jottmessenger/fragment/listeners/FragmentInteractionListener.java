package com.pelvonix.android.jottmessenger.fragment.listeners;

import android.os.Bundle;

/**
 * Interface to communicate from Fragment to main parent the request for actions to perform
 */
public interface FragmentInteractionListener {
    /**
     * Method to handle request from Fragment to the parent to execute, bundle should consist
     * atleast of an action code and destination reference to Fragment sending the request.
     * It is used both as a communicator from Fragment to parent activities or parent activities
     * to Fragment as well.
     *
     * @param bundle Bundle to carry parameters for action to perform on the data
     */
    void onFragmentInteraction(Bundle bundle);
}
