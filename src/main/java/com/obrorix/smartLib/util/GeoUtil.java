/*
 * Orders deals by straight-line distance from a point, computed with Location.distanceBetween on
 * the coordinates of each deal's group address.
 */
package com.obrorix.smartLib.util;

import android.location.Location;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Campaign;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoUtil {

	/**
	 * Sorts the deals in place by the distance from (lat, lng) to their group's address, and
	 * returns the same list. Deals without a located address come last.
	 */
	public static List<Campaign> sortByNearest(final double lat, final double lng, List<Campaign> deals) {
		// Distances are recomputed on every comparison rather than cached. Unlocated deals all
		// compare equal at Double.MAX_VALUE, and because Collections.sort is stable they keep
		// their previous relative order.
		Collections.sort(deals, Comparator.comparingDouble(c -> distance(lat, lng, c)));
		return deals;
	}

	private static double distance(double lat, double lng, Campaign c) {
		Address a = c.getGroup() == null ? null : c.getGroup().getAddress();
		if(a == null || a.getClat() == null || a.getClong() == null) {
			return Double.MAX_VALUE;
		}
		float[] result = new float[1];
		Location.distanceBetween(lat, lng, a.getClat(), a.getClong(), result);
		return result[0];
	}
}
