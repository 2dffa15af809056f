package com.obrorix.loyaltyavenue.views.deals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.loyaltyavenue.listener.DealListOnScroll;
import com.obrorix.loyaltyavenue.listener.ListViewDealsListener;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Classe Deals
 * Gère l'affichage de la liste des coupons
 *
 */
public class Deals extends Fragment {
		
	/**
	 * Liste des coupons (liste de l'onglet)
	 */
	private GridView lv = null;
	
	/**
	 * Liste des coupons du fragment
	 */
	private ArrayList<Campaign> deals = new ArrayList<Campaign>();
	
	/**
	 * Nombre maximum de coupons à charger
	 */
	private Integer maxDeals = null;

	/**
	 * Last array received through the arguments or reload(). A null array keeps the current list.
	 */
	private Campaign[] paramDeals;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.deals, container, false);		
		lv = (GridView)v.findViewById(R.id.listViewDeals);
		TextView empty = (TextView)v.findViewById(android.R.id.empty);
		// The GridView shows this text whenever its adapter has no items.
		lv.setEmptyView(empty);
		// On charge le nombre maximum de coupons à afficher
 		maxDeals = Integer.parseInt(ObrorixUtil.getPreferences(getActivity(), "MAX_DEALS", "0"));
		lv.setOnItemClickListener(new ListViewDealsListener(getActivity(), lv));
		lv.setOnScrollListener(new DealListOnScroll(this));
		paramDeals = (Campaign[]) getArguments().getSerializable("deals");
		processLoadDeals();
		return v;
	}
	
	/**
	 * Accesseur pour le nombre maximum de coupons
	 */
	public Integer getMaxDeals() {
		// Null until onCreateView has run.
		return maxDeals;
	}
		
	/**
	 * Accesseur sur la liste
	 * @return ArrayList
	 * @see ArrayList
	 */
	public ArrayList<Campaign> getDeals() {
		// Returns the field itself, which processLoadDeals replaces with a new list.
		return deals;
	}
	
	/**
	 * Accesseur sur la GridView associée à la liste des coupons
	 * @return GridView
	 * @see GridView
	 */
	public GridView getLv() {
		return lv;
	}

	/**
	 * A bundle without "deals" keeps the currently shown list and rebuilds the adapter on it.
	 */
	public void reload(Bundle param) {
		paramDeals = (Campaign[]) param.getSerializable("deals");
		processLoadDeals();
	}

	/*
     * Crée l'adapter sur les coupons et l'affecte à la grille
     */
    private void processLoadDeals() {
    	// When no array was given, the previous list is reused; at first this is empty.
    	if (paramDeals != null) {
    		deals = new ArrayList<Campaign>(Arrays.asList(paramDeals));
    	}
    	if (deals != null) {
			// Skipped while the fragment is detached, since the adapter and the animation need a
			// Context.
			if (Deals.this.getActivity() != null) {
				DealsAdapter adapter = new DealsAdapter(getActivity(), R.layout.list_item, deals);
				lv.setAdapter(adapter);
				LayoutAnimationController controller = new LayoutAnimationController(
					AnimationUtils.loadAnimation(getActivity(), R.anim.fill_list));
				lv.setLayoutAnimation(controller);
			}
		}
		else {
			Toast.makeText(getActivity(), getString(R.string.errorGetCoupon), Toast.LENGTH_LONG).show();
		}
    }
}
