/*
 * Maps Group beans to rows of the "groups" SQLite table and back through a DbAdapter. The static
 * fields list is the column set that findByCrit and count select. It is also findByCrit's
 * whitelist of filter keys, and findByCrit reads cursor columns by position in it. find,
 * filteredFind and findAll go through findByCrit, and deleteAll goes through findAll and delete.
 * IN filters are expanded by inPlaceholders into one bound argument per item. Every method opens
 * and closes its own database handle.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupsDAO extends DAO<Group> {
	/**
	 * Order matters: findByCrit reads columns by index, uid at 0 through openingHours at 24, so a
	 * new column must go at the position its getter reads.
	 */
	private static List<String> fields = new ArrayList<String>();
	static {
		fields.add("uid");
		fields.add("id");
		fields.add("idExternal");
		fields.add("codeGroup");
		fields.add("companyBrief");
		fields.add("companyName");
		fields.add("type");
		fields.add("descrGroup");
		fields.add("salesDescr");
		fields.add("shortSalesDescr");
		fields.add("sharingMember");
		fields.add("walletLevel");
		fields.add("dateValidUntil");
		fields.add("tel");
		fields.add("tel2");
		fields.add("webSite");
		fields.add("email");
		fields.add("favorite");
		fields.add("image");
        fields.add("tags");
        fields.add("imgUrl");
        fields.add("defaultImage");
        fields.add("managementType");
        fields.add("ofTheDay");
        fields.add("openingHours");
	}
	
	public GroupsDAO(Context context) {
		sqlHelper = new DbAdapter(context);
		table = "groups";
	}
	
	/**
	 * Inserts every bean property as a column, uid excluded, so the table assigns it.
	 * sharingMember becomes the text of the Boolean, or null. Returns the insert's row id, or -1
	 * on failure.
	 */
	@Override
	public long create(Group obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", obj.getId());
		cv.put("idExternal", obj.getIdExternal());
		cv.put("codeGroup", obj.getCodeGroup());
		cv.put("companyBrief", obj.getCompanyBrief());
		cv.put("companyName", obj.getCompanyName());
		cv.put("type", obj.getType());
		cv.put("descrGroup", obj.getDescrGroup());
		cv.put("salesDescr", obj.getSalesDescr());
		cv.put("shortSalesDescr", obj.getShortSalesDescr());
		cv.put("sharingMember", obj.getSharingMember() == null ? null : obj.getSharingMember().toString());
		cv.put("walletLevel", obj.getWalletLevel());
		// A NullPointerException from formatting leaves dateValidUntil out of the insert instead
		// of aborting it.
		try	{
			cv.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(), "dd-MM-yyyy HH:mm"));
		}
		catch(NullPointerException e){}
		cv.put("tel", obj.getTel());
		cv.put("tel2", obj.getTel2());
		cv.put("webSite", obj.getWebSite());
		cv.put("email", obj.getEmail());
		cv.put("favorite", obj.getFavorite());
		cv.put("image", obj.getImage());
        cv.put("tags", obj.getTags());
        cv.put("imgUrl", obj.getImgUrl());
        cv.put("defaultImage", obj.getDefaultImage());
        cv.put("managementType", obj.getManagementType());
        cv.put("ofTheDay", obj.getOfTheDay());
        cv.put("openingHours", obj.getOpeningHours());

		long toReturn = db.insert(table, "", cv);
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Deletes by uid only, so uid must be non-null. Returns true when exactly one row was removed.
	 */
	@Override
	public boolean delete(Group obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int nbDelete = db.delete(table, "uid=?", new String[] { obj.getUid().toString() });
		db.close();
		
		return (nbDelete == 1);
	}
	
	/**
	 * Writes every column onto the row with this uid. Returns true only when exactly one row
	 * changed. Any exception is logged and turns the result to false, and the handle is closed in
	 * finally either way.
	 */
	@Override
	public boolean update(Group obj) {
		boolean result = true;
		SQLiteDatabase db=null;
		try{
			db = sqlHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("idExternal", obj.getIdExternal());
			cv.put("codeGroup", obj.getCodeGroup());
			cv.put("companyBrief", obj.getCompanyBrief());
			cv.put("companyName", obj.getCompanyName());
			cv.put("type", obj.getType());
			cv.put("descrGroup", obj.getDescrGroup());
			cv.put("salesDescr", obj.getSalesDescr());
			cv.put("shortSalesDescr", obj.getShortSalesDescr());
			// stored as "true"/"false" text, as in create, so that findByCrit reads it back
			cv.put("sharingMember", obj.getSharingMember() == null ? null : obj.getSharingMember().toString());
			cv.put("walletLevel", obj.getWalletLevel());
			// Here a NullPointerException leaves dateValidUntil out of the values, so the row
			// keeps the date it already stored.
			try	{
				cv.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(), "dd-MM-yyyy HH:mm"));
			}
			catch(NullPointerException e){}
			cv.put("tel", obj.getTel());
			cv.put("tel2", obj.getTel2());
			cv.put("webSite", obj.getWebSite());
			cv.put("email", obj.getEmail());
			cv.put("favorite", obj.getFavorite());
			cv.put("image", obj.getImage());
			cv.put("tags", obj.getTags());
            cv.put("imgUrl", obj.getImgUrl());
            cv.put("defaultImage", obj.getDefaultImage());
            cv.put("managementType", obj.getManagementType());
            cv.put("ofTheDay", obj.getOfTheDay());
            cv.put("openingHours", obj.getOpeningHours());
			
			int nbAffected = db.update(table, cv, "uid=?", new String[] { obj.getUid().toString() });
			
			result = nbAffected == 1;
		}
		catch (Exception e){
			Log.e("SMART_LIB", "Exception : " + e.getMessage(), e);
			result = false;
		}
		finally{
			db.close();
		}
		
		return result;
	}

	@Override
	public void synchronise(Date lastupdate, Integer userId, Context context) {
	}
	
	/**
	 * Matches on the id column; the first row found is returned, or null when the list is empty.
	 */
	@Override
	public Group find(int id) {
		List<Group> g = filteredFind("id", id);
		return (g.size() == 0 ? null : g.get(0));
	}
	
	/**
	 * value must be non-null because it is converted with toString.
	 */
	@Override
	public List<Group> filteredFind(String key, Object value) {
		return findByCrit(new Criteria(key, value.toString()));
	}

	@Override
	public List<Group> findAll() {
		return filteredFind("'1'", "1");
	}

	/**
	 * Unlike findByCrit, no key is checked against fields and each criterion's operator is
	 * ignored: every criterion becomes key=?. For example, two criteria give "a=? and b=?" bound
	 * to values[0] and values[1]. Each value must be non-null.
	 */
	@Override
	public int count(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String[] values = new String[crit.length];
		StringBuilder keys = new StringBuilder("");
		
		int cpt = 0;
		for(Criteria c : crit)
		{
			if(cpt > 0){
				keys.append(" and ");
			}
			
			keys.append((c.getKey() + "=?"));
			values[cpt] = c.getValue().toString();
			cpt++;
		}
		
		Cursor cursor = db.query(table, fields.toArray(new String[fields.size()]), keys.toString(), values, null, null, null, null);
		
		Integer toReturn = cursor.getCount();
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Reads the single aggregate row of MAX(id) over the whole table. The selection '1' = ? with
	 * "1" bound keeps every row.
	 */
	public Integer getLastId(){
		Integer lastId = null;
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query(table, new String[]{"MAX(id)"}, "'1' = ?", new String[]{"1"}, null, null, null, null);
		
		if (cursor.moveToFirst()) {
            lastId = cursor.getInt(0);
        }
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return lastId;
	}
	
	/**
	 * Appends every id followed by a comma, so ids 3 and 7 give "3,7,", and an empty table gives
	 * "".
	 */
	public String getIdList(){
		StringBuilder idList = new StringBuilder();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query(table, new String[]{"id"}, "'1' = ?", new String[]{"1"}, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do
			{
				idList.append(cursor.getInt(0)).append(",");
			}while (cursor.moveToNext());
            
        }
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return idList.toString();
	}

	/**
	 * Joins accepted criteria with "and", turns IN criteria into one placeholder per list item,
	 * binds all values in placeholder order, and maps each row to a Group by column index.
	 */
	@Override
	public List<Group> findByCrit(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		
		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder("");
		
		int cpt = 0;
		
		for(Criteria c : crit){
			// Keys outside fields, other than the literal '1', are dropped. If all are dropped the
			// selection is empty and every row is returned.
			if(fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
				if(cpt > 0){
					keys.append(" and ");
				}

				// IN criteria carry a value list, each item bound as its own argument
				if(Criteria.OP_IN.equals(c.getOp())){
                    keys.append((c.getKey() + c.getOp() + inPlaceholders(c.getValue(), values)));
                }
				else{
                    keys.append((c.getKey() + c.getOp() + "?"));
                }
				
				// A value that ObrorixUtil.isEmpty judges empty binds as "".
				String v = ObrorixUtil.isEmpty(c.getValue()) ? "" : c.getValue().toString();
				// LIKE values get % on both sides, so "pa" binds as "%pa%".
				String value = (c.getOp().equals(Criteria.OP_LIKE) ? "%" + v + "%" : v);

				// IN items were already appended one by one by inPlaceholders while the key was
				// built. Adding the value here too would shift every later argument by one
				// position.
				if(!Criteria.OP_IN.equals(c.getOp())){
                    values.add(value);
                }

				cpt++;
			}
		}
		
		List<Group> toReturn = new ArrayList<Group>();
		
		Cursor cursor = db.query(table, fields.toArray(new String[fields.size()]), keys.toString(), values.toArray(new String[]{}), null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				Group g = new Group();
				g.setUid(cursor.getInt(0));
				g.setId(cursor.getInt(1));
				g.setIdExternal(cursor.getString(2));
				g.setCodeGroup(cursor.getString(3));
				g.setCompanyBrief(cursor.getString(4));
				g.setCompanyName(cursor.getString(5));
				
				g.setType(cursor.getString(6));
				g.setDescrGroup(cursor.getString(7));
				g.setSalesDescr(cursor.getString(8));
				g.setShortSalesDescr(cursor.getString(9));
				
				// Boolean.valueOf gives true only for the text "true" in any letter case; null or
				// any other text gives false.
				g.setSharingMember(Boolean.valueOf(cursor.getString(10)));
				g.setWalletLevel(cursor.getInt(11));
				// Any exception while parsing the stored date yields the current time instead of
				// an error.
				try
				{
					g.setDateValidUntil(ObrorixUtil.formatDate(cursor.getString(12), "dd-MM-yyyy HH:mm"));
				}
				catch(Exception e){
					g.setDateValidUntil(new Date());
				}
				g.setTel(cursor.getString(13));
				g.setTel2(cursor.getString(14));
				g.setWebSite(cursor.getString(15));
				g.setEmail(cursor.getString(16));

				g.setFavorite(cursor.getInt(17));
				g.setImage(cursor.getString(18));
				g.setTags(cursor.getString(19));

				g.setImgUrl(cursor.getString(20));
                g.setDefaultImage(cursor.getString(21));
                g.setManagementType(cursor.getString(22));
                g.setOfTheDay(cursor.getInt(23));
                g.setOpeningHours(cursor.getString(24));
				
				toReturn.add(g);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Turns a list such as "('a', 'b''c', 5)" into "(?,?,?)" and appends a, b'c and 5 to values.
	 * Outer parentheses are stripped first, then items are split on every comma, quoted or not.
	 * Surrounding single quotes are removed and doubled quotes are collapsed. Empty items are
	 * skipped, so a null or blank list gives "()" and adds nothing.
	 */
	private static String inPlaceholders(Object value, List<String> values) {
		String list = (value == null ? "" : value.toString().trim());
		if(list.startsWith("(") && list.endsWith(")")){
			list = list.substring(1, list.length() - 1);
		}
		StringBuilder sb = new StringBuilder("(");
		for(String item : list.split(",")){
			item = item.trim();
			if(item.length() >= 2 && item.startsWith("'") && item.endsWith("'")){
				item = item.substring(1, item.length() - 1).replace("''", "'");
			}
			if(item.length() == 0){
				continue;
			}
			if(sb.length() > 1){
				sb.append(",");
			}
			sb.append("?");
			values.add(item);
		}
		return sb.append(")").toString();
	}
	
	/**
	 * Loads every group and deletes each one by uid. Returns true even when a single delete
	 * removes nothing, and false only when an exception escapes; rows deleted before it stay
	 * deleted.
	 */
	@Override
	public boolean deleteAll() {
		try
		{
			List<Group> groups = findAll();
			
			for(Group g : groups){
				delete(g);
			}
			
			return true;
		}
		catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll GroupDAO", e);
			return false;
		}
	}

	/**
	 * Always returns null; there is no lookup by common id for this table.
	 */
	@Override
	public Group findByCommonId(String commonid) { 
		return null;
	}
}
