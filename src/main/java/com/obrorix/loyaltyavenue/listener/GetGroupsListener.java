/*
 * Callback receiving the list of groups from a groups load.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Group;

import java.util.List;

public interface GetGroupsListener {
	public void processGetGroup(List<Group> result);
}
