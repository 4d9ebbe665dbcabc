/*
 * Pairs a URL with an integer timeLeft, both set by the constructor.
 */
package com.pelvonix.android.jottmessenger.model;

public class MediaItem {
	public int timeLeft;
	public String url;

	public MediaItem(int timeLeft, String url) {
		this.timeLeft = timeLeft;
		this.url = url;
	}
}
