/*
 * Declares an app-wide event bus: one Observable to subscribe to, fed by posts of plain objects or
 * Intents.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Intent;

import io.reactivex.Observable;

public interface RxEventBusManager extends JottContext {

    public Observable<Object> getObservable();

    public void post(Object object) ;

    public void post(Intent intent);


}
