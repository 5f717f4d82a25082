/*
 * Reads and writes the tables defined by DBHelper, mapping each row to or from an entity class.
 * Each method calls getWritableDatabase, runs its statements and closes the database before
 * returning, so no handle is kept between calls and no work runs inside a transaction. Inserts
 * bind values as parameters in the same order as their column lists, and the select methods read
 * columns by their position in the projection. No table has a unique key, so repeated inserts add
 * duplicate rows; deleteTable and the month-flag deletes are the means to clear them.
 */
package com.solvonex.jiajumap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.StoreCountEntity;
import com.solvonex.jiajumap.entity.StoreInfoEntity;
import com.solvonex.jiajumap.entity.StoreInfoSonEntity;

import java.util.ArrayList;
import java.util.List;

public class DBOperation {
	
	private DBHelper helper;
	
	/**
	 * Leaves helper null, so a usable instance comes only from the Context constructor.
	 */
	private DBOperation(){
		
	}
	
	public DBOperation(Context context){
		helper = new DBHelper(context, null);
	}

	/**
	 * 将活动列表全部插入到数据库
	 */
	public void insertActive(List<ActiveEntity> mActives){
		//如果列表不为空则插入数据库
		if(mActives != null && mActives.size() >0){
			// One handle serves the whole loop. Each execSQL commits on its own, so an exception
			// partway through leaves the earlier rows inserted.
			SQLiteDatabase db = helper.getWritableDatabase();
			
			int len = mActives.size();
			
			for(int i = 0; i < len; i++){
				ActiveEntity entity = mActives.get(i);
	            // apply_time, examine_time, examine_person, contact and contact_person are not in
	            // this list, so they read back as null from selectActive.
	            String sql = "insert into mall_active(active_id, shop_id, active_type, "
	            		+ "active_name, active_desp, active_md5, active_ext, is_free, "
	            		+ "refuse_reason, active_status, start_time_string, "
	            		+ "end_time_string, pic_url, discount, full_account, minus_account, "
	            		+ "active_type_string, active_status_string) "
	            		+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	    		// The values array must follow the column list above one for one. discount goes in
	    		// as text, and the column's REAL affinity stores numeric text as a number, so "8"
	    		// is stored as 8.0 and reads back as "8.0".
	    		db.execSQL(sql, new String[]{entity.getActiveId(), entity.getStoreId(),
	    				entity.getActiveType(), entity.getActiveName(),
	    				entity.getActiveDesc(), entity.getActiveMD5(),
	    				entity.getActiveExt(), entity.getIsFree(),
	    				entity.getRefuseReason(), entity.getActiveStatus(),
	    				entity.getStartTimeString(), entity.getEndTimeString(),
	    				entity.getPicUrl(), entity.getDiscount(),
	    				entity.getFullAccount(), entity.getMinusAccount(), 
	    				entity.getActiveTypeString(), entity.getActiveStatusString()});
			}

            db.close();
		}
		
	}
	/**
	 * 清空传入表名对应的表中的全部数据
	 * @param tableName 
	 */
	public void deleteTable(String tableName){
		SQLiteDatabase database = helper.getWritableDatabase();
		// tableName becomes part of the SQL text as given, so it must be one of DBHelper's table
		// names, e.g. "mall_active". A delete with no WHERE clause removes every row but keeps the
		// table.
		String sql = "delete from " + tableName;
		database.execSQL(sql);
		database.close();
	}
	
	public ArrayList<ActiveEntity> selectActive(){
		SQLiteDatabase database = helper.getWritableDatabase();
				
		// The getString indexes below follow this projection order, so adding or moving a column
		// here means renumbering them.
		Cursor cursor = database.query("mall_active", 
				new String[] {
				"active_id","shop_id", "active_type", "active_name",
				"active_desp","start_time_string",  "end_time_string",
				"apply_time", "examine_time", "examine_person", "active_md5",
				"active_ext", "is_free","refuse_reason", "active_status",
				"discount", "full_account", "minus_account", "contact",
				"contact_person", "active_status_string", "pic_url"
				}, 
				null, null, null, null, null);
		ArrayList<ActiveEntity> actives = new ArrayList<ActiveEntity>();
		// An empty table yields an empty list, never null.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ActiveEntity entity = new ActiveEntity();
				entity.setActiveId(cursor.getString(0));
				entity.setStoreId(cursor.getString(1));
				entity.setActiveType(cursor.getString(2));
				entity.setActiveName(cursor.getString(3));
				entity.setActiveDesc(cursor.getString(4));
				entity.setStartTimeString(cursor.getString(5));
				entity.setEndTimeString(cursor.getString(6));
				entity.setApplyTime(cursor.getString(7));
				entity.setExamineTime(cursor.getString(8));
				entity.setExaminePerson(cursor.getString(9));
				entity.setActiveMD5(cursor.getString(10));
				entity.setActiveExt(cursor.getString(11));
				entity.setIsFree(cursor.getString(12));
				entity.setRefuseReason(cursor.getString(13));
				entity.setActiveStatus(cursor.getString(14));
				entity.setDiscount(cursor.getString(15));
				entity.setFullAccount(cursor.getString(16));
				entity.setMinusAccount(cursor.getString(17));
				entity.setContact(cursor.getString(18));
				entity.setContactPerson(cursor.getString(19));
				entity.setActiveStatusString(cursor.getString(20));
				entity.setPicUrl(cursor.getString(21));
				actives.add(entity);
			}
		}
		
		cursor.close();
		database.close();
		return actives;
	}

	public void updateActive(){
		
	}
	
	/**
	 * 插入店铺信息到数据库
	 * @param entity 
	 */
	public void insertStoreInfo(StoreInfoEntity entity){
		if (entity != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			
	          String sql = "insert into store_info(shop_name, today_view_count, "
	          		+ "shop_fav_count, shop_comment_count, shop_view_count_by_month) "
	          		+ "values(?,?,?,?,?)";

	  		// getData() must return non-null, since it is dereferenced for every value.
	  		// active_count is not written and stays null.
	  		db.execSQL(sql, new String[]{entity.getData().getShop_name(), entity.getData().getToday_view_count(),
	  				entity.getData().getShop_fav_count(), entity.getData().getShop_comment_count(),
	  				entity.getData().getShop_view_count_by_month()});
	    	db.close();
		}
		
		
	}
	/**
	 * 查询店铺信息
	 * @return StoreInfoEntity
	 */
	public StoreInfoEntity selectStoreInfo(){
		SQLiteDatabase database = helper.getWritableDatabase();
				
		Cursor cursor = database.query("store_info", 
				new String[] {
				"today_view_count", "shop_fav_count",
				"shop_comment_count", "shop_view_count_by_month",
				"shop_name"
				}, 
				null, null, null, null, null);
		StoreInfoEntity entity = new StoreInfoEntity();
		// A single sonEntity is refilled for each row, so with several rows the last one read
		// wins. With no rows setData is never called, and the entity keeps its defaults.
		StoreInfoSonEntity sonEntity = new StoreInfoSonEntity();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				
				sonEntity.setToday_view_count(cursor.getString(0));
				sonEntity.setShop_fav_count(cursor.getString(1));
				sonEntity.setShop_comment_count(cursor.getString(2));
				sonEntity.setShop_view_count_by_month(cursor.getString(3));
				sonEntity.setShop_name(cursor.getString(4));
				entity.setData(sonEntity);
			}
		}
		cursor.close();
		database.close();
		return entity;
	}
	
	/**
	 * 插入草稿箱信息
	 * @param entity 
	 */
	public void insertLocalDraft(ActiveEntity entity){
		// A null entity is only logged, and no row is inserted.
		if (entity == null) {
			Log.e("ActiveEditActivity", "entity == null");
		}else {
			SQLiteDatabase db = helper.getWritableDatabase();
			
	          // draft_id is left out so that SQLite assigns the next id. Only pic_path is written
	          // here; pic_url is not.
	          String sql = "insert into local_draft" +  
	          		"(shop_id, active_type, active_name, active_desp, is_free, " +
	          		"start_time, end_time, discount, full_account, minus_account, " +
	          		"active_type_string, pic_path, contact, contact_person) " +
	          		"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	    		db.execSQL(sql, new String[]{entity.getStoreId(),
	    				entity.getActiveType(), entity.getActiveName(),
	    				entity.getActiveDesc(), entity.getIsFree(),
	    				entity.getStartTime(), entity.getEndTime(),
	    				entity.getDiscount(), entity.getFullAccount(),
	    				entity.getMinusAccount(), entity.getActiveTypeString(),
	    				entity.getPicPath(), entity.getContact(), 
	    				entity.getContactPerson()});
	    		
            db.close();
            Log.e("DBOperation", "插入数据库执行完毕！"); 
		}
		
		
	}
	/**
	 * 查询草稿箱信息
	 * @return List<ActiveEntity>
	 */
	public List<ActiveEntity> selectLocalDraft(){
		SQLiteDatabase database = helper.getWritableDatabase();
				
		Cursor cursor = database.query("local_draft", 
				new String[] {
				"shop_id", "active_type",
				"active_name", "active_desp",
				"is_free","start_time","end_time",
				"discount", "full_account", "minus_account",
				"active_type_string","pic_path", "contact", "contact_person", "draft_id"
				}, 
				null, null, null, null, null);
		List<ActiveEntity> mActives = new ArrayList<ActiveEntity>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ActiveEntity entity = new ActiveEntity();
				entity.setStoreId(cursor.getString(0));
				entity.setActiveType(cursor.getString(1));
				entity.setActiveName(cursor.getString(2));
				entity.setActiveDesc(cursor.getString(3));
				entity.setIsFree(cursor.getString(4));
				entity.setStartTime(cursor.getString(5));
				entity.setEndTime(cursor.getString(6));
				// A draft stores one start time and one end time, and each is copied into both the
				// plain field and the string field of the entity.
				entity.setStartTimeString(cursor.getString(5));
				entity.setEndTimeString(cursor.getString(6));
				entity.setDiscount(cursor.getString(7));
				entity.setFullAccount(cursor.getString(8));
				entity.setMinusAccount(cursor.getString(9));
				entity.setActiveTypeString(cursor.getString(10));
				entity.setPicPath(cursor.getString(11));
				entity.setContact(cursor.getString(12));
				entity.setContactPerson(cursor.getString(13));
				// draft_id is read as an int, the form deleteDraftById takes.
				entity.setDraftId(cursor.getInt(14));
				mActives.add(entity);
			}
		}
		cursor.close();
		database.close();
		return mActives;
	}
	
	
	public void deleteDraftById(int id){
		SQLiteDatabase database = helper.getWritableDatabase();
		// The id is quoted as text, e.g. '5'. draft_id's integer affinity converts it to 5 before
		// comparing, so the matching row is deleted; an id with no row deletes nothing.
		String sql = "delete from local_draft where draft_id='" + id + "'";
		database.execSQL(sql);
		database.close();
	}
	
	/**
	 * 插入月统计信息
	 * @param entity 
	 */
	public void insertStoreMonthInfo(StoreCountEntity entity){
		if (entity != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			
	          String sql = "insert into store_month(month_flag, " +  
	          		"shop_name, month_visit_count, month_collect_count, month_comment_count) " +
	          		"values(?,?,?,?,?)";

	    		// month_flag is stored with each row so that selStoreMonthInfo and deleteStoreInfo
	    		// can find this month's figures.
	    		db.execSQL(sql, new String[]{entity.getMonthFlag(), entity.getStoreName(),
	    				entity.getVisits(), entity.getCollects(),
	    				entity.getComments()});
	    		
           db.close();
		}
		
	}
	
	
	/**
	 * 查询月统计信息
	 * @return StoreCountEntity
	 */
	public StoreCountEntity selStoreMonthInfo(String monthFlag){
		SQLiteDatabase database = helper.getWritableDatabase();
				
		Cursor cursor = database.query("store_month", 
				new String[] {
				"shop_name", "month_visit_count",
				"month_collect_count", "month_comment_count",
				}, 
				"month_flag=?", new String[] {monthFlag}, null, null, null);
		StoreCountEntity entity = new StoreCountEntity();
		if (cursor != null) {
			// If several rows share the flag, the last one read fills the entity. With none, a new
			// StoreCountEntity is returned with no setter called.
			while (cursor.moveToNext()) {
				entity.setStoreName(cursor.getString(0));
				entity.setVisits(cursor.getString(1));
				entity.setCollects(cursor.getString(2));
				entity.setComments(cursor.getString(3));
			}
		}
		cursor.close();
		database.close();
		return entity;
	}
	
	
	public void insertStoreMonthListInfo(List<StoreCountEntity.ItemData> itemDatas, String monthFlag){
		// A null list does nothing. An empty list opens and closes the database without inserting.
		if (itemDatas != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			for (int i = 0; i < itemDatas.size(); i++) {
				StoreCountEntity.ItemData itemData = itemDatas.get(i);
			
	          String sql = "insert into store_month_list(month_flag, " +  
	          		"date, store_visit, store_user) " +
	          		"values(?,?,?,?)";

	    		// Every item is tagged with the same monthFlag, which is how selStoreMonthListInfo
	    		// and deleteStoreList later select that month's rows.
	    		db.execSQL(sql, new String[]{monthFlag, itemData.getDate(),
	    				itemData.getVisits(), itemData.getUserCount()});
			}
			db.close();
		}
	}
	
	public List<StoreCountEntity.ItemData> selStoreMonthListInfo(String monthFlag){
		
		SQLiteDatabase database = helper.getWritableDatabase();
				
		Cursor cursor = database.query("store_month_list", 
				new String[] {
				"date", "store_visit",
				"store_user"
				}, 
				"month_flag=?", new String[] {monthFlag}, null, null, null);
		List<StoreCountEntity.ItemData> itemDatas = new ArrayList<StoreCountEntity.ItemData>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A new StoreCountEntity is created for each row to obtain an ItemData to fill.
				StoreCountEntity.ItemData itemData = new StoreCountEntity().getItemData();
				itemData.setDate(cursor.getString(0));
				itemData.setVisits(cursor.getString(1));
				itemData.setUserCount(cursor.getString(2));
				itemDatas.add(itemData);
			}
		}
		cursor.close();
		database.close();
		return itemDatas;
	}
	/**
	 * 删除指定月份标记的月统计列表数据
	 * @param monthFlag 
	 */
	public void deleteStoreList(String monthFlag){
		SQLiteDatabase database = helper.getWritableDatabase();
		// The month flag is bound as a parameter and matched as a value. Only that month's daily
		// rows are removed, and store_month is left untouched.
		String sql = "delete from store_month_list where month_flag=?";
		database.execSQL(sql, new Object[]{monthFlag});
		database.close();
	}
	
	public void deleteStoreInfo(String monthFlag){
		SQLiteDatabase database = helper.getWritableDatabase();
		// Counterpart of deleteStoreList for the summary table. Running both clears everything
		// stored for one month.
		String sql = "delete from store_month where month_flag=?";
		database.execSQL(sql, new Object[]{monthFlag});
		database.close();
	}
	

}
