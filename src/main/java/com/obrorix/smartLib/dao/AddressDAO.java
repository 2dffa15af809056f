/*
 * Stores Address objects as rows of the SQLite "address" table, using a DbAdapter created when the
 * DAO is built. create and update copy every Address field into ContentValues, and update and
 * delete pick their row by id. Reads go through findByCrit, which turns Criteria into a
 * parameterised where clause and maps each cursor row back to an Address. find, filteredFind and
 * findAll each build a single criterion and pass it to findByCrit, and deleteAll calls delete on
 * each result of findAll. Each method opens and closes its own database handle, so calls need no
 * particular order.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gestion des Addresses
 */
public class AddressDAO extends DAO<Address> {
	

		/**
		 * Sets the two fields that the DAO base class leaves to subclasses. Every query names
		 * table, so it must be set before any other call.
		 */
		public AddressDAO(Context context) {
			super();
			sqlHelper = new DbAdapter(context);
			table="address";
		}
		
		public long create(Address obj) {
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("idParent", Long.valueOf(obj.getIdParent()));
			cv.put("addrType", obj.getAddrType());
			cv.put("line1", obj.getLine1());
			cv.put("line2", obj.getLine2());
			cv.put("zip", obj.getZip());
			cv.put("state", obj.getState());
			cv.put("town", obj.getTown());
			cv.put("country", obj.getCountry());
			cv.put("clat", obj.getClat());
			cv.put("clong", obj.getClong());
			// SQLiteDatabase.insert returns the row id of the new row, or -1 if the insert fails,
			// and that value is passed straight back to the caller.
			long toReturn=db.insert(table, "", cv);
			db.close();
			return toReturn;
		}

		public boolean delete(Address obj) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			db.delete(table, "id=?", new String[]{String.valueOf(obj.getId())});
			db.close();
			return true;
		}

		public boolean update(Address obj) {
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("idParent", Long.valueOf(obj.getIdParent()));
			cv.put("addrType", obj.getAddrType());
			cv.put("line1", obj.getLine1());
			cv.put("line2", obj.getLine2());
			cv.put("zip", obj.getZip());
			cv.put("state", obj.getState());
			cv.put("town", obj.getTown());
			cv.put("country", obj.getCountry());
			cv.put("clat", obj.getClat());
			cv.put("clong", obj.getClong());
			// The id is both written into the values and used in the where clause, so the matched
			// row keeps its id. When no row has that id, nothing changes and the method still
			// returns true.
			db.update(table, cv, "id=?", new String[]{String.valueOf(obj.getId())});
			db.close();
			return true;
		}

		public Address find(final int id) {
			// Returns the first match, or null when no row has this id. Any further rows with the
			// same id are ignored.
			List<Address> c = filteredFind("id", id);
			return c.size()==0?null:c.get(0);
		}

		public List<Address> filteredFind(String key, Object value) {
			// value.toString() is called directly, so value must not be null.
			return findByCrit(new Criteria(key,value.toString()));
		}
		
		public List<Address> findAll() {
			// The key is the SQL string literal '1' and the bound value is "1", so the clause
			// compares '1' with '1'. When the criterion's operator is equality, this matches every
			// row.
			return filteredFind("'1'", "1");
		}

		public int count(Criteria... crit) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			String[] values = new String[crit.length];
			StringBuilder keys = new StringBuilder();
			int cpt = 0;
			// Each criterion becomes key=? whatever its operator, and its value is bound as text.
			// For example, ("town","Lyon") and ("zip","69000") give town=? and zip=? bound to
			// {"Lyon","69000"}.
			for (Criteria c : crit) {
				if (cpt > 0)
					keys.append(" and ");
				keys.append(c.getKey() + "=?");
				values[cpt] = c.getValue().toString();
				cpt++;
			}
			Cursor cursor = db.query(table,
					new String[] { "id",
							"idparent",
							"addrType",
							"line1",
							"line2",
							"zip",
							"state",
							"town",
							"country",
							"clat",
							"clong"}, keys.toString(),
					values, null, null, null, null);
			// The result is the row count of the fetched cursor; the selected columns do not
			// affect it.
			Integer toReturn=cursor.getCount();
			if (cursor != null && !cursor.isClosed()) 
				cursor.close();
			db.close();
			return toReturn;
		}

		/**
		 * Placeholders and values are built in the same order, so each ? binds its own value. A
		 * LIKE criterion with value "par" binds "%par%", and a value ObrorixUtil.isEmpty accepts
		 * binds an empty string.
		 */
		public List<Address> findByCrit(Criteria... crit) {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			String[] values = new String[crit.length];
			StringBuilder keys = new StringBuilder();
			int cpt = 0;
			for (Criteria c : crit) {
				if (cpt > 0)
					keys.append(" and ");
				
				keys.append(c.getKey() + c.getOp() + "?");
				String v = ObrorixUtil.isEmpty(c.getValue())?"":c.getValue().toString();
				String value = c.getOp().equals(Criteria.OP_LIKE)?"%"+v+"%":v;
				values[cpt] = value;
				cpt++;
			}
			List<Address> toReturn=new ArrayList<Address>();
			Cursor cursor = db.query(table,
					new String[] { "id",
							"idParent",
							"addrType",
							"line1",
							"line2",
							"zip",
							"state",
							"town",
							"country",
							"clat",
							"clong"}, keys.toString(),
					values, null, null, null, null);
			// Getter indices 0 to 10 follow the order of the projection array above. Adding or
			// reordering a column there means updating these indices too.
			if (cursor.moveToFirst()) {
				do {
					Address a = new Address();
					a.setId(cursor.getInt(0));
					a.setIdParent(cursor.getInt(1));
					a.setAddrType(cursor.getString(2));
					a.setLine1(cursor.getString(3));
					a.setLine2(cursor.getString(4));
					a.setZip(cursor.getString(5));
					a.setState(cursor.getString(6));
					a.setTown(cursor.getString(7));
					a.setCountry(cursor.getString(8));
					a.setClat(cursor.getFloat(9));
					a.setClong(cursor.getFloat(10));
					toReturn.add(a);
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
				// Each address is removed by its own delete call, and each call opens and closes
				// the database. An exception from any step is logged and makes the method return
				// false, while rows already deleted stay deleted.
				List<Address> addresses=findAll();
				for (Address a : addresses) {
					delete(a);
				}
				return true;
			} catch (Exception e) {
				Log.e("SMART_LIB","Error on deleteAll AddressDAO", e);
			}
			return false;
		}

		@Override
		public Address findByCommonId(String commonid) {
			return null;
		}

		@Override
		public void synchronise(Date lastupdate, Integer userId, Context context) {
			
		}
	}
