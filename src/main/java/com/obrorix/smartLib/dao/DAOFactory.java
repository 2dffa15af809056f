/*
 * Each factory method creates a new DAO for one bean type, built with the given Context, and
 * returns it typed as DAO<T> rather than as its concrete class. Nothing is cached, so two calls
 * return two separate instances.
 */
package com.obrorix.smartLib.dao;

import android.content.Context;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.Sent;

public class DAOFactory {
	public static DAO<Campaign> getDealsDAO(Context context) {
		return new DealsDAO(context);
	}
	public static DAO<Group> getGroupsDAO(Context context) {
		return new GroupsDAO(context);
	}
	public static DAO<Address> getAddressDAO(Context context) {
		return new AddressDAO(context);
	}
	public static DAO<Sent> getSentDAO(Context context) {
		return new SentDAO(context);
	}
	public static DAO<FidResa> getFidResaDAO(Context context) {
		return new FidResaDAO(context);
	}
	public static DAO<Item> getItemDAO(Context context) {
		return new ItemDAO(context);
	}
	
}
