package com.obrorix.loyaltyavenue.views.deals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoreDealsAdapter;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.loyaltyavenue.views.stores.MyCard;
import com.obrorix.smartLib.bean.Campaign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Classe Deal
 * Fragment gérant la liste des coupons d'une boutique.
 *
 */
public class Deal extends Fragment implements Runnable {
		
	/**
	 * Defaults to 1 when the fragment has no arguments.
	 */
	int mNum;
	
	/**
	 * Liste des coupons de la vue
	 */
	private ListView lv = null;
	
	/**
	 * Message "No data" affiché lorsque aucun coupon associé à une boutique n'a pu être
	 * récupéré sur Smart
	 */
	private TextView noData = null;
	
	private StoreDealsAdapter adapter = null;
	
	/**
	 * Classe Handler associée à la classe Deal
	 * Affiche les coupons reçus du thread de chargement.
	 */
	private Handler handler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override	
		public void handleMessage(Message msg) {
			if (msg.what == 0) {						
				try {
					lv.setItemsCanFocus(false);
					List<Campaign> deals = (List<Campaign>) msg.obj;
					// A null or empty list hides the ListView and shows the "no data" text
					// instead.
					if (deals != null && !deals.isEmpty()) {
						lv.setVisibility(ListView.VISIBLE);
						noData.setVisibility(TextView.GONE);
						adapter = new StoreDealsAdapter(Deal.this, R.layout.list_item, deals);
						lv.setAdapter(adapter);
					}
					else {
						lv.setVisibility(ListView.GONE);
						noData.setVisibility(TextView.VISIBLE);
					}
					// If the host intent carries a "deal" extra, the list scrolls to the coupon
					// with the same uid. When several match, the last one wins. An extra that is
					// not a Campaign is ignored.
					try {
						c = (Campaign) getActivity().getIntent().getSerializableExtra("deal");
						if (c != null) {
							for (int i = 0; i < adapter.getCount(); i++) {
								Campaign cp = adapter.getItem(i);
								if (cp.getUid().intValue() == c.getUid().intValue()) {
									lv.setSelection(i);
								}
							}	
						}
					} catch(ClassCastException e) {}					
				}
				catch (Exception e) {
					Log.w("SMART_LIB", e.getMessage(), e);
				}
			}				
		}	
	};

	private Campaign c = null;

	/**
	 * num is kept in the arguments Bundle so it survives fragment recreation.
	 */
	static Deal newInstance(int num) {
		Deal f = new Deal();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	/**
	 * Instancie un objet Deal avec les informations provenant du Fragment parent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}		
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.deal, container, false);
		lv = (ListView)v.findViewById(R.id.listViewDeals);
		noData = (TextView)v.findViewById(android.R.id.empty);	
		// On charge la vue sur un autre thread
		Thread t = new Thread(this);
		t.start();
		
		return v;
	}	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("SMART_LIB", "onActivityResult Deal " + requestCode + " " + resultCode);
		// Only acts once the adapter exists. The result must be OK and carry a "c" extra.
		if (requestCode == Constants.ACTIVITY_RESULT_SUBSCRIBE && adapter != null) {
			if (resultCode == Activity.RESULT_OK) {
				if (data.getSerializableExtra("c") != null) {
					Campaign c = (Campaign) data.getSerializableExtra("c");
					adapter.doReserve(c.getId());		
					// On recharge l'onglet "Mes cartes et coupons".
					((MyCard) ((FragmentStoreMain) getActivity()).getTabsAdapter().getItem(2)).reload();
				}
			}
		}
	}
    
    /**
     * Le thread charge la liste sérialisée des coupons et l'envoie au handler.
     */
    @Override
    public void run() {
    	// The "deals" argument must be a Campaign[]. It is copied into a resizable ArrayList
    	// because Arrays.asList is fixed-size.
    	Campaign[] array =  (Campaign[]) getArguments().getSerializable("deals");
		ArrayList<Campaign> deals = new ArrayList<Campaign>(Arrays.asList(array));
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = deals;
		handler.sendMessage(msg);
    }
}
