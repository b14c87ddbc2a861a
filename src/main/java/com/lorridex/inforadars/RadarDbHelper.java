/*
 * Opens the version 1 "DbMiCrono" SQLite database and, when the database is first created, makes
 * the tRadares table with its ten columns.
 */
package com.lorridex.inforadars;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadarDbHelper extends SQLiteOpenHelper
{

	RadarDbHelper(Context context)
	{
		super(context, "DbMiCrono", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase dbs)
	{
		String sqlQuery = "CREATE TABLE tRadares (cod TEXT, lat TEXT, lon TEXT, typ TEXT, spd TXT, dit TEXT, dir TEXT, obs TEXT, pai TEXT, cat TEXT)";
		dbs.execSQL(sqlQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

}
