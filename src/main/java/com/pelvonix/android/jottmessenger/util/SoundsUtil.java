/*
 * Plays three bundled sounds through one shared static SoundPool and drives the vibrator, each
 * gated by a user setting from DefaultPrefs. If initSounds has not run, playSound builds the pool
 * and its id map on first use. The three convenience methods play only while the application is
 * not in the foreground.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;

import java.util.HashMap;

import org.droidparts.util.L;

public class SoundsUtil {

  public static final int NEW_MESSAGE = R.raw.congrats;
  public static final int HEART = R.raw.good;
  public static final int SENT = R.raw.glossy_click_26;

  private static SoundPool soundPool;
  /**
   * Maps a raw resource id to the sample id returned by SoundPool.load, so callers look sounds up
   * by resource id.
   */
  private static HashMap soundPoolMap;
  private static Vibrator vibrator;

  public static void initSounds(Context context) {
    // At most two streams play at once, on the ring stream.
    soundPool = new SoundPool(2, AudioManager.STREAM_RING, 100);
    soundPoolMap = new HashMap(3);
    soundPoolMap.put(R.raw.congrats, soundPool.load(context, R.raw.congrats, 1));
    soundPoolMap.put(R.raw.good, soundPool.load(context, R.raw.good, 2));
    soundPoolMap.put(R.raw.glossy_click_26, soundPool.load(context, R.raw.glossy_click_26, 3));
  }

  public static void playNewMessageSound(Context ctx) {
    if (!LifecycleManager.isApplicationInForeground()) {
      playSound(ctx, NEW_MESSAGE);
    }
  }

  public static void playHeartSound(Context ctx) {
    if (!LifecycleManager.isApplicationInForeground()) {
      playSound(ctx, HEART);
    }
  }

  public static void playSentMessageSound(Context ctx) {
    if (!LifecycleManager.isApplicationInForeground()) {
      playSound(ctx, SENT);
    }
  }

  public static void playSound(Context ctx, int soundID) {
    if (!DefaultPrefs.getInstance().isSystemSoundsEnabled()){
      L.d("Sounds are disabled in Settings");
      return;
    }

    if (soundPool == null || soundPoolMap == null) {
      initSounds(ctx);
    }

    float volume = 1.0f;
    // soundID must be one of the three raw ids loaded in initSounds, because a missing key yields
    // null and unboxing it throws. Both channels play at full volume, with priority 1, no loop and
    // normal rate.
    soundPool.play((Integer) soundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
  }

  public static void vibrate(Context ctx) {
    if (!DefaultPrefs.getInstance().isChatVibrateEnabled()){
      L.d("Vibration is disabled in Settings");
      return;
    }

    // The Vibrator is fetched once and cached, and each call then vibrates for 300 ms.
    if (vibrator == null) {
      vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }
    vibrator.vibrate(300);
  }

}
