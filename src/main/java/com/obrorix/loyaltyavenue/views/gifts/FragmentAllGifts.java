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
import com.obrorix.loyaltyavenue.adapter.GiftAdapter;
import com.obrorix.loyaltyavenue.listener.GiftListOnScroll;
import com.obrorix.loyaltyavenue.listener.ListGiftsListener;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment all the gifts
 */
public class FragmentAllGifts extends SherlockFragment {
	/**
	 * Grid View which contains all the gifts
	 */
	private GridView lv;
	/**
	 * Sorted by points, lowest first, and replaced on every initList, so getGifts returns the same
	 * list and order the grid shows.
	 */
	private List<Item> mItems;
	/**
	 * Adapter of the gifts
	 */
	private GiftAdapter adapter;
	/**
	 * View displayed when the list is empty
	 */
	private TextView empty;
	/**
	 * Member total points
	 */
	private TextView txtMemberPoints;
	/**
	 * Max number of gifts per loading
	 */
	private Integer maxGifts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_all_gifts, container, false);
		
		/* Retrieve the values from the preferences */
		this.maxGifts = Integer.parseInt(ObrorixUtil.getPreferences(getActivity(), "MAX_GIFTS", "0"));		
		
		/* Get the list view objects */		
		this.lv = (GridView) v.findViewById(R.id.listViewGifts);
        this.empty = (TextView) v.findViewById(android.R.id.empty);
        
        /* Retrieve Views objects */
        this.txtMemberPoints = (TextView) v.findViewById(R.id.txtMemberPoints);
        
        /* Set the empty list view */
        this.lv.setEmptyView(empty);  
                
  		// Runs only after the grid and points view are bound, because initList writes into both.
  		fillTheList();
  				        
		return v;
	}
 
	/**
	 * Called by the hosting activity with fresh data; it builds a new adapter and new listeners
	 * rather than updating the old ones, so the view must already exist.
	 */
	public void reload(List<Item> items, AlphaMember alpha, FidelityMember fm) {
		this.initList(items, alpha, fm);
	}
	
	/**
	 * Fill the list with all the gifts
	 */
	private void fillTheList() {
		/* Retrieve the gift list from the arguments */
		/* And the Alpha & FM members */
		AlphaMember alpha = (AlphaMember)getArguments().getSerializable("alpha");
		FidelityMember fm = (FidelityMember)getArguments().getSerializable("fm");
		Item[] array = (Item[]) getArguments().getSerializable("items");
		// Copied so the in-place sort in initList does not reorder the array held in the arguments
		// Bundle; the "items" argument must be present.
		List<Item> items = new ArrayList<Item>(Arrays.asList(array));
		
		/* Intialize the list */
		this.initList(items, alpha, fm);
	}
	
	/**
	 * Initialize the list of the gifts
	 *
	 * @param items list of the items to display
	 * @param alpha member
	 * @param fm Fidelity member
	 */
	private void initList(List<Item> items, AlphaMember alpha, FidelityMember fm) {
		/* Sort the list in ascending order */
		Collections.sort(items, new Comparator<Item>() {
            // Ascending by getPoint; Collections.sort is stable, so gifts with equal points keep
            // their incoming order.
            @Override
            public int compare(Item lhs, Item rhs) {
				/* From the 'lowest' price to the 'highest' */
				return lhs.getPoint() - rhs.getPoint();
            }
        });
			 
		/* Setup the list of gifts */
		this.mItems = items;
		
		/* Display the current number of points */
		this.txtMemberPoints.setText(Integer.toString(fm.getNbPoint()));
		
		// The adapter and the click listener get the same sorted list, so a clicked position maps
		// to the gift shown there.
		this.adapter = new GiftAdapter(getActivity(), R.layout.gift_item
		                               , items, fm);
		
		/* Set the adapter */
        this.lv.setAdapter(this.adapter);
        
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fill_list);
		LayoutAnimationController controller = new LayoutAnimationController(animation);		
		this.lv.setLayoutAnimation(controller); 
		
        /* Set the listener */
        this.lv.setOnItemClickListener(new ListGiftsListener(this.getActivity(), items
                												        , alpha
                												        , fm));
		this.lv.setOnScrollListener(new GiftListOnScroll(this));
	}
	
	/**
	 * Get the grid view which contains the gifts list
	 * @return grid view 
	 */
	public GridView getLv() {
		return lv;
	}
	
	/**
	 * Get the maximum number of gifts loaded
	 * @return max number of gifts
	 */
	public Integer getMaxGifts() {
		// Parsed from the MAX_GIFTS preference in onCreateView, so it is 0 when the preference is
		// unset and null before the view is created.
		return maxGifts;
	}
	
	/**
	 * Get all the gifts
	 * @return list of the gifts
	 */
	public List<Item> getGifts() {
		return this.mItems;
	}
}
