package com.obrorix.loyaltyavenue.location;

import android.widget.ArrayAdapter;

public interface Locator {

	/**
	 * Earth radius in kilometres, used to turn central angles into distances.
	 */
	public static final int RADIUS = 6371;
	
	public void sort(double latitude, double longitude);
	
	public ArrayAdapter<?> getAdapter();
}
