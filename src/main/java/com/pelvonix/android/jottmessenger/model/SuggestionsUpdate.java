/*
 * BaseMessage subclass adding no members, so its type alone distinguishes it.
 */
package com.pelvonix.android.jottmessenger.model;

public class SuggestionsUpdate extends BaseMessage {
}
