/*
 * Request body type that declares no fields or methods.
 */
package com.pelvonix.android.jottmessenger.model.request;

public class NotificationSettingsRequest {
}
