/*
 * Registers the fragment with the default EventBus while it is started, so subclasses receive
 * events only between onStart and onStop.
 */
package com.pelvonix.android.jottmessenger.fragment.base;

import com.ixsatro.android.commonlibrary.base.JLFragment;

import de.greenrobot.event.EventBus;

public class JottFragment extends JLFragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before the parent onStop, mirroring the registration made after onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
