package com.pelvonix.android.jottmessenger.model;

/**
 * Event signalling a change in contact data.
 */
public class UserUpdateEvent {
}
