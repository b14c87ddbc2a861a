/*
 * Shares one SQLite database among callers by reference count. initialize must run before
 * getInstance, and only its first call stores the open helper. Each acquire must be paired with a
 * release, and the database closes when releases bring the count back to zero.
 */
package com.lorridex.inforadars;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

class DatabaseManager
{

	private static DatabaseManager			instance;
	private static SQLiteOpenHelper			openHelper;
	private final AtomicInteger				refCount	= new AtomicInteger();
	private SQLiteDatabase					database;

	static synchronized DatabaseManager getInstance()
	{
		if (instance == null) throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initialize(..) method first.");

		return instance;
	}

	static synchronized void initialize(SQLiteOpenHelper openHelper)
	{
		if (instance == null)
		{
			instance = new DatabaseManager();
			DatabaseManager.openHelper = openHelper;
		}
	}

	synchronized void release()
	{
		if (refCount.decrementAndGet() == 0) this.database.close();
	}

	synchronized SQLiteDatabase acquire()
	{
		// Only the acquire that raises the count from 0 to 1 opens the database; later callers get
		// the same handle.
		if (refCount.incrementAndGet() == 1) this.database = openHelper.getWritableDatabase();

		return this.database;
	}

}
