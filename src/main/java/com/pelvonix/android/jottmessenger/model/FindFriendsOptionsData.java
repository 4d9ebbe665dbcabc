/*
 * Row model for FindFriendsOptionsAdapter. It holds the option type, title, count, drawable
 * resource id, view type and a list of suggestions, and both constructors set every field
 * directly.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.adapter.FindFriendsOptionsAdapter;

import java.util.ArrayList;

public class FindFriendsOptionsData {

	public FindFriendsOptionsAdapter.FindFriendsType type;
	public String title;
	public int counts;
	public int drawableId;
	/**
	 * Starts as an empty list, so rows built with the five-argument constructor never hold a null
	 * list.
	 */
	public ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
	public FindFriendsOptionsAdapter.DataViewType viewType;

	public FindFriendsOptionsData(FindFriendsOptionsAdapter.FindFriendsType _type, String _title, int _counts, int _drawableId, FindFriendsOptionsAdapter.DataViewType _view){
		type  = _type;
		title = _title;
		counts = _counts;
		drawableId = _drawableId;
		viewType = _view;
	}

	public FindFriendsOptionsData(FindFriendsOptionsAdapter.FindFriendsType _type, String _title, int _counts, int _drawableId, FindFriendsOptionsAdapter.DataViewType _view,
			ArrayList<Suggestion> _suggestions){
		type  = _type;
		title = _title;
		counts = _counts;
		drawableId = _drawableId;
		viewType = _view;
		// Replaces the default empty list with the caller's list as passed, which may be null.
		suggestions = _suggestions;
	}
}
