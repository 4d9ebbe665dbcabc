/*
 * Counts started and resumed activities from lifecycle callbacks to tell whether the app is
 * visible or in front. A foreground event is posted when the first activity starts, and a
 * background event when the last one stops. The counts are static, so every caller reads the same
 * state.
 */
package com.pelvonix.android.jottmessenger.application;

import android.app.Activity;
import android.os.Bundle;

import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.BackgroundEvent;
import com.pelvonix.android.jottmessenger.model.ForegrountEvent;

public class LifecycleManager implements android.app.Application.ActivityLifecycleCallbacks
{
	private static int started;
	private static int resumed;

	public static boolean isApplicationInForeground()
	{
		// Also true when Application.isForeground is set, even if no activity is resumed.
		return isProcessInForeground() || Application.isForeground;
	}

	public static boolean isApplicationVisible()
	{
		return started > 0;
	}

	public static boolean isProcessInForeground()
	{
		return resumed > 0;
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// Post-increment compares the old value, so only the 0 to 1 step posts.
		if (started++ == 0)
			ManagerFactory.getSharedContext().getEventBusManager().post(new ForegrountEvent());
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// Pre-decrement compares the new value, so only the 1 to 0 step posts. Switching
		// activities starts the next one before stopping the last, so nothing is posted then.
		if (--started == 0)
			ManagerFactory.getSharedContext().getEventBusManager().post(new BackgroundEvent());
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		resumed++;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		resumed--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
