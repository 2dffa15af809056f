package com.obrorix.loyaltyavenue.location;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders campaigns by distance from a given point to the address of each campaign's group. The
 * result is then shown through a DealsAdapter.
 */
public class CampaignLocator implements Locator {
	
	private List<Campaign> deals;
	private Context context;

	public CampaignLocator(List<Campaign> deals, Context context){
		this.deals = deals;
		this.context = context;
	}
	
	@Override
	public void sort(final double latitude, final double longitude) {		
		// Sorts the list given to the constructor in place, so the caller's list is reordered too.
		Collections.sort(deals, new Comparator<Campaign>(){
			
		    public int compare(Campaign c1, Campaign c2) {
		    	// A missing group, address or coordinate counts as 0, so such campaigns rank as if
		    	// they sat at latitude 0, longitude 0.
		    	double c1lat = 0, c1long = 0, c2lat = 0, c2long = 0;
		    	Group g1 = c1.getGroup(), g2 = c2.getGroup();
		    	if(g1 != null && g1.getAddress() != null){
			    	if(g1.getAddress().getClat() != null)
			    		c1lat = g1.getAddress().getClat().floatValue();
			    	if(g1.getAddress().getClong() != null)
			    		c1long = g1.getAddress().getClong().floatValue();			    	
		    	}
		    	
		    	if(g2 != null && g2.getAddress() != null){
			    	if(g2.getAddress().getClat() != null)
			    		c2lat = g2.getAddress().getClat().floatValue();
			    	if(g2.getAddress().getClong() != null)
			    		c2long = g2.getAddress().getClong().floatValue();
		    	}

		        
		        double op1 = Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(c1lat));
		        double op2 = Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(c1lat));
		        double op3 = Math.cos(Math.toRadians(longitude) - Math.toRadians(c1long));
		        
		        // Spherical law of cosines: the central angle in degrees times 2πR/360 gives
		        // kilometres, e.g. 1 degree ≈ 111.2 km.
		        Double dist = (Math.toDegrees(Math.acos(op1 + op2 * op3)) * RADIUS * 2 * Math.PI) / 360; 
		        
		        op1 = Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(c2lat));
		        op2 = Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(c2lat));
		        op3 = Math.cos(Math.toRadians(longitude) - Math.toRadians(c2long));
		        
		        Double dist2 = (Math.toDegrees(Math.acos(op1 + op2 * op3)) * RADIUS * 2 * Math.PI) / 360;
		        
		        int result;		        
		        if(dist < dist2) result = -1;
		        else if(dist > dist2) result = 1;
		        else result = 0;		        
		        return result;
		    }});
		
	}

	@Override
	public ArrayAdapter<?> getAdapter() {
		// The adapter is built over the same list, so it shows the order left by the last sort.
		return new DealsAdapter(context, R.layout.deal_item, deals);
	}

}
