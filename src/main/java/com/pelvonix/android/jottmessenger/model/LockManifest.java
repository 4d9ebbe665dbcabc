/*
 * Data holder for two titles, two subtitles, two button labels, and vote, user and profile counts
 * with their required thresholds.
 */
package com.pelvonix.android.jottmessenger.model;

public class LockManifest {
	
	public String title1;
	
	public String title2;
	
	public String subtitle1;
	
	public String subtitle2;
	
	public String squadBtn;
	
	public String profileBtn;
	
	public int voteCount;
	
	public int votesRequiredCount;
	
	public int userCount;
	
	public int usersRequiredCount;
	
	public int profilesRequiredCount;
}
