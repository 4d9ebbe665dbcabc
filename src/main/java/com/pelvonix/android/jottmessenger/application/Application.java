/*
 * Sets up process-wide services when an app process starts, and relays event-bus broadcasts that
 * arrive from other processes of the same app. onCreate stores the singleton and hands the context
 * to the manager factory. It then starts message processing, lifecycle callbacks and sounds, tags
 * analytics with a hashed user id, picks the per-user database, and registers the receiver last.
 * The receiver turns foreground and background events into MQTT reconnect or shutdown-alarm
 * actions and keeps the static isForeground flag in step. Any other event is reposted to the local
 * event bus.
 */
package com.pelvonix.android.jottmessenger.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.model.BackgroundEvent;
import com.pelvonix.android.jottmessenger.model.ForegrountEvent;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.mqtt.MessageProcessor;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.SoundsUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.base.JLApplication;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.security.NoSuchAlgorithmException;

import org.droidparts.util.L;

public class Application extends JLApplication
{
	/**
	 * Set in onCreate, so getInstance returns null before onCreate has run.
	 */
	private static Application instance;
	/**
	 * Written only by the receiver, when a foreground or background event comes from another
	 * process.
	 */
	public static boolean isForeground = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("JottApplication", "onCreate:"+Process.myPid());
		instance = this;
		ManagerFactory.getSharedContext().setAndroidContext(this);
		MessageProcessor.init(this);
		registerActivityLifecycleCallbacks(new LifecycleManager());
		SoundsUtil.initSounds(this);
		registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

		// Both checks are needed: a stored user whose id is empty gets no customer id.
		if(UserPrefs.getInstance().getUser() != null && !UserPrefs.getInstance().getUser().userId.isEmpty()) {
			try {
				// The prefix is "s" when the package name contains "debug" and "p" otherwise, so
				// ids from the two builds stay apart. Only the SHA-256 hash of the user id is
				// sent.
				if (getApplicationInfo().packageName.contains("debug")) {
					Localytics.setCustomerId("s" + TextUtil.SHA256(UserPrefs.getInstance().getUser().userId));
				}else{
					Localytics.setCustomerId("p" + TextUtil.SHA256(UserPrefs.getInstance().getUser().userId));
				}
			} catch (NoSuchAlgorithmException e) {
				// If SHA-256 is unavailable, no customer id is set and startup goes on.
				e.printStackTrace();
			}
		}

		if(UserPrefs.getInstance().isLoggedIn())
		{
			// A logged-in user gets a database named after their user name. Without a login, the
			// name is not changed here.
			DBOpenHelper.setDbName(UserPrefs.getInstance().getUserName());
		}
		registerReceiver();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		AirchatUtil.stopScan();
	}

	@Override
	protected void attachBaseContext(final Context base)
	{
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate loads classes that may live in
		// secondary dex files.
		MultiDex.install(this);
	}

	public static Application getInstance()
	{
		return instance;
	}
	
	private void registerReceiver()
	{
        IntentFilter profileIntent = new IntentFilter();
        profileIntent.addAction("eventbus_event");
        // Only senders holding the permission named by the package string are delivered. With a
        // null handler, onReceive runs on the main thread.
        registerReceiver(mEventBusReceiver, profileIntent, "com.pelvonix.android.jottmessenger", null);
    }
	
	private BroadcastReceiver mEventBusReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent in) 
		{
			L.d("EventBus Event Raise:"+in.getAction());
			if ("eventbus_event".equalsIgnoreCase(in.getAction()))
			{
				// A missing extra gives 0, which never equals this process's pid, so the intent is
				// handled as coming from another process.
				int processId = in.getIntExtra("process_id", 0);
				Log.d("NewEventSubscriber", "EventBusReceiver onReceive- My process Id:"+Process.myPid());
				Log.d("NewEventSubscriber", "EventBusReceiver onReceive-process Id:"+processId);
				Log.d("NewEventSubscriber", "EventBusReceiver onReceive-event:"+in.getSerializableExtra("eventbus_event").getClass().getName());
				// Events from this process were already delivered locally
				if(processId != Process.myPid())
				{
					if(in.getSerializableExtra("eventbus_event") instanceof ForegrountEvent)
					{
						isForeground = true;
						Log.d("NewEventSubscriber", "EventBusReceiver onReceive- is MQTT started before:"+ManagerFactory.getSharedContext().getHydraManager().isMQTTInitiated());
						// Nothing happens unless MQTT was already started. In that case a
						// logged-in user's pending shutdown alarm is cancelled, and a dropped
						// connection is reopened when the network is up.
						if(ManagerFactory.getSharedContext().getHydraManager().isMQTTInitiated())
						{
							if (UserPrefs.getInstance().isLoggedIn())
								ManagerFactory.getSharedContext().getHydraManager().stopShutdownAlarm();
							if (!ManagerFactory.getSharedContext().getHydraManager().isConnected() && NetworkUtil.isConnected())
								ManagerFactory.getSharedContext().getHydraManager().connect(MQTTCallbackHandler.getInstance());
		                }
					}
					else if(in.getSerializableExtra("eventbus_event") instanceof BackgroundEvent)
					{
						isForeground = false;
						Log.d("NewEventSubscriber", "EventBusReceiver onReceive- is MQTT stop before:"+ManagerFactory.getSharedContext().getHydraManager().isMQTTInitiated());
						// The alarm starts only when no activity of this process is in the
						// foreground. That way a background event from another process does not
						// schedule a shutdown while this process shows UI.
						if(ManagerFactory.getSharedContext().getHydraManager().isMQTTInitiated() && !LifecycleManager.isProcessInForeground())
		                	ManagerFactory.getSharedContext().getHydraManager().startShutdownAlarm();
					}
					else
					{
						// The whole intent is posted, not just the extracted event, so subscribers
						// read the extras themselves.
						ManagerFactory.getSharedContext().getEventBusManager().post(in);
					}
				}
			}
		}
	};
	
}
