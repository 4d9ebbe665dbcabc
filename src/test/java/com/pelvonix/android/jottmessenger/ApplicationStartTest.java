/*
 * Checks under Robolectric that starting the app from its manifest sets up the global state the
 * rest of the code relies on: one Application instance, reached through both the static context
 * accessor and the shared manager context, a dependency provider that has a database, and a
 * ControlMessage subscriber on the default EventBus.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        // assertSame compares identity, so a second Application instance or a different context
        // would fail here, not only a null.
        assertSame(RuntimeEnvironment.getApplication(), Application.getAppContext());
        assertSame(RuntimeEnvironment.getApplication(), ManagerFactory.getSharedContext().getAndroidContext());
        assertNotNull(DependencyProvider.getInstance());
        assertNotNull(DependencyProvider.getInstance().getDB());
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(com.pelvonix.android.jottmessenger.model.mqtt.ControlMessage.class));
    }
}
