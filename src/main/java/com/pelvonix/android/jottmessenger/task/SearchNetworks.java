/*
 * Offers a constructor taking a context, region, date-of-birth string and result listener, and an
 * execute method taking a name, but both bodies are empty, so nothing is stored or run.
 */
package com.pelvonix.android.jottmessenger.task;

import android.content.Context;

import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;

import java.util.List;

import org.droidparts.concurrent.task.AsyncTaskResultListener;

public class SearchNetworks {
    private Context ctx;
    public SearchNetworks(Context ctx, Region state, String dobString, AsyncTaskResultListener<List<School>> resultListener) {
    }

    public void execute(String name) {

    }
}
