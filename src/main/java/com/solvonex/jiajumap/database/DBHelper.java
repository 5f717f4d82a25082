/*
 * Creates and opens the local SQLite database "jiaju.db" at schema version 1, building five tables
 * the first time the file is created. Every statement uses CREATE TABLE IF NOT EXISTS and
 * onUpgrade has no body, so raising the version number alone changes no existing table.
 */
package com.solvonex.jiajumap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		// A null factory makes SQLiteOpenHelper use the default cursor factory. Version 1 is
		// compared with the stored version to decide whether onUpgrade runs.
		super(context, "jiaju.db", factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// The table has no primary or unique key, so each insert adds a row even for a repeated
		// active_id. SQLite does not enforce the varchar lengths, and the float type gives
		// discount REAL affinity.
		String active_sql = "CREATE TABLE IF NOT EXISTS mall_active "
				+ "(active_id varchar(11) , shop_id varchar(11) , "
				+ " active_type varchar(11) , active_type_string varchar(11) ,"
				+ "active_name varchar(100) , "
				+ " active_desp varchar(400) , start_time_string varchar(10) , "
				+ " end_time_string varchar(10) , apply_time varchar(10) , "
				+ " examine_time varchar(10) , examine_person varchar(64) , "
				+ " active_md5 char(32) , active_ext char(3) , "
				+ " is_free varchar(11) , refuse_reason varchar(400) , "
				+ "active_status varchar(11) , active_status_string varchar,"
				+ "discount float , "
				+ " full_account varchar(10), pic_url varchar,minus_account varchar(10), "
				+ " contact varchar(64),"
				+ " contact_person varchar(64)"
	+ "); ";
		
		db.execSQL(active_sql);
		
		String store_sql = "CREATE TABLE IF NOT EXISTS store_info "
				+ "(shop_name varchar, "
				+ "today_view_count varchar, "
				+ "shop_fav_count varchar, "
				+ " shop_comment_count varchar, "
				+ "shop_view_count_by_month varchar,"
				+ "active_count varchar"
				+ "); ";
		
		db.execSQL(store_sql);
		
		// SQLite assigns draft_id on insert, and DBOperation uses it as the key to delete a single
		// draft.
		String local_draft_sql = "CREATE TABLE IF NOT EXISTS local_draft "
				+ "(draft_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "shop_id varchar, "
				+ " active_type varchar, "
				+ "active_name varchar,"
				+ "active_desp varchar, "
				+ "pic_path varchar, pic_url varchar, is_free varchar,"
				+ " start_time varchar, end_time varchar, "
				+ "discount  varchar, full_account varchar, minus_account varchar, "
				+ "active_type_string varchar, contact varchar, "
				+ "contact_person varchar"
	+ "); ";
		
		db.execSQL(local_draft_sql);
		
		String store_month_sql = "CREATE TABLE IF NOT EXISTS store_month "
				+ "(month_flag varchar, "
				+ "shop_name varchar, "
				+ "month_visit_count varchar, "
				+ "month_collect_count varchar, "
				+ " month_comment_count varchar"
				+ "); ";
		
		db.execSQL(store_month_sql);
		
		// Rows relate to store_month only by sharing a month_flag value; nothing in the schema
		// links the two tables.
		String store_month_list_sql = "CREATE TABLE IF NOT EXISTS store_month_list "
				+ "(month_flag varchar, "
				+ "date varchar, "
				+ "store_visit varchar, "
				+ " store_user varchar"
				+ "); ";
		
		db.execSQL(store_month_list_sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
