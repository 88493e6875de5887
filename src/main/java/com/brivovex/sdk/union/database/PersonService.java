/*
 * Adds, removes and lists rows of the user table through DBOpenHelper. add and delete use bound
 * arguments. query returns each row as a map from column name to string, plus a formatted copy of
 * time under time_2.
 */
package com.brivovex.sdk.union.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivovex.sdk.union.util.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonService {
	
	//数据访问、查询操作service


	private DBOpenHelper dbHelper;

	public PersonService(Context context) {
			dbHelper = new DBOpenHelper(context);
	}
	
	public void add(String name, String pass, int status, long time, String normalPass)
	{
		//添加数据到数据库
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// id is always '0' and status and time are stored as text. String.valueOf turns a null
		// name or normalPass into "null", while a null or empty pass becomes "".
		db.execSQL("insert into user(id, name, pass, status , time , normalPass)" +
				" values('0',?,?,?,?,?)",
				new Object[]{String.valueOf(name), TextUtils.isEmpty(pass) ? "" : pass,
						String.valueOf(status), String.valueOf(time), String.valueOf(normalPass)});
	}
	
	public void delete(String name) {
		// 删除指定信息
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every row with that name, since names are not unique.
		db.execSQL("delete from user where name = ?", new Object[]{String.valueOf(name)});
	}
	
	public List<Map<String, Object>> query(String tableName, String key, String value) {
		// 查询指定信息


		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor;
		// With an empty key, the whole table is listed newest first by rowid. Otherwise only rows
		// whose key column equals value are listed. tableName and key go into the SQL text as
		// given, so they must be existing names.
		if(TextUtils.isEmpty(key)) {
			cursor = db.rawQuery("select * from " + tableName +" ORDER by rowid desc", null);
		} else {
			cursor = db.rawQuery("select * from " + tableName + " WHERE " + key + " = ?", new String[]{String.valueOf(value)});
		}
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Columns are looked up by name, so the table needs all six of them; the amount column
			// added by onUpgrade is not copied.
			String id = cursor.getString(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String pass = cursor.getString(cursor.getColumnIndex("pass"));
			String normalPass = cursor.getString(cursor.getColumnIndex("normalPass"));
			String status = cursor.getString(cursor.getColumnIndex("status"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			map.put("id", id);
			map.put("name", name);
			map.put("pass", pass);
			map.put("status", status);
			map.put("time", time);
			map.put("normalPass", normalPass);
			// time must hold a number, because Long.valueOf throws on null or non-numeric text.
			map.put("time_2", Time.formatTime(Long.valueOf(time)));

			list.add(map);
		}
		cursor.close();
		return list;
	}
}
