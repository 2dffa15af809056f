package com.obrorix.loyaltyavenue.views.gifts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.GiftResasAdapter;
import com.obrorix.loyaltyavenue.listener.ListGiftsResasListener;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment that displays all the reservations
 */
public class FragmentMyGifts extends SherlockFragment {
	/**
	 * Grid View which contains all the gifts
	 */
	private GridView lv;
	/**
	 * Adapter of the gifts
	 */
	private GiftResasAdapter adapter;
	/**
	 * View displayed when the list is empty
	 */
	private TextView empty;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gifts, container, false);
		
		/* Get the list view objects */		
		this.lv = (GridView) v.findViewById(R.id.listViewGifts);
        this.empty = (TextView) v.findViewById(android.R.id.empty);   
        
        /* Set the empty list view */
        this.lv.setEmptyView(empty);  
		
        // Runs after the grid and empty view are bound, since initList sets the adapter on the
        // grid.
        this.fillTheList();
        
		return v;
	}

	/**
	 * Called by the hosting activity after a reservation; it builds a new adapter and listener
	 * from the given list, so the view must already exist.
	 */
	public void reload(List<FidResa> resas, AlphaMember alpha, FidelityMember fm) {
		this.initList(resas, alpha, fm);
	}
	
	/**
	 * Fill the list with all the gifts
	 */
	private void fillTheList() {
		/* Retrieve the reservation list from the arguments */
		/* And the Alpha & FM members */
		AlphaMember alpha = (AlphaMember)getArguments().getSerializable("alpha");
		FidelityMember fm = (FidelityMember)getArguments().getSerializable("fm");
		// The "resas" argument must be a FidResa array. It is copied into a modifiable list and,
		// unlike the all-gifts tab, kept in the order received.
		FidResa[] resas = (FidResa[])getArguments().getSerializable("resas");
			
		List<FidResa> list = new ArrayList<FidResa>(Arrays.asList(resas));
		
		this.initList(list, alpha, fm);
	}
	
	/**
	 * Initialize the list of the gifts
	 *
	 * @param resas list of the reservations to display
	 * @param alpha member
	 * @param fm Fidelity member
	 */
	private void initList(List<FidResa> resas, AlphaMember alpha, FidelityMember fm) {		 
		// Uses the same gift_item layout as the all-gifts tab; the adapter gets only the
		// reservations, while alpha and fm go to the click listener.
		this.adapter = new GiftResasAdapter(getActivity(), R.layout.gift_item
		                               , resas);
		
		/* Set the adapter */
        this.lv.setAdapter(this.adapter);
        
        /* Create the animation controller for the lst view */
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fill_list);
		LayoutAnimationController controller = new LayoutAnimationController(animation);		
		
		this.lv.setLayoutAnimation(controller);
		
        /* Set the listener */
        this.lv.setOnItemClickListener(new ListGiftsResasListener(this.getActivity(), this.lv, alpha
                												        , fm));
	}
}
