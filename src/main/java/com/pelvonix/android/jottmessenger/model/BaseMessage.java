/*
 * Empty serializable base type that the message and event classes extend.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BaseMessage implements Serializable{}
