/*
 * Event type with no data of its own, known only by its class.
 */
package com.pelvonix.android.jottmessenger.model;

public class BackgroundEvent extends BaseMessage
{

}
