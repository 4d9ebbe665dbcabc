/*
 * A directory entry with a user id and a dcId on top of the shared DataPreDirectory fields.
 */
package com.pelvonix.android.jottmessenger.model;

public class NetworkCandidate extends DataPreDirectory {
	public String userId;
	public String dcId;
}
