/*
 * One DirectorImpl, built at class load, serves as the app-wide JottContext.
 */
package com.pelvonix.android.jottmessenger.controllers;

public class ManagerFactory {
    private static final JottContext mInstance = new DirectorImpl();

    public static JottContext getSharedContext(){
        return mInstance;
    }
}
