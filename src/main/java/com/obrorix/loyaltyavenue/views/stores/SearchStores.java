/*
 * An activity that searches groups by the text in the "descr" intent extra, working on a
 * background thread and reporting to the main thread through a Handler. run finds groups whose
 * salesDescr contains the text, adds those that own an address whose town matches it, attaches
 * document info and the first address to each, and posts what 1 with the list, -1 on failure or -2
 * without a network. The handler shows the empty text, starts geolocation through StoreLocator
 * when the network provider is on and the IS_GEOLOC preference is "true", or else fills the grid
 * at once. processLoadImage sets images the adapter requested.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.listener.ListViewStoresListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.location.GlobalLocationListener;
import com.obrorix.loyaltyavenue.location.StoreLocator;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchStores extends LAActivity implements Runnable,LoadImageListener{

	private GridView lv = null;
	private ProgressBar progress;
	private String descr = null;
	private LocationManager locationManager;

	/**
	 * Created by a field initializer, so the Handler is tied to the main thread's looper and
	 * handleMessage may change views, which run must not do itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				List<Group> stores = (List<Group>) msg.obj;
				if (stores == null || stores.size() ==0){
					TextView empty = (TextView) findViewById(android.R.id.empty);
					empty.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					lv.setVisibility(View.GONE);
				}else{
					TextView empty = (TextView) findViewById(android.R.id.empty);
					lv.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					empty.setText(getString(R.string.locating));
					// In the geolocation branch the grid stays hidden behind the "locating" text;
					// GlobalLocationListener gets both views and the StoreLocator to show the
					// stores later.
					if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && "true".equals(ObrorixUtil.getPreferences(getApplicationContext(), "IS_GEOLOC","false"))){
						StoreLocator sl = new StoreLocator(stores,SearchStores.this);
						GlobalLocationListener l = new GlobalLocationListener(sl,SearchStores.this,lv,empty);
						l.launchGeoloc(locationManager);
					}else{
						StoresAdapter adapter = new StoresAdapter(SearchStores.this, R.layout.store_item, stores,SearchStores.this);
						lv.setAdapter(adapter);
						LayoutAnimationController controller = new LayoutAnimationController(
								AnimationUtils.loadAnimation(SearchStores.this, R.anim.fill_list));
						lv.setLayoutAnimation(controller);
						progress.setVisibility(View.GONE);
						empty.setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
					}
				}
			}else if (msg.what == -1) {
				Toast.makeText(SearchStores.this,getString(R.string.errorGetStores), Toast.LENGTH_LONG).show();
			}else if (msg.what == -2) {
				// The -2 message carries the text to show, and the activity then closes.
				Toast.makeText(SearchStores.this,msg.obj.toString(), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_stores);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		lv = (GridView) findViewById(R.id.listViewStores);
		lv.setOnItemClickListener(new ListViewStoresListener(this,lv));
		descr = getIntent().getStringExtra("descr");
		progress = (ProgressBar)findViewById(R.id.progressBarStores);		
		// run does the network and database lookups off the main thread.
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		Message m = Message.obtain();

		if (NetworkUtil.isNetworkAvailable(this)) {
			List<Group> groups = GroupController.filteredFind(this,new Criteria("salesDescr", descr, Criteria.OP_CONTAINS));
			GroupController.storeGivenGroups(this, groups);
			List<Address> addressesMatching = DAOFactory.getAddressDAO(this).findByCrit(
					new Criteria("town", descr, Criteria.OP_LIKE));
			// With town matches, the search widens to the union of both uid sets; the set removes
			// duplicates, and its text form, for example "[3, 7]", becomes "(3, 7)" for the IN
			// criterion. With none, the first list stands.
			if (addressesMatching.size() > 0) {
				Set<Integer> ids = new HashSet<>();
				for (Group g : groups) {
					ids.add(g.getUid());
				}
				for (Address a : addressesMatching) {
					ids.add((int) a.getIdParent());
				}
				groups = DAOFactory.getGroupsDAO(this).findByCrit(
						new Criteria("uid", ids.toString().replace('[', '(').replace(']', ')'), Criteria.OP_IN)
						);
			}
			try {
				// Any exception while enriching the groups drops the whole list and posts -1
				// instead.
				for (Group g : groups) {
					GroupController.fillGroupDocInfo(this, g);
					List<Address> addresses = DAOFactory.getAddressDAO(this).filteredFind("idParent", g.getUid());
					if(addresses.size() > 0){
						g.setAddress(addresses.get(0));	
					}
				}
				m.what = 1;
				m.obj = groups;
			} catch (Exception e) {
				Log.e("SMART_LIB", e.getMessage(),e);
				m.what = -1;
			}
			handler.sendMessage(m);
		} else {
			m.what = -2;;
			m.obj= getString(R.string.errorNetwork);
			handler.sendMessage(m);
		}
	}

	@Override
	public void processLoadImage(ImageViewDrawable result) {
		// A null result leaves the image unchanged.
		if(result != null){
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}
}
