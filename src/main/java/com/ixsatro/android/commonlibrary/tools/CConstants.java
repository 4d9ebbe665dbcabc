package com.ixsatro.android.commonlibrary.tools;

/**
 * 
 * This is the class holding constants
 *
 */
public class CConstants {
	
	/**
	 * 20971520 is 20 × 1024 × 1024, i.e. 20 MiB when read as bytes.
	 */
	public static final int MAX_VIDEO_SIZE = 20971520;
	public static final String KEY_CHAT_LIST_ITEM = "keyChatListItem";

}
