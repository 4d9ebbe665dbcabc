/*
 * Name and URL pair, both set by the constructor and left public.
 */
package com.pelvonix.android.jottmessenger.model;

public class Hobby {
	public String name;
	public String url;
	public Hobby(String name, String url){
		this.name = name;
		this.url = url;
	}
}
