package com.obrorix.loyaltyavenue.location;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.ImageViewDrawable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders stores by distance from a point, and applies the images that the adapter loads through
 * processLoadImage.
 */
public class StoreLocator implements Locator, LoadImageListener {

	private List<Group> stores;
	
	private Context context;

	public StoreLocator(List<Group> stores, Context context){
		this.stores = stores;
		this.context = context;
	}
	
	@Override
	public void sort(final double latitude, final double longitude) {
		// Any exception from sorting is logged and the method returns normally.
		try {
			// Sorts the constructor's list in place; a missing group, address or coordinate counts
			// as 0.
			Collections.sort(stores, new Comparator<Group>(){
				
				public int compare(Group g1, Group g2) {
					double 
					c1lat = 0, c1long = 0, c2lat = 0, c2long = 0, rlata, rlonga, rlatb, rlongb, cosa;
					Double 
					o1nbKM, o2nbKM;

					if(g1 != null && g1.getAddress() != null){
						if(g1.getAddress().getClat() != null)
							c1lat     = g1.getAddress().getClat().floatValue();
						if(g1.getAddress().getClong() != null)
							c1long    = g1.getAddress().getClong().floatValue();			    	
					}

					if(g2 != null && g2.getAddress() != null){
						if(g2.getAddress().getClat() != null)
							c2lat     = g2.getAddress().getClat().floatValue();
						if(g2.getAddress().getClong() != null)
							c2long    = g2.getAddress().getClong().floatValue();
					}	        

					rlata   = Math.toRadians(latitude);
					rlatb   = Math.toRadians(c1lat);
					rlonga  = Math.toRadians(longitude);
					rlongb  = Math.toRadians(c1long);
					// Cosine of the central angle between the given point and the first store.
					cosa    = Math.cos(rlata) * Math.cos(rlatb) * Math.cos(rlonga - rlongb)
							+ Math.sin(rlata) * Math.sin(rlatb);

					// Degrees times 2πR/360 gives kilometres: 90 degrees is a quarter
					// circumference, about 10,008 km.
					o1nbKM  = Math.toDegrees(Math.acos(cosa)) * (double)RADIUS * 2 * Math.PI / 360;

					rlata   = Math.toRadians(latitude);
					rlatb   = Math.toRadians(c2lat);
					rlonga  = Math.toRadians(longitude);
					rlongb  = Math.toRadians(c2long);
					cosa    = Math.cos(rlata) * Math.cos(rlatb) * Math.cos(rlonga - rlongb)
							+ Math.sin(rlata) * Math.sin(rlatb);

					o2nbKM  = Math.toDegrees(Math.acos(cosa)) * (double)RADIUS * 2 * Math.PI / 360;

					// Double.compareTo gives a total order, placing NaN after every other value.
					return o1nbKM.compareTo(o2nbKM);
				}
			});	
		} catch (Exception e) {
			Log.e("SMART_LIB", "Comparator error", e);
		}
	}

	@Override
	public ArrayAdapter<Group> getAdapter() {
		return new StoresAdapter(context, R.layout.store_item, stores, this);
	}

	/**
	 * Callback for a finished image load; a null result is ignored.
	 */
	public void processLoadImage(ImageViewDrawable res) {
		if(res != null){
			res.getImage().setImageDrawable(res.getDrawable());
		}		
	}

}
