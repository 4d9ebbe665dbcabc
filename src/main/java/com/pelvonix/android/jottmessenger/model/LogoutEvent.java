/*
 * Type with no fields whose only member is an empty public constructor.
 */
package com.pelvonix.android.jottmessenger.model;

public class LogoutEvent {

    public LogoutEvent(){
    }
}
