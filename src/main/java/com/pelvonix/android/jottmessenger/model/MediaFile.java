/*
 * Pairs a media path with a flag that tells whether it is a video.
 */
package com.pelvonix.android.jottmessenger.model;

public class MediaFile {
	public String mediaPath;
	public boolean isVideo;
	
	public MediaFile(String mediaPath, boolean isVideo){
		this.mediaPath = mediaPath;
		this.isVideo = isVideo;
	}
}
