package com.obrorix.loyaltyavenue.views.gifts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.listener.GetAllGiftsListener;
import com.obrorix.loyaltyavenue.listener.GetFidelityMemberListener;
import com.obrorix.loyaltyavenue.listener.GetMyGiftsListener;
import com.obrorix.loyaltyavenue.thread.GetAllGifts;
import com.obrorix.loyaltyavenue.thread.GetFidelityMember;
import com.obrorix.loyaltyavenue.thread.GetMyGifts;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that displays all the gift
 *
 */
public class FragmentGiftsMain extends LAFragmentActivity 
							implements GetAllGiftsListener, GetMyGiftsListener, ActionBar.TabListener, GetFidelityMemberListener {
	/**
	 * Application activity
	 */
	private Activity myActivity;
	/**
	 * Progress Dialog activity
	 */
	private ProgressDialog progress;
	/**
	 * Filled by the chained loads in this order: gifts, then reservations, then the fidelity
	 * member. Both lists are read only once the last step finishes.
	 */
	private List<Item> mItems;
	private List<FidResa> mResas;
	private AlphaMember alpha;
	private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Action bar
     */
    private ActionBar actionBar;
	/**
	 * Set if the current action has already reserve a gift
	 */
	public static Boolean RESERVE_GIFT = false;
    
	/**
	 * Initialize the actionbar
	 */
	private void initActionBar() {
        this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Tab order must match the pager order in initTabView, because onTabSelected uses
        // tab.getPosition as the page index.
        this.actionBar.addTab(this.actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_allgifts)))
                .setTabListener(this));
        this.actionBar.addTab(this.actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_myGifts)))
                .setTabListener(this));
        /* Show the UP button in the action bar. */
        this.actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Initialize the tab view with the list of gifts
	 * 
	 * @param items list of the items
	 * @param fm Fidelity member
	 */
	private void initTabView(List<Item> items, List<FidResa> fidResas, FidelityMember fm) {
		// Incremented after each addTab so the pages land at 0 and 1, the indexes reloadView casts
		// back to FragmentAllGifts and FragmentMyGifts.
		int position = 0;
		
		// Lists go in as arrays so they can be stored with putSerializable; each fragment copies
		// its array back into a list.
		Item[] itemsArray = items.toArray(new Item[items.size()]);			
		Bundle param = new Bundle();
		param.putSerializable("items", itemsArray );
		param.putSerializable("alpha", this.alpha);
		param.putSerializable("fm", fm);
		
		
		/* First tab */
		this.mSectionsPagerAdapter.addTab(Fragment.instantiate(
                getApplicationContext(), FragmentAllGifts.class.getName(), param), position++);
		
		
		/* Second tab */
		Bundle paramMyGifts = new Bundle();
		paramMyGifts.putSerializable("resas", fidResas.toArray(new FidResa[fidResas.size()]) );
		paramMyGifts.putSerializable("alpha", this.alpha);
		paramMyGifts.putSerializable("fm", fm);
		
		this.mSectionsPagerAdapter.addTab(Fragment.instantiate(
                getApplicationContext(), FragmentMyGifts.class.getName(), paramMyGifts), position++);		
        
        // Runs only on the first load; later loads go through reloadView, so the pages are not
        // added twice.
        this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
	}
	
	/**
	 * Reload the views 
	 * 
	 * @param items list of the items
	 * @param fm Fidelity member
	 */
	private void reloadView(List<Item> items, List<FidResa> fidResas, FidelityMember fm) {
		/* AllGifts */
		((FragmentAllGifts)this.mSectionsPagerAdapter.getItem(0)).reload(items, this.alpha, fm);
		
		/* MyGifts */
		((FragmentMyGifts)this.mSectionsPagerAdapter.getItem(1)).reload(fidResas, this.alpha, fm);
	}
	
	/**
	 * Create the view of the tab
	 * @return view of the tab
	 */
	private View createTabView(String text) {
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
		// Only the width is read. Each tab gets a third of 65% of it, e.g. a 720 px screen gives
		// (720*65/100)/3 = 468/3 = 156 px.
		size.x = display.getWidth();
		
	    /* Get the width of the element, and then divide by 3. */
	    int width = ( ((size.x*65) / 100) / 3);
	    
	    /* Create a new TextView to display the text label for the tab. */
	    TextView tv = new TextView(this);
	    tv.setText(text);
	    tv.setTextColor(Color.WHITE);
	    tv.setTypeface(null, Typeface.BOLD);
	    tv.setLayoutParams(new LinearLayout.LayoutParams(width,
	            LinearLayout.LayoutParams.MATCH_PARENT));
	    tv.setGravity(Gravity.CENTER);
	    
	    return tv;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myActivity = this;
		setContentView(R.layout.fragment_main);
		
		this.mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
															getString(R.string.LA_allgifts),
															getString(R.string.LA_myGifts));
		
		/* Set up the ViewPager with the sections adapter. */
        this.mViewPager = (ViewPager) findViewById(R.id.pager);
		// Must be assigned before initActionBar, which adds the tabs through it.
		this.actionBar = getSupportActionBar();
		/* Initialize the action bar */
		this.initActionBar();
        
        /* When swiping between different sections, select the corresponding tab. */        
        this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                                    @Override
                                                    public void onPageSelected(int position) {
                                                    	// Keeps the selected tab in step with swipes;
                                                    	// onTabSelected does the reverse.
                                                    	actionBar.setSelectedNavigationItem(position);
                                                    }
                                                });
               			
		// A new screen loads everything, so a reservation flag left by an earlier screen must not
		// start a second load or a reload of pages not built yet.
		RESERVE_GIFT = false;
		/* Start loading the list */
		this.launchLoad();
	}
	
	/**
	 * Launch the loading of all the data for the tab view
	 */
	private void launchLoad() {
		/* Show the progress dialog */
		this.progress = ProgressDialog.show(this.myActivity, "", getString(R.string.mobile_loading));
			
		/* Retrieve all the gifts */
		new GetAllGifts(this.myActivity, this).execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set after a reservation, this reloads everything so points and reservations refresh. It
		// is cleared only once the fidelity member arrives, so a reload still running is not
		// started again.
		if (RESERVE_GIFT && !this.progress.isShowing()) {
			launchLoad();
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		/* When the given tab is selected, switch to the corresponding page in the ViewPager. */
		this.mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	/****************************************************************************************************/
	// Listener management 
	/****************************************************************************************************/
	@Override
	public void processGetAllGifts(List<Item> result) {
		/* Save the results */
		this.mItems = result;
					
		// The connected member is read back from the member_connected preference as JSON. If that
		// fails, no reservation load starts: the screen tells and closes.
		try {
			/* Retrieve the Alpha member */
			JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(this.myActivity
					, "member_connected"));
			ObjectMapper mapper = new ObjectMapper();
			this.alpha = mapper.readValue(obj.toString(), AlphaMember.class);	
			
			/* Retrieve my gifts */
			new GetMyGifts(this.myActivity, this).execute(this.alpha);
		} catch(Exception e){
			e.printStackTrace();
			this.progress.dismiss();
			Toast.makeText(this, getString(R.string.errorConnect), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void processGetMyGifts(List<FidResa> result) {
		/* Save the results */
		this.mResas = result;
		
		JSONObject group = new JSONObject();
		
		// If put throws, the fidelity lookup still runs with the group object as it stands.
		try {
			group.put("codeGroup", getString(R.string.LOYALTYAVENUE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/* Retrieve the Fidelity member */
		new GetFidelityMember(this.myActivity, this, this.alpha, group).execute(new Group[]{null});
	}
	
	@Override
	public void processGetFidelityMember(FidelityMember result) {
		// A null result falls back to the last fidelity member cached under member_la_connected,
		// and a successful fetch refreshes that cache. Any exception is swallowed, so result may
		// still be null.
		try {
			/* Retrieve from cache in case of not connected */
			if (result == null) {
				String fidMembre = ObrorixUtil.getPreferences(this
							, "member_la_connected");
				
				/* Unserialize the data and update the fidelity member */
				ObjectMapper mapper = new ObjectMapper();
				result = mapper.readValue(fidMembre, FidelityMember.class);
			} else {
				ObrorixUtil.setPreferences(this, "member_la_connected"
									, result.toJSON());
			}
		} catch (Exception e){}
		
		/* Close the progress dialog */
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.dismiss();
		}
		
		// Without the member, the gifts or the reservations, the tabs cannot be shown.
		if (result == null || this.mItems == null || this.mResas == null) {
			Toast.makeText(this, getString(R.string.errorConnect), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
        // The first load builds the tabs, while a load after a reservation reloads the existing
        // fragments. Clearing the flag stops the next resume from reloading again.
        if(RESERVE_GIFT) {
        	RESERVE_GIFT = false;
			/* Update the ui */
        	this.reloadView(this.mItems, this.mResas, result);
        } else {
	        this.initTabView(this.mItems, this.mResas, result);
        }
	}
}
