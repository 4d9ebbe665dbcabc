/*
 * Loads bundled reference data: a raw JSON array resource is read, parsed and deserialized into a
 * list of model objects, and getStates uses it to supply the state list.
 */
package com.pelvonix.android.jottmessenger.persist;

import android.content.Context;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.State;

import java.util.ArrayList;

import org.droidparts.model.Model;
import org.droidparts.persist.serializer.JSONSerializer;
import org.droidparts.util.ResourceUtils;
import org.json.JSONArray;

public final class Cached {

    public static ArrayList<State> getStates(Context ctx) {
        return readFromJson(ctx, State.class, R.raw.states_titlecase);
    }

    /**
     * Any read, parse or mapping error is rethrown as an unchecked IllegalArgumentException that
     * wraps the cause, so callers need no checked handling.
     */
    private static <T extends Model> ArrayList<T> readFromJson(Context ctx, Class<T> clazz, int resId) {
        try {
            String jsonStr = ResourceUtils.readRawResource(ctx, resId);
            JSONArray jsonArr = new JSONArray(jsonStr);
            JSONSerializer<T> ser = new JSONSerializer<>(clazz, ctx);
            return ser.deserializeAll(jsonArr);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

}
