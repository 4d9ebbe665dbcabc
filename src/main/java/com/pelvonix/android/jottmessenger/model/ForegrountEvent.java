package com.pelvonix.android.jottmessenger.model;

/**
 * Message indicates that the app is coming on the foreground.
 */
public class ForegrountEvent extends BaseMessage {
}
