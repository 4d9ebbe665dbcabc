/*
 * Callback that lets adapters hand a user action, packed in a Bundle, to their host.
 */
package com.pelvonix.android.jottmessenger.adapter.listeners;

import android.os.Bundle;

public interface AdapterInteractionListener {

    public void onAdaptertInteraction(Bundle bundle);
}
