/*
 * Supplies the group list on a background thread, from local storage or from a fresh load, and
 * passes it to the listener on the UI thread. A refresh happens when the stored list is empty or
 * the parameter is true. A refresh deletes stored groups matching the criteria, saves the total
 * count and the refresh time, and loads a limited list. That list is located when geolocation is
 * on and a location is known. Otherwise the stored groups are returned sorted.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyavenue.listener.GetGroupsListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GetGroups extends AsyncTask<Boolean, Void, List<Group>> {

	private GetGroupsListener mListener;
	private Context mContext;
	private Location mLocation;

	public GetGroups(Context context, GetGroupsListener listener, Location location) {
		this.mContext = context;
		this.mListener = listener;
		this.mLocation = location;
	}

	@Override
	protected List<Group> doInBackground(Boolean... params) {
		List<Group> groups = null;
		boolean needToUpdate = params[0];

		// Read first even when a refresh follows, because emptiness decides whether to refresh.
		groups = DAOFactory.getGroupsDAO(mContext).findAll();
		if (ObrorixUtil.isEmpty(groups) || needToUpdate) {
			Log.d("LOYALTY_AVENUE", "Mise à jour des Groupes");
			GroupController.deleteAll(mContext, new Criteria("favorite", "0"), new Criteria("ofTheDay", "0"));
			Integer maxGroups = GroupController.countAllGroups(mContext, false);
			ObrorixUtil.setPreferences(mContext, "MAX_GROUPS", maxGroups.toString());
			// Geolocation counts as on for any stored value other than "false"; an absent
			// preference defaults to "false".
			if (!"false".equals(ObrorixUtil.getPreferences(mContext, "IS_GEOLOC", "false")) && mLocation != null) {
				groups = GroupController.loadLimitedGroups(mContext, 0, 10, mLocation.getLatitude(), mLocation.getLongitude(), false); 
			} else {
				groups = GroupController.loadLimitedGroups(mContext, 0, 10, false);
			}
			ObrorixUtil.setPreferences(mContext, "last_update_time", Long.toString(new Date().getTime()));
		} else {
			Log.d("LOYALTY_AVENUE", "Pas de mises à jour.");
			// Only the stored list is sorted, ascending by sales description; freshly loaded
			// groups keep the order in which they arrive.
			Collections.sort(groups, new Comparator<Group>() {
				@Override
				public int compare(Group lhs, Group rhs) {
					return lhs.getSalesDescr().compareTo(rhs.getSalesDescr());
				}
			});
		}
		return groups;
	}

	@Override
	protected void onPostExecute(List<Group> result) {
		super.onPostExecute(result);
		this.mListener.processGetGroup(result);
	}
}
