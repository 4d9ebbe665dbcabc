/*
 * Provides a DBOpenHelper that is created on first use and held in a static field shared by every
 * provider instance, and gives out the writable database through it. clearDBOpenHelper drops the
 * cached helper, so the next getDBOpenHelper builds a new one from the current provider's context.
 * instance always holds the most recently constructed provider.
 */
package com.pelvonix.android.jottmessenger.application;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.db.DBOpenHelper;

import org.droidparts.AbstractDependencyProvider;

public class DependencyProvider extends AbstractDependencyProvider
{
	private static DBOpenHelper dbOpenHelper;
	private static DependencyProvider instance;

	public DependencyProvider(Context ctx)
	{
		super(ctx);
		instance = this;
	}

	public static DependencyProvider getInstance()
	{
    	return instance;
	}

	@Override
	public DBOpenHelper getDBOpenHelper()
	{
		if (dbOpenHelper == null)
		{
			dbOpenHelper = new DBOpenHelper(getContext());
		}
		return dbOpenHelper;
	}

	public SQLiteDatabase getDB()
	{
		return getDBOpenHelper().getWritableDatabase();
	}

	public static void clearDBOpenHelper()
	{
		dbOpenHelper = null;
	}

}
