/*
 * Defines the persistence operations that each table-specific DAO implements for its bean type T:
 * create, update, delete, lookups by id, key or Criteria, counting, clearing and synchronisation.
 * The implementations shown set sqlHelper and table in their constructors, before any query uses
 * them.
 */
package com.obrorix.smartLib.dao;

import android.content.Context;

import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;

import java.util.Date;
import java.util.List;

/**
 * 
 * Définition de DAO 
 *
 * @param <T>
 */
public abstract class DAO<T> {
	protected DbAdapter sqlHelper;
	protected String table;
	
	public abstract long create(T obj);
	public abstract boolean delete(T obj);
	public abstract boolean update(T obj);
	public abstract T find(int id);
	public abstract List<T> filteredFind(String key, Object val);
	public abstract List<T> findAll();
	public abstract int count(Criteria...crit);
	public abstract List<T> findByCrit(Criteria... crit);
	public abstract boolean deleteAll();
	public abstract T findByCommonId(String commonid);
	public abstract void synchronise(Date lastupdate,Integer userId,Context context);

	
}
