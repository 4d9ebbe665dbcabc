/*
 * Declares how to build objects of type T from database Cursor rows, how to refresh an existing
 * object from one, and how to collect a list.
 */
package com.pelvonix.android.jottmessenger.db.providers;

import android.database.Cursor;

import java.util.List;

public interface DAOCursorTranslator<T> {

    public T makeInstance(Cursor cursor);

    public T updateInstance(T target, Cursor cursor);

    public List<T> makeInstanceList(Cursor cursor);
}
