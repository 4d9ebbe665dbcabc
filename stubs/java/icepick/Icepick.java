// Stand-in for icepick.Icepick (icepick 2.x, not served by any registry): saves/restores the @Icicle fields
// (private ones too) whose declared type a Bundle holds (primitives, Serializable, Parcelable) by reflection.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.io.Serializable;
import java.lang.reflect.Field;

public final class Icepick {
    private static final String PARENT = "icepick.parent";

    public static void saveInstanceState(Object target, Bundle state) {
        try {
            // Reflection over the class and each superclass, private fields included; the
            // library's generated helpers work without reflection and reject private @Icicle
            // fields.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!isSaved(f)) continue;
                    f.setAccessible(true);
                    Object value = f.get(target);
                    String key = c.getName() + "." + f.getName();
                    if (value instanceof Parcelable) state.putParcelable(key, (Parcelable) value);
                    else state.putSerializable(key, (Serializable) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) return;
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String key = c.getName() + "." + f.getName();
                    if (!isSaved(f) || !state.containsKey(key)) continue;
                    f.setAccessible(true);
                    f.set(target, state.get(key));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * State is wrapped in a Bundle under the parent key; restoreInstanceState unwraps it again.
     */
    public static <T extends View> Parcelable saveInstanceState(T target, Parcelable state) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARENT, state);
        saveInstanceState((Object) target, bundle);
        return bundle;
    }

    public static <T extends View> Parcelable restoreInstanceState(T target, Parcelable state) {
        if (!(state instanceof Bundle)) return state;
        restoreInstanceState((Object) target, (Bundle) state);
        return ((Bundle) state).getParcelable(PARENT);
    }

    private static boolean isSaved(Field f) {
        Class<?> type = f.getType();
        return f.isAnnotationPresent(Icicle.class) && (type.isPrimitive()
                || Serializable.class.isAssignableFrom(type) || Parcelable.class.isAssignableFrom(type));
    }
}
