/*
 * Searches deals by the "descr" text from the intent and shows them in a grid. onCreate reads the
 * "descr" and "loc" extras and starts a worker thread. run() collects text matches, widens them
 * with deals of groups whose address town matches, and posts the list to the handler, using what
 * -1 when the query returned null. On the UI thread the handler either sorts and shows the list,
 * or, when loc is set, hands it to CampaignLocator and GlobalLocationListener, offering the
 * location settings if the network provider is off.
 */
package com.obrorix.loyaltyavenue.views.deals;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.loyaltyavenue.listener.ListViewDealsListener;
import com.obrorix.loyaltyavenue.location.CampaignLocator;
import com.obrorix.loyaltyavenue.location.GlobalLocationListener;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.dao.DealsDAO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchDeals extends LAActivity implements Runnable {
	
	private GridView lv = null;
	private String descr = null;
	/**
	 * Set from the "loc" intent extra; when true the results go through location instead of
	 * straight into the grid.
	 */
	private Boolean loc = Boolean.FALSE;
	private LocationManager locationManager;

    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            	List<Campaign> deals = (List<Campaign>)msg.obj;

            	// An empty list hides the grid and shows the empty view with its current text.
            	if (deals != null && deals.size() != 0) {
            		final TextView empty = (TextView)findViewById(android.R.id.empty);
            		// Here the grid is hidden and the empty view reads "locating";
            		// GlobalLocationListener is given both views.
            		if (loc) {
            			lv.setVisibility(View.GONE);
	                	empty.setText(getString(R.string.locating));
	                	CampaignLocator campaignLocator = new CampaignLocator(deals, SearchDeals.this);
		
						GlobalLocationListener locationListener = new GlobalLocationListener(campaignLocator, SearchDeals.this, lv, empty);
        
						// Only the network provider is checked. When it is off, the no-location
						// panel is shown, and its button opens the system location settings and
						// closes this screen.
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							locationListener.launchGeoloc(locationManager);
						} else {
							empty.setVisibility(View.GONE);
							LinearLayout noPossible = (LinearLayout)findViewById(R.id.noLocationPossible);
							noPossible.setVisibility(View.VISIBLE);
							Button btnActiveLocation = (Button)findViewById(R.id.btnActiveLocation);
							btnActiveLocation.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
									finish();
								}
							});
						}
            		} else {
            			// Sorted before the adapter is built; the layout animation is set before
            			// the grid is made visible so the items animate in.
            			DealsController.sortDeals(deals);
			        	DealsAdapter adapter = new DealsAdapter(SearchDeals.this, R.layout.list_item, deals);
				        lv.setAdapter(adapter);
				        LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(SearchDeals.this, R.anim.fill_list));
				        lv.setLayoutAnimation(controller);
				        lv.setVisibility(View.VISIBLE);
						empty.setVisibility(View.GONE);
            		}
            	} else {
            		lv.setVisibility(View.GONE);
            		final TextView empty = (TextView)findViewById(android.R.id.empty);
            		empty.setVisibility(View.VISIBLE);
            	}
            } else if (msg.what == -1) {
            	// The error case only shows a toast; the grid and empty view keep their current
            	// state.
            	Toast.makeText(SearchDeals.this, getString(R.string.errorGetCoupon), Toast.LENGTH_LONG).show();
            }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_deals);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.locationManager =  (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		this.lv = (GridView)findViewById(R.id.listViewDeals);

		this.lv.setOnItemClickListener(new ListViewDealsListener(this, lv));
		
		this.descr = getIntent().getStringExtra("descr");
		// Defaults to false when the extra is absent.
		this.loc = getIntent().getBooleanExtra("loc", Boolean.FALSE);
		
        // The DAO queries run off the UI thread; results come back through the handler.
        Thread thread = new Thread(this);
        thread.start();        
	}

	@Override
	public void run() {
		// Two LIKE criteria, on shortTextContent and on descr, both built from the same search
		// text.
		List<Campaign> deals = DealsController.getDeals(this, new Criteria("shortTextContent", this.descr, Criteria.OP_LIKE), new Criteria("descr", this.descr, Criteria.OP_LIKE));
		
		// The same search text is also matched against address towns.
		List<Address> addressesMatching = DAOFactory.getAddressDAO(this).findByCrit(new Criteria("town", this.descr, Criteria.OP_LIKE));		

		// When any town matches, the text results are replaced by the union of the text-matched
		// campaigns and the campaigns of groups having a matching address. A failed text query
		// (null) stays a failure.
		if (deals != null && addressesMatching.size() > 0) {
			// Find campaigns matching the text or belonging to groups in a matching town
			Set<Integer> ids = new HashSet<Integer>();
			Set<Integer> idsGroup = new HashSet<Integer>();
			Set<Integer> idsAddress = new HashSet<Integer>();
			for (Campaign campaign : deals) {
				ids.add(campaign.getUid());
			}
			for (Address address : addressesMatching) {
				// Each matching address's parent id is taken as a group uid, narrowed to int.
				idsGroup.add((int)address.getIdParent());
			}
			// Set.toString gives "[3, 7]", rewritten to "(3, 7)" to serve as the IN operand.
			List<Group> groups = DAOFactory.getGroupsDAO(this).findByCrit(new Criteria("uid", idsGroup.toString().replace('[', '(').replace(']', ')'), " IN "));
			for (Group group : groups) {
				// idsAddress holds the ids of groups found from matching addresses, used below as
				// idGroup values.
				idsAddress.add(group.getId());
			}

			DealsDAO dao = (DealsDAO)DAOFactory.getDealsDAO(this);
			// The two criteria are joined with "OR": text-matched deals 4 and 9 plus matched group
			// 7 give every deal with uid 4 or 9 or with idGroup 7.
			deals = dao.findByCrit("OR", new Criteria("uid", ids.toString().replace('[', '(').replace(']', ')'), " IN "), new Criteria("idGroup", idsAddress.toString().replace('[', '(').replace(']', ')'), " IN "));

			// Their groups are attached, as getDeals does, for the distance sort.
			for (Campaign campaign : deals) {
				campaign.setGroup(GroupController.getGroup(this, campaign.getIdGroup()));
			}
		}

		// what stays 0 for any non-null list, empty included, and becomes -1 only for a null
		// result.
		Message message = Message.obtain();
		message.what = 0;
		if (deals == null) {
			message.what = -1;
		}
		message.obj = deals;

		// The handler was built when the activity was constructed, so handleMessage runs on that
		// thread, not on this worker.
		handler.sendMessage(message);        
	}
	
}
