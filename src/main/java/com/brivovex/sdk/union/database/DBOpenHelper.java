/*
 * Creates the SQLite database at schema version 1 with a single user table, which PersonService
 * reads and writes.
 */
package com.brivovex.sdk.union.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	//访问数据库

	private static final String DATABASENAME = "yw_game_user_info.db"; //该软件数据库名称

	public DBOpenHelper(Context context) {
		// onUpgrade runs only when an existing file has a lower version than the number passed
		// here.
		super(context, DATABASENAME, null, 1);	
	}


	/**
	 * All nine columns are nullable text and there is no key, so duplicate names can be stored.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//数据库表结构设计
		db.execSQL("CREATE TABLE user( id varchar(100) NULL , name varchar(100) NULL, pass varchar(100) NULL, status VARCHAR(100) NULL, " +
				"time VARCHAR(100) NULL, normalPass VARCHAR(100) NULL, reserved1 VARCHAR(100) NULL, " +
				"reserved2 VARCHAR(100) NULL, reserved3 VARCHAR(100) NULL)");

	}

	/**
	 * Adds an integer amount column whatever the old and new versions are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//数据库升级
		db.execSQL("ALTER TABLE user ADD amount integer");
	}
}
