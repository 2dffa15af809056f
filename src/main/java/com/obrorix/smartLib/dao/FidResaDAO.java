/*
 * Maps FidResa beans to rows of the "fidresa" SQLite table and back, through the DbAdapter built
 * in the constructor. The static fields list serves as the column set every query selects and as
 * the whitelist of keys a Criteria may filter on, and findByCrit reads each column by its position
 * in that list. find, filteredFind and findAll all funnel into findByCrit, and deleteAll builds on
 * findAll and delete. Each method opens its own database handle and closes it before returning, so
 * no connection is held between calls. Dates are kept as text in the dd-MM-yyyy HH:mm pattern and
 * flags as "0" or "1".
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FidResaDAO extends DAO<FidResa> {

	/**
	 * Order matters: findByCrit reads cursor columns by index in this list, uid at 0 up to idItem
	 * at 20, so inserting or moving a name shifts every later getter.
	 */
	private static List<String> fields = new ArrayList<String>();
	static {
		fields.add("uid");
		fields.add("id");
		fields.add("type");
		fields.add("message");
		fields.add("date");
		fields.add("startDate");
		fields.add("endDate");
		fields.add("fValue");
		fields.add("idMember");
		fields.add("idGroup");
		fields.add("user");
		fields.add("status1");
		fields.add("status2");
		fields.add("status3");
		fields.add("dateUpdateStatus1");
		fields.add("dateUpdateStatus2");
		fields.add("dateUpdateStatus3");
		fields.add("code");
		fields.add("quantite");
		fields.add("validite");
		fields.add("idItem");
	}
	
	public FidResaDAO(Context context) {
		sqlHelper = new DbAdapter(context);
		table = "fidresa";
	}
	
	/**
	 * Builds one ContentValues from the bean and inserts it. uid is never put, so the table
	 * assigns it. Null dates and a null member, group or item leave those columns out of the
	 * insert. Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	@Override
	public long create(FidResa obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", obj.getId());
		cv.put("type", obj.getType());
		cv.put("message", obj.getMessage());
		
		if(obj.getDate() != null){
			cv.put("date", ObrorixUtil.formatDate(obj.getDate(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getStartDate() != null){
			cv.put("startDate", ObrorixUtil.formatDate(obj.getStartDate(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getEndDate() != null){
			cv.put("endDate", ObrorixUtil.formatDate(obj.getEndDate(), "dd-MM-yyyy HH:mm"));
		}		
		
		cv.put("fValue", obj.getFvalue());
		
		if(obj.getMember() != null){
			cv.put("idMember", obj.getMember().getId());
		}
		
		if(obj.getGroup() != null){
			cv.put("idGroup", obj.getGroup().getId());
		}
		
		cv.put("user", obj.getUser());
		
		// A null or false flag is stored as "0" and only true as "1"; findByCrit turns the column
		// back into true only when it reads 1.
		cv.put("status1", (obj.getStatus1() == null || !obj.getStatus1() ? "0" : "1" ));
		cv.put("status2", (obj.getStatus2() == null || !obj.getStatus2() ? "0" : "1" ));
		cv.put("status3", (obj.getStatus3() == null || !obj.getStatus3() ? "0" : "1" ));
		
		if(obj.getDateUpdateStatus1() != null){
			cv.put("dateUpdateStatus1", ObrorixUtil.formatDate(obj.getDateUpdateStatus1(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getDateUpdateStatus2() != null){
			cv.put("dateUpdateStatus2", ObrorixUtil.formatDate(obj.getDateUpdateStatus2(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getDateUpdateStatus3() != null){
			cv.put("dateUpdateStatus3", ObrorixUtil.formatDate(obj.getDateUpdateStatus3(), "dd-MM-yyyy HH:mm"));
		}		
		
		cv.put("code", obj.getCode());
		cv.put("quantite", obj.getQuantite());
		cv.put("validite", obj.getValidite());
		
		if(obj.getItem() != null){
			cv.put("idItem", obj.getItem().getId());
		}		
		
		long toReturn = db.insert(table, "", cv);
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Deletes by uid alone, so obj must carry a non-null uid, because toString is called on it.
	 * Returns true only when exactly one row was removed.
	 */
	@Override
	public boolean delete(FidResa obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int nbDelete = db.delete(table, "uid=?", new String[] { obj.getUid().toString() });
		db.close();
		
		return (nbDelete == 1);
	}
	
	/**
	 * Writes the same columns as create onto the row whose uid matches. An update leaves any
	 * column missing from ContentValues as it was, so a null date, member, group or item keeps
	 * what the row held before. Returns true once db.update completes, whatever row count it
	 * reports.
	 */
	@Override
	public boolean update(FidResa obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", obj.getId());
		cv.put("type", obj.getType());
		cv.put("message", obj.getMessage());
		
		if(obj.getDate() != null){
			cv.put("date", ObrorixUtil.formatDate(obj.getDate(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getStartDate() != null){
			cv.put("startDate", ObrorixUtil.formatDate(obj.getStartDate(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getEndDate() != null){
			cv.put("endDate", ObrorixUtil.formatDate(obj.getEndDate(), "dd-MM-yyyy HH:mm"));
		}		
		
		cv.put("fValue", obj.getFvalue());
		
		if(obj.getMember() != null){
			cv.put("idMember", obj.getMember().getId());
		}
		
		if(obj.getGroup() != null){
			cv.put("idGroup", obj.getGroup().getId());
		}
		
		cv.put("user", obj.getUser());
		
		cv.put("status1", (obj.getStatus1() == null || !obj.getStatus1() ? "0" : "1" ));
		cv.put("status2", (obj.getStatus2() == null || !obj.getStatus2() ? "0" : "1" ));
		cv.put("status3", (obj.getStatus3() == null || !obj.getStatus3() ? "0" : "1" ));
		
		if(obj.getDateUpdateStatus1() != null){
			cv.put("dateUpdateStatus1", ObrorixUtil.formatDate(obj.getDateUpdateStatus1(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getDateUpdateStatus2() != null){
			cv.put("dateUpdateStatus2", ObrorixUtil.formatDate(obj.getDateUpdateStatus2(), "dd-MM-yyyy HH:mm"));
		}
		
		if(obj.getDateUpdateStatus3() != null){
			cv.put("dateUpdateStatus3", ObrorixUtil.formatDate(obj.getDateUpdateStatus3(), "dd-MM-yyyy HH:mm"));
		}		
		
		cv.put("code", obj.getCode());
		cv.put("quantite", obj.getQuantite());
		cv.put("validite", obj.getValidite());
		
		if(obj.getItem() != null){
			cv.put("idItem", obj.getItem().getId());
		}		
		
		db.update(table, cv, "uid=?", new String[] { obj.getUid().toString() });
		db.close();
		
		return true;
	}
	
	/**
	 * Does nothing for this table.
	 */
	@Override
	public void synchronise(Date lastupdate, Integer userId, Context context) {
	}
	
	/**
	 * Looks up by the id column, not uid. If several rows share the id, returns the first one the
	 * cursor yields, and null when none matches.
	 */
	@Override
	public FidResa find(int id) {
		List<FidResa> f = filteredFind("id", id);
		return (ObrorixUtil.isEmpty(f) ? null : f.get(0));
	}
	
	/**
	 * value must be non-null, since it is turned into text with toString. The criterion uses
	 * whatever operator the two-argument Criteria constructor sets.
	 */
	@Override
	public List<FidResa> filteredFind(String key, Object value) {
		return findByCrit(new Criteria(key, value.toString()));
	}
	
	/**
	 * Passes the quoted literal '1' as key with value "1", so the condition compares two constants
	 * rather than a column. findByCrit accepts that exact key alongside real column names.
	 */
	@Override
	public List<FidResa> findAll() {
		return filteredFind("'1'", "1");
	}
	
	/**
	 * Builds the same filter as findByCrit and returns the number of rows in the query's cursor
	 * without mapping them to beans.
	 */
	@Override
	public int count(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder("");
		
		int cpt = 0;
		for(Criteria c : crit){
			// A key that is neither a listed column nor '1' is skipped without notice, which
			// widens the match.
			if(fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
			if(cpt > 0){
					keys.append(" and ");
				}
				
				keys.append((c.getKey() + c.getOp() + "?"));
				// For LIKE the value is wrapped in %, so "ab" binds as "%ab%" and matches anywhere
				// in the column.
				String value = (c.getOp().equals(Criteria.OP_LIKE) ? "%" + c.getValue().toString() + "%" : c.getValue().toString());
				values.add(value);
				cpt++;
			}
		}
		
		Cursor cursor = db.query(table, fields.toArray(new String[]{}), keys.toString(), values.toArray(new String[]{}), null, null, null, null);
		
		Integer toReturn = cursor.getCount();
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Joins the accepted criteria with "and", binds their values in the same order as their
	 * placeholders, and maps each row to a FidResa by column index.
	 */
	@Override
	public List<FidResa> findByCrit(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		
		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder("");
		
		int cpt = 0;
		
		for(Criteria c : crit){
			// Example: criteria on "type" and on an unknown "foo" give a one-condition selection
			// with one bound value. If every key is skipped, the selection is empty and the query
			// returns all rows.
			if(fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
				if(cpt > 0){
					keys.append(" and ");
				}
				
				keys.append((c.getKey() + c.getOp() + "?"));
				
				String value = (c.getOp().equals(Criteria.OP_LIKE) ? "%" + c.getValue().toString() + "%" : c.getValue().toString());
				values.add(value);
				cpt++;
			}
		}
		
		List<FidResa> toReturn = new ArrayList<FidResa>();
		
		Cursor cursor = db.query(table, fields.toArray(new String[]{}), keys.toString(), values.toArray(new String[]{}), null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				FidResa f = new FidResa();
				f.setUid(cursor.getInt(0));
				f.setId(cursor.getInt(1));
				f.setType(cursor.getString(2));
				f.setMessage(cursor.getString(3));
				
				// A date that was not stored reads back as null.
				if(cursor.getString(4) != null){
					f.setDate(ObrorixUtil.formatDate(cursor.getString(4), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setDate(null);
				}
				
				if(cursor.getString(5) != null){
					f.setStartDate(ObrorixUtil.formatDate(cursor.getString(5), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setStartDate(null);
				}
				
				if(cursor.getString(6) != null){
					f.setEndDate(ObrorixUtil.formatDate(cursor.getString(6), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setEndDate(null);
				}
				
				// Member, group and item come back only as ids through setIdMember, setIdGroup and
				// setIdItem, not as the objects create read them from.
				f.setFvalue(cursor.getDouble(7));
				f.setIdMember(cursor.getInt(8));				
				f.setIdGroup(cursor.getInt(9));
				f.setUser(cursor.getString(10));
				// Only a stored 1 gives true. "0" or anything else gives false.
				f.setStatus1(cursor.getInt(11) == 1);
				f.setStatus2(cursor.getInt(12) == 1);
				f.setStatus3(cursor.getInt(13) == 1);
				
				if(cursor.getString(14) != null){
					f.setDateUpdateStatus1(ObrorixUtil.formatDate(cursor.getString(14), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setDateUpdateStatus1(null);
				}
				
				if(cursor.getString(15) != null){
					f.setDateUpdateStatus2(ObrorixUtil.formatDate(cursor.getString(15), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setDateUpdateStatus2(null);
				}
				
				if(cursor.getString(16) != null){
					f.setDateUpdateStatus3(ObrorixUtil.formatDate(cursor.getString(16), "dd-MM-yyyy HH:mm"));
				}
				else{
					f.setDateUpdateStatus3(null);
				}
				
				f.setCode(cursor.getString(17));
				f.setQuantite(cursor.getInt(18));
				f.setValidite(cursor.getInt(19));
				f.setIdItem(cursor.getInt(20));
				
				toReturn.add(f);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.close();
		
		return toReturn;
	}
	
	/**
	 * Loads every row and deletes each one by uid, opening the database once per row. Returns true
	 * even when a single delete removes nothing. Returns false only when an exception escapes, and
	 * rows deleted before that point stay deleted.
	 */
	@Override
	public boolean deleteAll() {
		try
		{
			List<FidResa> resas = findAll();
			
			for(FidResa f : resas){
				delete(f);
			}
			
			return true;
		}
		catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll FidResaDAO", e);
			return false;
		}
	}
	
	/**
	 * Always returns null; there is no lookup by common id for this table.
	 */
	@Override
	public FidResa findByCommonId(String commonid) { 
		return null;
	}	
}
