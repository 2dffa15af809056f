/*
 * Persists Campaign objects in the SQLite "deals" table. The static fields list fixes which
 * columns are selected, their positions in the cursor and which criterion keys findByCrit accepts.
 * Dates are written and read as text through ObrorixUtil.formatDate with one shared pattern.
 * create inserts a new row, update and delete match rows by uid, find looks them up by id, and the
 * query methods build parameterised where clauses from Criteria. Each method opens and closes its
 * own database handle.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DealsDAO extends DAO<Campaign> {
	/**
	 * Every date write and every date read in this class use this pattern. Changing it changes how
	 * rows that were already stored are read back. The layout goes down to minutes and keeps no
	 * seconds.
	 */
	public static String pattern="yyyy-MM-dd HH:mm";
	/**
	 * Position i in this list is cursor column i in findByCrit, so uid is column 0 and ofTheDay is
	 * column 14. findByCrit also uses the list to decide which criterion keys it accepts.
	 */
	private static List<String>	fields;
	static {
		fields = new ArrayList<String>() ;
		fields.add("uid");
		fields.add("id");
		fields.add("idExternal");
		fields.add("descr");
		fields.add("image");
		fields.add("shortTextContent");
		fields.add("dateCreate");
		fields.add("dateValidFrom");
		fields.add("dateValidUntil");
		fields.add("idGroup");
		fields.add("nbMaxSent");
		fields.add("nbSent");
		fields.add("couponValue");
		fields.add("couponUnit");
		fields.add("ofTheDay");
	}
		public DealsDAO(Context context) {
			super();
			sqlHelper = new DbAdapter(context);
			table="deals";
		}
		
		public long create(Campaign obj) {
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("idExternal", obj.getIdExternal());
			cv.put("descr", obj.getDescr());
			cv.put("image", obj.getImage());
			cv.put("shortTextContent", obj.getShortTextContent());
			// A missing date is stored as the current time, so all three date columns always get a
			// value. update does the same.
			if( obj.getDateCreate()!=null) 
				cv.put("dateCreate", ObrorixUtil.formatDate(obj.getDateCreate(),pattern));
			else
				cv.put("dateCreate", ObrorixUtil.formatDate(new Date(),pattern));
			if( obj.getDateValidFrom()!=null) 
				cv.put("dateValidFrom", ObrorixUtil.formatDate(obj.getDateValidFrom(),pattern));
			else
				cv.put("dateValidFrom", ObrorixUtil.formatDate(new Date(),pattern));
			if(obj.getDateValidUntil() !=null)
				cv.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(),pattern));
			else
				cv.put("dateValidUntil", ObrorixUtil.formatDate(new Date(),pattern));
			// getGroup() must not be null here, and only the group's id is stored.
			cv.put("idGroup", obj.getGroup().getId());
			cv.put("nbMaxSent", obj.getNbMaxSent());
			cv.put("nbSent", obj.getNbSent());
			cv.put("couponValue", obj.getCouponValue());
			cv.put("couponUnit", obj.getCouponUnit());
			cv.put("ofTheDay", obj.getOfTheDay());
			long toReturn=db.insert(table, "", cv);
			db.close();
			return toReturn;
		}

		public boolean delete(Campaign obj) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			// The row is matched by uid, not by id, so obj must carry the uid that findByCrit
			// sets. getUid() must not be null.
			db.delete(table, "uid=?", new String[]{obj.getUid().toString()});
			db.close();
			return true;
		}

		public boolean update(Campaign obj) {
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("idExternal", obj.getIdExternal());
			cv.put("descr", obj.getDescr());
			cv.put("image", obj.getImage());
			cv.put("shortTextContent", obj.getShortTextContent());
			if( obj.getDateCreate()!=null) 
				cv.put("dateCreate", ObrorixUtil.formatDate(obj.getDateCreate(),pattern));
			else
				cv.put("dateCreate", ObrorixUtil.formatDate(new Date(),pattern));
			if( obj.getDateValidFrom()!=null) 
				cv.put("dateValidFrom", ObrorixUtil.formatDate(obj.getDateValidFrom(),pattern));
			else
				cv.put("dateValidFrom", ObrorixUtil.formatDate(new Date(),pattern));
			if(obj.getDateValidUntil () != null)
				cv.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(),pattern));
			else
				cv.put("dateValidUntil", ObrorixUtil.formatDate(new Date(),pattern));			
			cv.put("idGroup", obj.getGroup().getId());
			cv.put("nbMaxSent", obj.getNbMaxSent());
			cv.put("nbSent", obj.getNbSent());
			cv.put("couponValue", obj.getCouponValue());
			cv.put("couponUnit", obj.getCouponUnit());
			cv.put("ofTheDay", obj.getOfTheDay());
			// The row is matched by uid, so this update can also change the id column.
			db.update(table, cv, "uid=?", new String[]{obj.getUid().toString()});
			db.close();
			return true;
		}

		public Campaign find(int id) {
			// This matches the id column, not uid. When several rows share an id, only the first
			// one returned is kept.
			List<Campaign> c = filteredFind("id", id);
			return c.size()==0?null:c.get(0);
		}

		public List<Campaign> filteredFind(String key, Object val) {
			return findByCrit(new Criteria(key,val.toString()));
		}
		
		public List<Campaign> findAll() {
			return filteredFind("'1'", "1");
		}

		public int count(Criteria... crit) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			List<String> values = new ArrayList<String>();
			StringBuilder keys = new StringBuilder();
			int cpt = 0;
			// Unlike findByCrit, count accepts any key. For example, idGroup equal to 3 and descr
			// LIKE "pizza" give two placeholders, bound to "3" and "%pizza%".
			for (Criteria c : crit) {
				if (cpt > 0)
					keys.append(" and ");
				// An IN value is pasted into the SQL text as is, and IS NULL takes no value, so
				// neither gets a placeholder nor adds to values. This keeps the number of ? equal
				// to the number of bound values.
				if (Criteria.OP_IN.equals(c.getOp()))
					keys.append(c.getKey() + c.getOp()+c.getValue());
				else if (Criteria.OP_IS_NULL.equals(c.getOp()))
					keys.append(c.getKey() + c.getOp());
				else
					keys.append(c.getKey() + c.getOp() + "?");
				String v = ObrorixUtil.isEmpty(c.getValue())?"":c.getValue().toString();
				String value = c.getOp().equals(Criteria.OP_LIKE)?"%"+v+"%":v;
				if (!Criteria.OP_IN.equals(c.getOp()) && !Criteria.OP_IS_NULL.equals(c.getOp())) 
					values.add(value);
				cpt++;
			}
			// Selects all columns in fields and returns the number of matching rows.
			Cursor cursor = db.query(table, fields.toArray(new String[0]),
					keys.toString(), values.toArray(new String[0]), null, null, null, null);
			Integer toReturn=cursor.getCount();
			if (cursor != null && !cursor.isClosed()) 
				cursor.close();
			db.close();
			return toReturn;
		}

		public List<Campaign> findByCrit(Criteria... crit) {
			// The criteria given here are joined with AND.
			return findByCrit("AND",crit);
		}
		/**
		 * joinCrit is inserted verbatim between the kept criteria, so it has to be an SQL
		 * connective such as "AND" or "OR".
		 */
		public List<Campaign> findByCrit(String joinCrit,Criteria... crit) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			List<String> values = new ArrayList<String>();
			StringBuilder keys = new StringBuilder();
			int cpt = 0;
			for (Criteria c : crit) {
				// Only known columns (or the always-true '1' key) are used in the where clause
				if (fields.contains(c.getKey()) || "'1'".equals(c.getKey()) ) {
					// cpt counts only kept criteria, so the first kept one gets no leading
					// connective even when earlier ones were skipped. If no criterion is kept, the
					// selection is empty, Android's query adds no WHERE clause, and every row
					// comes back.
					if (cpt > 0)
						keys.append(" "+joinCrit+" ");
					if (Criteria.OP_IN.equals(c.getOp()))
						keys.append(c.getKey()+c.getOp()+c.getValue());
					else if (Criteria.OP_IS_NULL.equals(c.getOp()))
						keys.append(c.getKey() + c.getOp());
					else
					keys.append(c.getKey() + c.getOp() + "?");
					// A value is also worked out for IN and IS NULL criteria, but the check below
					// drops it, so the number of bound values matches the number of ?
					// placeholders.
					String v = ObrorixUtil.isEmpty(c.getValue())?"":c.getValue().toString();
					String value = c.getOp().equals(Criteria.OP_LIKE)?"%"+v+"%":v;
					if (!Criteria.OP_IN.equals(c.getOp())  && !Criteria.OP_IS_NULL.equals(c.getOp())) 
						values.add(value);
					cpt++;
				}

				
				
			}
			List<Campaign> toReturn=new ArrayList<Campaign>();
			Cursor cursor = db.query(table, fields.toArray(new String[0]), keys.toString(), values.toArray(new String[0]), null, null, null, null);
			
			if (cursor.moveToFirst()) {
				do {
					Campaign l = new Campaign();
					
					// The indices match the order of fields: uid is 0, the three dates are 6 to 8,
					// and ofTheDay is 14.
					l.setUid(cursor.getInt(0));
					l.setId(cursor.getInt(1));
					l.setIdExternal(cursor.getString(2));
					l.setDescr(cursor.getString(3));
					l.setImage(cursor.getString(4));
					l.setShortTextContent(cursor.getString(5));
					// Date text is turned back into a Date with the same pattern used when writing
					// it.
					l.setDateCreate(ObrorixUtil.formatDate(cursor.getString(6),pattern));
					l.setDateValidFrom(ObrorixUtil.formatDate(cursor.getString(7),pattern));
					l.setDateValidUntil(ObrorixUtil.formatDate(cursor.getString(8),pattern));
					l.setIdGroup(cursor.getInt(9));
					l.setNbMaxSent(cursor.getInt(10));
					l.setNbSent(cursor.getInt(11));
					l.setCouponValue(cursor.getString(12));
					l.setCouponUnit(cursor.getString(13));
					l.setOfTheDay(cursor.getInt(14));
					toReturn.add(l);
				} while (cursor.moveToNext());
				
			}
			
			if (cursor != null && !cursor.isClosed()) 
				cursor.close();
			db.close();
			return toReturn;
		}

		@Override
		public boolean deleteAll() {
			try {
				// Each campaign is deleted by its uid in a separate call. An exception is logged
				// and makes the method return false, while rows already deleted stay deleted.
				List<Campaign> campaigns=findAll();
				for (Campaign c : campaigns) {
					delete(c);
				}
				return true;
			} catch (Exception e) {
				Log.e("SMART_LIB","Error on deleteAll CampaignDAO", e);
			}
			return false;
		}

		@Override
		public Campaign findByCommonId(String commonid) {
			return null;
		}

		@Override
		public void synchronise(Date lastupdate, Integer userId, Context context) {
			
		}
	}
