/*
 * Callback with a single no-argument method, done, called to signal completion.
 */
package com.pelvonix.android.jottmessenger.model;

public interface SimpleListener {
    public void done();
}
