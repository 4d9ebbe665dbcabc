/*
 * Declares conversions in both directions between objects of type T and ContentValues, for one
 * object or a whole list.
 */
package com.pelvonix.android.jottmessenger.db.providers;

import android.content.ContentValues;

import java.util.List;

public interface DAOContentProviderTranslator<T> {

    public ContentValues[] toContentValues(List<T> objects);

    public ContentValues toContentValue(T object);

    public List<T> fromContentValues(ContentValues[] contentValues);

    public T fromContentValue(ContentValues contentValue);
}
