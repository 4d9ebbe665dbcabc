package com.pelvonix.android.jottmessenger.model.mqtt;

/**
 *
 * Server message data that use a unique message id (UUID)
 * 
 */
public class IdMessage extends AbstractIdMessage {

}
