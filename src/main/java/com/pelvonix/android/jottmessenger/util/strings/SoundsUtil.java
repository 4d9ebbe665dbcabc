/*
 * Plays short chat sounds and vibrates the device, each only when its user setting in DefaultPrefs
 * allows it. The three sounds share one static SoundPool, built by initSounds either eagerly or
 * lazily on the first playSound. The map from resource id to SoundPool sample id lets callers pass
 * the public constants instead of sample ids. The Vibrator is fetched once and cached the same
 * way.
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;

import java.util.HashMap;

import org.droidparts.util.L;

public class SoundsUtil {

    private static SoundPool soundPool;
    /**
     * Keys are the raw resource ids below; values are the sample ids that SoundPool.load returned
     * for them.
     */
    private static HashMap soundPoolMap;
    private static Vibrator vibrator;

    public static final int NEW_MESSAGE = R.raw.congrats;
    public static final int SENT = R.raw.glossy_click_26;
    public static final int HEART = R.raw.good;

    public static void initSounds(Context context) {
        // At most two sounds can play at the same time, on the ring stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_RING, 100);
        soundPoolMap = new HashMap(3);
        soundPoolMap.put(NEW_MESSAGE, soundPool.load(context, NEW_MESSAGE, 1));
        soundPoolMap.put(HEART, soundPool.load(context, HEART, 2));
        soundPoolMap.put(SENT, soundPool.load(context, SENT, 3));
    }

    public static void playNewMessageSound(Context context) {
        playSound(context, NEW_MESSAGE);
    }

    public static void playHeartSound(Context context) {
        playSound(context, HEART);
    }

    public static void playSentMessageSound(Context context) {
        playSound(context, SENT);
    }

    public static void playSound(Context context, int soundID) {

        if (!DefaultPrefs.getInstance().isSystemSoundsEnabled()) {
            L.d("Sounds are disabled in Settings");
            return;
        }

        // Lazy setup covers callers that never called initSounds; the context is used only here.
        if (soundPool == null || soundPoolMap == null) {
            initSounds(context);
        }
        float volume = 1;// whatever in the range = 0.0 to 1.0
        // play sound with same right and left volume, with a priority of 1,
        // zero repeats (i.e play once), and a playback rate of 1f
        soundPool.play((Integer) soundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
    }

    public static void vibrate(Context context) {
        if (!DefaultPrefs.getInstance().isChatVibrateEnabled()) {
            L.d("Vibration is disabled in Settings");
            return;
        }

        // The system service is looked up only once, then reused on later calls.
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Vibrate for 300 milliseconds
        vibrator.vibrate(300);
    }
}
