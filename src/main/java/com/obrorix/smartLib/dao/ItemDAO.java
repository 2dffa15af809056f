/*
 * Maps Item objects to rows of the item table and back through Android's SQLite API. create and
 * update flatten an Item into ContentValues, storing dates as dd-MM-yyyy HH:mm text. Every read
 * goes through findByCrit, which turns Criteria into a parameterised selection and rebuilds Items
 * column by column; find, filteredFind, findAll and deleteAll are built on it. Each method opens
 * its own database handle from the helper and closes it before returning.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemDAO extends DAO<Item>{

	public ItemDAO(Context context){
		this.sqlHelper = new DbAdapter(context);
		this.table = "item";
	}

	/**
	 * Column list shared by reads and the criteria check. Its order fixes the indexes findByCrit
	 * reads (uid at 0, discount at 17), so reordering or inserting an entry means shifting every
	 * index there.
	 */
	private static List<String> fields = new ArrayList<String>();
	static{
		fields.add("uid");
		fields.add("id");
		fields.add("idExternal");
		fields.add("descr");
		fields.add("detail");
		fields.add("image");
		fields.add("image2");
		fields.add("startDate");
		fields.add("endDate");
		fields.add("idGroup");
		fields.add("category");
		fields.add("idCatalog");
		fields.add("criteria");
		fields.add("point");
		fields.add("stock");
		fields.add("price");
		fields.add("discountedPrice");
		fields.add("discount");
	}


	/**
	 * Returns the row id from SQLiteDatabase.insert, or -1 if the insert fails; uid is not written
	 * here.
	 */
	@Override
	public long create(Item i) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("id", i.getId());
		cv.put("idExternal", i.getIdExternal());
		cv.put("descr", i.getDescr());
		cv.put("detail", i.getDetail());
		cv.put("image", i.getImage());
		cv.put("image2", i.getImage2());
		// findByCrit parses with the same pattern, so both must change together; the pattern has
		// no seconds field, so seconds do not survive a round trip.
		cv.put("startDate", ObrorixUtil.formatDate(i.getStartDate(), "dd-MM-yyyy HH:mm"));
		cv.put("endDate", ObrorixUtil.formatDate(i.getEndDate(), "dd-MM-yyyy HH:mm"));
		// The Item must carry a group: a null group throws before anything is written.
		cv.put("idGroup", i.getGroup().getId());
		cv.put("category", i.getCategory());
		cv.put("idCatalog", i.getIdCatalog());
		cv.put("criteria", i.getCriteria());
		cv.put("point", i.getPoint());
		cv.put("stock", i.getStock());
		cv.put("price", i.getPrice());
		cv.put("discountedPrice", i.getDiscountedPrice());
		cv.put("discount", i.getDiscount());

		long toReturn = db.insert(table, "", cv);

		db.close();
		return toReturn;
	}

	/**
	 * True only when exactly one row had this uid; an unknown uid gives false.
	 */
	@Override
	public boolean delete(Item obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int nbDelete = db.delete(table, "uid=?", new String[]{obj.getUid().toString()});
		db.close();
		return nbDelete == 1;
	}

	/**
	 * Any exception is logged and yields false, but rows deleted before it stay deleted.
	 */
	@Override
	public boolean deleteAll() {
		try{
			List<Item> items = findAll();
			for(Item i : items){
				this.delete(i);
			}
			return true;
		}catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll ItemDAO", e);
			return false;
		}
	}
	/**
	 * Returns true whenever no exception is thrown, whatever the number of rows matched.
	 */
	@Override
	public boolean update(Item i) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("id", i.getId());
		cv.put("idExternal", i.getIdExternal());
		cv.put("descr", i.getDescr());
		cv.put("detail", i.getDetail());
		cv.put("image", i.getImage());
		cv.put("image2", i.getImage2());
		cv.put("startDate", ObrorixUtil.formatDate(i.getStartDate(), "dd-MM-yyyy HH:mm"));
		cv.put("endDate", ObrorixUtil.formatDate(i.getEndDate(), "dd-MM-yyyy HH:mm"));
		cv.put("idGroup", i.getGroup().getId());
		cv.put("category", i.getCategory());
		cv.put("idCatalog", i.getIdCatalog());
		cv.put("criteria", i.getCriteria());
		cv.put("point", i.getPoint());
		cv.put("stock", i.getStock());
		cv.put("price", i.getPrice());
		cv.put("discountedPrice", i.getDiscountedPrice());
		cv.put("discount", i.getDiscount());

		db.update(table, cv, "uid=?", new String[]{i.getUid().toString()});

		db.close();
		return true;
	}

	/**
	 * Matches on the id column, not uid, and returns the first hit or null.
	 */
	@Override
	public Item find(int id) {
		List<Item> items = filteredFind("id", id);
		return ObrorixUtil.isEmpty(items) ? null : items.get(0);
	}

	@Override
	public List<Item> filteredFind(String key, Object value) {
		return findByCrit(new Criteria(key, value.toString()));
	}

	/**
	 * The pseudo-key '1' is whitelisted, so the selection compares the literal '1' with the bound
	 * "1"; that test is the same for every row, so it selects the whole table when it holds.
	 */
	@Override
	public List<Item> findAll() {
		return filteredFind("'1'","1");
	}

	@Override
	public Item findByCommonId(String commonId) {
		return null;
	}

	/**
	 * Runs the same selection as findByCrit and returns the cursor's row count.
	 */
	@Override
	public int count(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder();
		int cpt = 0;
		for (Criteria c : crit) {
			// Only listed keys or '1' reach the SQL, because the key is concatenated into the
			// selection text and only the value is bound; other criteria are dropped silently.
			if (fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
				if (cpt > 0) {
					keys.append(" and ");
				}
				keys.append(c.getKey() + c.getOp() + "?");
				String value;
				if (c.getOp().equals(Criteria.OP_LIKE)) {
					// LIKE becomes a substring match: "abc" is bound as "%abc%".
					value = '%' + c.getValue().toString() + '%';
				} else {
					value = c.getValue().toString();
				}

				values.add(value);
				cpt++;
			}
		}

		// If no criterion survived, the selection is empty and the query has no filter, so the
		// whole table is counted.
		Cursor cursor = db.query(table, fields.toArray(new String[0]),
				keys.toString(), values.toArray(new String[0]), null, null,
				null, null);

		Integer toReturn = cursor.getCount();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		db.close();

		return toReturn;
	}

	@Override
	public void synchronise(Date lastupdate, Integer userId, Context context) {
	}

	@Override
	public List<Item> findByCrit(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder();
		int cpt = 0;
		for (Criteria c : crit) {
			if (fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
				if (cpt > 0) {
					keys.append(" and ");
				}
				keys.append(c.getKey() + c.getOp() + "?");
				String value;
				if (c.getOp().equals(Criteria.OP_LIKE)) {
					value = '%' + c.getValue().toString() + '%';
				} else {
					value = c.getValue().toString();
				}

				values.add(value);
				cpt++;
			}
		}

		List<Item> toReturn = new ArrayList<Item>();
		Cursor cursor = db.query(table, fields.toArray(new String[0]),
				keys.toString(), values.toArray(new String[0]), null, null,
				null, null);

		if (cursor.moveToFirst()) {
			do {
				Item i = new Item();
				// Indexes follow the order of fields.
				i.setUid(cursor.getInt(0));
				i.setId(cursor.getInt(1));
				i.setIdExternal(cursor.getString(2));
				i.setDescr(cursor.getString(3));
				i.setDetail(cursor.getString(4));
				i.setImage(cursor.getString(5));
				i.setImage2(cursor.getString(6));
				// A null stored date becomes the current time, so returned Items never have a null
				// start or end date.
				if(cursor.getString(7) != null)
					i.setStartDate(ObrorixUtil.formatDate(cursor.getString(7), "dd-MM-yyyy HH:mm"));
				else
					i.setStartDate(new Date());

				if(cursor.getString(8) != null)
					i.setEndDate(ObrorixUtil.formatDate(cursor.getString(8), "dd-MM-yyyy HH:mm"));
				else
					i.setEndDate(new Date());
				i.setIdGroup(cursor.getInt(9));
				i.setCategory(cursor.getInt(10));
				i.setIdCatalog(cursor.getInt(11));
				i.setCriteria(cursor.getInt(12));
				i.setPoint(cursor.getInt(13));
				i.setStock(cursor.getDouble(14));
				i.setPrice(cursor.getDouble(15));
				i.setDiscountedPrice(cursor.getDouble(16));
				i.setDiscount(cursor.getDouble(17));

				toReturn.add(i);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();
		db.close();

		return toReturn;
	}

}
