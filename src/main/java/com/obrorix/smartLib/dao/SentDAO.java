/*
 * Stores Sent objects in the sent table and reads them back on the same scheme as ItemDAO: create
 * and update flatten an object into ContentValues, every read goes through findByCrit, and
 * deleteAll deletes one row at a time. Booleans are stored as "1" or "0" and dates as dd-MM-yyyy
 * HH:mm text, each method formatting or parsing with its own SimpleDateFormat. References and
 * dates are written only when present, which limits what update can change. Each call opens and
 * closes its own database handle.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SentDAO extends DAO<Sent>{

	/**
	 * Order fixes the indexes findByCrit reads (uid at 0 through used at 19); the list also
	 * decides which criteria keys reach the SQL.
	 */
	private static List<String> fields = new ArrayList<String>();
	static{
		fields.add("uid");
		fields.add("id");
		fields.add("idCampaign");
		fields.add("media");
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
		fields.add("used");
	}

	public SentDAO(Context context){
		this.sqlHelper = new DbAdapter(context);
		this.table = "sent";
	}

	/**
	 * Returns the new row id from insert, or -1 on failure; uid is not written.
	 */
	@Override
	public long create(Sent obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");

		ContentValues cv = new ContentValues();
		// Campaign, member, group and each date are put only when non-null; an absent one is left
		// out of the insert, so that column gets whatever the table defines for it.
		if(obj.getCampaign() != null)
			cv.put("idCampaign", obj.getCampaign().getId());
		cv.put("id", obj.getId());
		cv.put("media", obj.getMedia());
		cv.put("type",obj.getType());
		cv.put("message", obj.getMessage());
		if(obj.getDate() != null)
			cv.put("date", f.format(obj.getDate()));
		if(obj.getStartDate() != null)
			cv.put("startDate", f.format(obj.getStartDate()));
		if(obj.getEndDate() != null)
			cv.put("endDate", f.format(obj.getEndDate()));
		cv.put("fValue", obj.getFvalue());
		if(obj.getMember() != null)
			cv.put("idMember", obj.getMember().getId());
		if(obj.getGroup() != null)
			cv.put("idGroup",obj.getGroup().getId());
		cv.put("user", obj.getUser());
		// A null Boolean is stored as "0", the same as false.
		cv.put("status1", obj.getStatus1() != null && obj.getStatus1() ? "1" : "0");
		cv.put("status2", obj.getStatus2() != null && obj.getStatus2() ? "1" : "0");
		cv.put("status3", obj.getStatus3() != null && obj.getStatus3() ? "1" : "0");
		if(obj.getDateUpdateStatus1() != null)
			cv.put("dateUpdateStatus1", f.format(obj.getDateUpdateStatus1()));
		if(obj.getDateUpdateStatus2() != null)
			cv.put("dateUpdateStatus2", f.format(obj.getDateUpdateStatus2()));
		if(obj.getDateUpdateStatus3() != null)
			cv.put("dateUpdateStatus3", f.format(obj.getDateUpdateStatus3()));
		cv.put("used", obj.getUsed() != null && obj.getUsed() ? "1" : "0");

		long toReturn = db.insert(table, "", cv);

		db.close();
		return toReturn;
	}

	/**
	 * True only when exactly one row had this uid.
	 */
	@Override
	public boolean delete(Sent obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int nbDelete = db.delete(table, "uid=?", new String[]{obj.getUid().toString()});
		db.close();
		return nbDelete == 1;
	}

	@Override
	public void synchronise(Date lastupdate, Integer userId, Context context) {
	}

	@Override
	public Sent findByCommonId(String commonId) {
		return null;
	}

	/**
	 * Null references and dates are left out of the UPDATE, so the row keeps its previous value in
	 * those columns: update cannot clear a campaign, member, group or date back to null. The three
	 * status flags and used are always rewritten.
	 */
	@Override
	public boolean update(Sent obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();

		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");

		ContentValues cv = new ContentValues();
		if(obj.getCampaign() != null)
			cv.put("idCampaign", obj.getCampaign().getId());
		cv.put("id", obj.getId());
		cv.put("media", obj.getMedia());
		cv.put("type",obj.getType());
		cv.put("message", obj.getMessage());
		if(obj.getDate() != null)
			cv.put("date", f.format(obj.getDate()));
		if(obj.getStartDate() != null)
			cv.put("startDate", f.format(obj.getStartDate()));
		if(obj.getEndDate() != null)
			cv.put("endDate", f.format(obj.getEndDate()));
		cv.put("fValue", obj.getFvalue());
		if(obj.getMember() != null)
			cv.put("idMember", obj.getMember().getId());
		if(obj.getGroup() != null)
			cv.put("idGroup",obj.getGroup().getId());
		cv.put("user", obj.getUser());
		cv.put("status1", obj.getStatus1() != null && obj.getStatus1() ? "1" : "0");
		cv.put("status2", obj.getStatus2() != null && obj.getStatus2() ? "1" : "0");
		cv.put("status3", obj.getStatus3() != null && obj.getStatus3() ? "1" : "0");
		if(obj.getDateUpdateStatus1() != null)
			cv.put("dateUpdateStatus1", f.format(obj.getDateUpdateStatus1()));
		if(obj.getDateUpdateStatus2() != null)
			cv.put("dateUpdateStatus2", f.format(obj.getDateUpdateStatus2()));
		if(obj.getDateUpdateStatus3() != null)
			cv.put("dateUpdateStatus3", f.format(obj.getDateUpdateStatus3()));
		cv.put("used", obj.getUsed() != null && obj.getUsed() ? "1" : "0");

		// Rows affected are not read; true comes back whenever no exception is thrown.
		db.update(table, cv, "uid=?", new String[]{obj.getUid().toString()});
		db.close();
		return true;
	}

	/**
	 * Matches on id, not uid; returns the first hit, or null when the list is empty.
	 */
	@Override
	public Sent find(int id) {
		List<Sent> sents = filteredFind("id", id);
		return sents.size() == 0 ? null : sents.get(0);
	}

	@Override
	public List<Sent> filteredFind(String key, Object value) {
		return findByCrit(new Criteria(key, value.toString()));
	}

	@Override
	public List<Sent> findAll() {
		// Uses the pseudo-key '1' to build a condition that is the same for every row, as in
		// ItemDAO.
		return filteredFind("'1'","1");
	}

	/**
	 * Same selection rules as findByCrit; the result is the cursor's row count.
	 */
	@Override
	public int count(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder();
		int cpt = 0;
		for(Criteria c : crit){
			// Keys outside fields are skipped silently, since keys are concatenated into the
			// selection text and only values are bound.
			if(fields.contains(c.getKey()) || "'1'".equals(c.getKey())){
				if(cpt > 0){
					keys.append(" and ");
				}
				keys.append(c.getKey()+c.getOp()+"?");
				String value;
				if(c.getOp().equals(Criteria.OP_LIKE)){
					// LIKE becomes a substring match: "x" is bound as "%x%".
					value = '%'+c.getValue().toString()+'%';
				}else{
					value = c.getValue().toString();
				}

				values.add(value);
				cpt ++;
			}
		}

		// An empty selection, left when no criterion matched the list, applies no filter.
		Cursor cursor = db.query(table, fields.toArray(new String[0]), keys.toString(), values.toArray(new String[0]), null, null, null, null);

		Integer toReturn = cursor.getCount();
		if(cursor != null && !cursor.isClosed()) cursor.close();
		db.close();

		return toReturn;
	}

	/**
	 * Builds the selection like count, then reads each cursor row into a new Sent by column index.
	 */
	@Override
	public List<Sent> findByCrit(Criteria... crit) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		List<String> values = new ArrayList<String>();
		StringBuilder keys = new StringBuilder();
		int cpt = 0;
		for(Criteria c : crit){
			if(fields.contains(c.getKey()) || "'1'".equals(c.getKey())){
				if(cpt > 0){
					keys.append(" and ");
				}
				keys.append(c.getKey()+c.getOp()+"?");
				String value;
				if(c.getOp().equals(Criteria.OP_LIKE)){
					value = '%'+c.getValue().toString()+'%';
				}else{
					value = c.getValue().toString();
				}

				values.add(value);
				cpt ++;
			}
		}
		List<Sent> toReturn = new ArrayList<Sent>();

		// The same pattern create and update use; text written in any other form fails to parse.
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");

		Cursor cursor = db.query(table, fields.toArray(new String[0]), keys.toString(), values.toArray(new String[0]), null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				Sent s = new Sent();
				s.setUid(cursor.getInt(0));
				s.setId(cursor.getInt(1));
				s.setIdCampaign(cursor.getInt(2));
				s.setMedia(cursor.getString(3));
				s.setType(cursor.getString(4));
				s.setMessage(cursor.getString(5));
				// A null stored date leaves the field unset on the new Sent, while text that does
				// not parse becomes the current time; ItemDAO instead turns a null date into the
				// current time.
				try{
					if(cursor.getString(6) != null)
						s.setDate(f.parse(cursor.getString(6)));
				}catch(ParseException e){
					s.setDate(new Date());
				}
				try{
					if(cursor.getString(7) != null)
						s.setStartDate(f.parse(cursor.getString(7)));
				}catch(ParseException e){
					s.setStartDate(new Date());
				}
				try{
					if(cursor.getString(8) != null)
						s.setEndDate(f.parse(cursor.getString(8)));
				}catch(ParseException e){
					s.setEndDate(new Date());
				}
				// fValue is read as a double.
				s.setFvalue(cursor.getDouble(9));
				s.setIdMember(cursor.getInt(10));
				s.setIdGroup(cursor.getInt(11));
				s.setUser(cursor.getString(12));
				// A flag is true only for a stored 1, matching the "1" and "0" written on save, so
				// a null column reads as false.
				s.setStatus1(cursor.getInt(13) == 1);
				s.setStatus2(cursor.getInt(14) == 1);
				s.setStatus3(cursor.getInt(15) == 1);
				try{
					if(cursor.getString(16) != null)
						s.setDateUpdateStatus1(f.parse(cursor.getString(16)));
				}catch(ParseException e){
					s.setDateUpdateStatus1(new Date());
				}
				try{
					if(cursor.getString(17) != null)
						s.setDateUpdateStatus2(f.parse(cursor.getString(17)));
				}catch(ParseException e){
					s.setDateUpdateStatus2(new Date());
				}
				try{
					if(cursor.getString(18) != null)
						s.setDateUpdateStatus3(f.parse(cursor.getString(18)));
				}catch(ParseException e){
					s.setDateUpdateStatus3(new Date());
				}
				// used follows the same 1-means-true rule as the status flags.
				s.setUsed(cursor.getInt(19) == 1);

				toReturn.add(s);
			}while(cursor.moveToNext());
		}

		if(cursor != null && !cursor.isClosed()) cursor.close();
		db.close();
		return toReturn;
	}

	/**
	 * Loads every Sent through findAll and deletes each by uid. Any exception is logged and yields
	 * false, and rows already deleted stay deleted.
	 */
	@Override
	public boolean deleteAll() {
		try{
			List<Sent> sents = this.findAll();

			for(Sent s : sents){
				delete(s);
			}
			return true;
		}catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll SentDAO", e);
			return false;
		}
	}

}
