/*
 * A request envelope holding a token, a type name, a function name and their Parameter.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import java.io.Serializable;

public class Payload implements Serializable {
	public String token;

	public String type;

	public String function;

	public Parameter parameter;
}
