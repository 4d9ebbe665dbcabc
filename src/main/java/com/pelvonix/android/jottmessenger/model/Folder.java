/*
 * Pairs a folder path with its name. Sorting uses the name and ignores case, while equals(Folder)
 * compares paths.
 */
package com.pelvonix.android.jottmessenger.model;

public class Folder implements Comparable<Folder>{
	public String folderPath;
	public String folderName;
	@Override
	public int compareTo(Folder folder) {
		
		return this.folderName.compareToIgnoreCase(folder.folderName);
	}
	public boolean equals(Folder folder){
		return this.folderPath.equals(folder.folderPath);
	}
	
}
