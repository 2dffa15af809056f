/*
 * Loads the deal list and shows it in three swipeable pages (deals of the day, shop deals, and the
 * member's own deals), each paired with an action bar tab. onCreate and the sort menu call
 * launchLoadProcess, which either obtains a network location first or loads at once; both paths
 * show the shared progress dialog and start GetAllDeals with this activity as listener.
 * processGetAllDeals chains GetAllSents, and processGetSents collects favourite groups and deals
 * of the day before initTabView builds or reloads the pages. needToRefresh separates the first
 * build from later reloads that reuse the existing fragments, and the IS_GEOLOC preference carries
 * the sort choice across launches.
 */
package com.obrorix.loyaltyavenue.views.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnCloseListener;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.listener.GetAllDealsListener;
import com.obrorix.loyaltyavenue.listener.GetAllSentsListener;
import com.obrorix.loyaltyavenue.thread.GetAllDeals;
import com.obrorix.loyaltyavenue.thread.GetAllSents;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FragmentDealsMain extends LAFragmentActivity implements
		GetAllDealsListener, ActionBar.TabListener, OnQueryTextListener, OnCloseListener, GetAllSentsListener {

	private Activity myActivity;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private ActionBar actionBar;
	private List<Campaign> deals;
	private List<Campaign> dealsOfTheday;
	private MenuItem dealsSort;
	private MenuItem menuItemSortAlpha;
	private MenuItem menuItemSortGeoloc;
	private Location mLocation;
	private TextView noContent;
	/**
	 * True when the server data is stale or the user changed the sort; it selects the geolocation
	 * path and is passed to GetAllDeals.
	 */
	private Boolean needToUpdate = false;
	/**
	 * False until a load with deals has built the pages; after that, loads reload the Deals
	 * fragment in place.
	 */
	private Boolean needToRefresh = false;
	private Deals fragmentDeals;
	private Fragment newsDeals, myDeals;
	/**
	 * A single dialog slot shared by the location and loading steps; each step dismisses the
	 * previous dialog through this field, so it must be set before a callback dismisses it.
	 */
	private ProgressDialog progress;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private List<Group> favGroups;
	private List<Sent> favSent;
	private SearchView mSearchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		// MyDeals is built fresh from this load, so a pending store change needs no extra refresh
		// from onResume.
		FragmentStoreMain.isDirty = false;
		myActivity = this;

		// Create the adapter that will return a fragment for each of the
		// primary sections
		// of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager(),
				getString(R.string.LA_admin_sotd),
				getString(R.string.LA_shopdeals), getString(R.string.LA_myDeals));

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		noContent = (TextView)findViewById(R.id.no_content);
		noContent.setVisibility(View.GONE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		actionBar = getSupportActionBar();
		initActionBar();

		// Allow swiping between pages
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between pages, select the
						// corresponding tab.
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// 10 * 60 * 1000 = 600000 ms; with the default "0" for last_deals_update_time, the first
		// launch is always past the limit and sets needToUpdate.
		long tenMinutes = 10*60*1000;
		long lastUpdate = Long.parseLong(ObrorixUtil.getPreferences(this,
				"last_deals_update_time", "0"));
		long now = new Date().getTime();
		needToUpdate = now > (lastUpdate + tenMinutes) ? true : false;

		// The ViewPager adapter is not set here; it is set only once a load returns deals, in
		// initTabView.
		launchLoadProcess();

	}

	/**
	 * Tab order must match the adapter's pages, since onTabSelected and onPageSelected map
	 * positions directly to each other.
	 */
	private void initActionBar() {
		actionBar
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// For each of the sections in the app, add a tab to the
		// action bar.
		actionBar.addTab(actionBar.newTab()
				.setCustomView(createTabView(getString(R.string.LA_admin_sotd))).setTabListener(this));
		actionBar.addTab(actionBar
				.newTab()
				.setCustomView(
						createTabView(getString(R.string.LA_shopdeals)))
				.setTabListener(this));
		actionBar
				.addTab(actionBar
						.newTab()
						.setCustomView(
								createTabView(getString(R.string.LA_myDeals)))
						.setTabListener(this));

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Each tab label is a bold white TextView sized to a third of 65% of the screen width.
	 */
	private View createTabView(String text) {
		Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		size.x = display.getWidth(); // deprecated
		// Integer arithmetic, e.g. a 1080 px wide screen gives 1080*65/100 = 702, then 702/3 = 234
		// px per tab.
		int width = size.x*65/100 / 3;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		setupOptionsMenu(menu);
		return true;
	}

	protected void setupOptionsMenu(Menu menu) {	
		getSupportMenuInflater().inflate(R.menu.deals_menu, menu);
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setQueryHint(getResources().getString(R.string.mot_search_deal));
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);

		dealsSort = menu.findItem(R.id.menuSort);
		menuItemSortAlpha = menu.findItem(R.id.action_sort_alpha);
		menuItemSortGeoloc = menu.findItem(R.id.action_sort_geoloc);

		// Any preference value other than "true" counts as alphabetical sort, so the menu shows
		// the alphabetical icon by default.
		if ("true".equals(ObrorixUtil.getPreferences(myActivity, "IS_GEOLOC",
				"false"))) {
			dealsSort.setIcon(getResources().getDrawable(
					android.R.drawable.ic_menu_mapmode));
			menuItemSortGeoloc.setChecked(true);
		} else {
			dealsSort.setIcon(getResources().getDrawable(
					android.R.drawable.ic_menu_sort_alphabetically));
			menuItemSortAlpha.setChecked(true);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;
		switch (item.getItemId()) {

		// Clearing mLocation makes launchProcess load without a position, and forcing needToUpdate
		// makes the reload fetch fresh data.
		case R.id.action_sort_alpha:
			needToUpdate = true;
			mLocation = null;
			dealsSort.setIcon(getResources().getDrawable(
					android.R.drawable.ic_menu_sort_alphabetically));
			menuItemSortAlpha.setChecked(true);
			ObrorixUtil
					.setPreferences(this, "IS_GEOLOC", String.valueOf(false));
			launchLoadProcess();
			break;
		// needToUpdate is forced so launchLoadProcess takes the geolocation path after the
		// preference is saved just below.
		case R.id.action_sort_geoloc:
			needToUpdate = true;
			dealsSort.setIcon(getResources().getDrawable(
					android.R.drawable.ic_menu_mapmode));
			menuItemSortGeoloc.setChecked(true);
			ObrorixUtil.setPreferences(this, "IS_GEOLOC", String.valueOf(true));
			launchLoadProcess();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Geolocation is used only when the preference is on and an update is due; e.g. with
	 * geolocation on but a load five minutes earlier, launchProcess runs with mLocation still
	 * null.
	 */
	private void launchLoadProcess() {
		if ("true".equals(ObrorixUtil.getPreferences(this, "IS_GEOLOC", "false"))
				&& needToUpdate) {
			launchGeolocProcess();
		} else {
			launchProcess();
		}
	}

	/**
	 * Tabs are added at positions 0, 1 and 2 in the same order as the adapter titles and action
	 * bar tabs, and onResume relies on index 2 being MyDeals. Once needToRefresh is true, only the
	 * Deals fragment is reloaded in place and no tabs or adapter are added again, except that the
	 * pages and tabs a load without deals removed are put back.
	 */
	private void initTabView(final List<Campaign> deals,
			List<Group> favGroups, List<Sent> favSent, List<Campaign> dealsOfTheDay) {
		// An empty or null deal list replaces the pages with a message, leaving needToRefresh as
		// it was so a later load with deals can put the pages back.
		if (ObrorixUtil.isEmpty(deals)) {
			//clear the action bar
			actionBar.removeAllTabs();
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			//Remove all tabs
			mSectionsPagerAdapter.clearTabs();					
		    mViewPager.setVisibility(View.GONE);
		    noContent.setVisibility(View.VISIBLE);
		    noContent.setText(getString(R.string.LA_noDeals));
		    noContent.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_deal, 0, 0);
		}else{			
			
			// Position counter for new pages; reloads skip NewsDeals, so positions only matter on
			// the first build.
			int i = 0;
			// A load without deals hid the pages and removed the tabs: they are shown again.
			if (mViewPager.getVisibility() == View.GONE) {
				if (needToRefresh) {
					mSectionsPagerAdapter.addTab(newsDeals, 0);
					mSectionsPagerAdapter.addTab(fragmentDeals, 1);
					mSectionsPagerAdapter.addTab(myDeals, 2);
				}
				mViewPager.setVisibility(View.VISIBLE);
				noContent.setVisibility(View.GONE);
				initActionBar();
			}
		
			// Check if the fragment Deals of the day isn't already instanciate
			if (!needToRefresh) {
				Bundle bundleOTD = new Bundle();
				// Without deals of the day, NewsDeals still gets a bundle, just with no "deals"
				// key.
				if (dealsOfTheDay != null && dealsOfTheDay.size() > 0) {
					Campaign[] array = dealsOfTheDay.toArray(new Campaign[0]);
					bundleOTD.putSerializable("deals", array);
				}
				mSectionsPagerAdapter.addTab(newsDeals = Fragment.instantiate(getApplicationContext(),
						NewsDeals.class.getName(), bundleOTD), i++);
			}
			Bundle bundle = new Bundle();
	
			if (deals != null && deals.size() > 0) {
	
				Campaign[] array = deals.toArray(new Campaign[0]);
				bundle.putSerializable("deals", array);
			}
			// Cas d'un rechargement suite au changement de type de tri,
			// on conserve le fragment existant
			if (needToRefresh && fragmentDeals != null)
				fragmentDeals.reload(bundle);
			else {
				fragmentDeals = (Deals) Fragment.instantiate(getApplicationContext(),
						Deals.class.getName(), bundle);
				mSectionsPagerAdapter.addTab(
						fragmentDeals, i++);
			}
	
			// The third page is always MyDeals, which onResume expects at index 2.
			Class<?> toLoad = MyDeals.class;

			Bundle param = new Bundle();
			
			try {
				// The connected member is stored as JSON in preferences and converted to
				// AlphaMember with Jackson; any failure to read or parse leaves "alphaMember" out
				// of the bundle.
				JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(this, "member_connected"));
				ObjectMapper mapper = new ObjectMapper();
				AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class);
				
				param.putSerializable("alphaMember", member);
			} catch (Exception e) {
			}
			
			// Favourite groups and sents are passed only when non-empty, so MyDeals may get no
			// "groups" or "sents" key.
			if(!ObrorixUtil.isEmpty(favGroups)) {
				Group[] groups = favGroups.toArray(new Group[favGroups.size()]);
				param.putSerializable("groups", groups);
			}	
			if(!ObrorixUtil.isEmpty(favSent)) {
				Sent[] sents = favSent.toArray(new Sent[favSent.size()]);
				param.putSerializable("sents", sents);
			}

			if (!needToRefresh) {
				mSectionsPagerAdapter.addTab(
						myDeals = Fragment.instantiate(getApplicationContext(),
								toLoad.getName(), param), i++);
			}
	
			
			// Setting the adapter once keeps reloads from resetting the pages and the current
			// position.
			if (!needToRefresh)
				mViewPager.setAdapter(mSectionsPagerAdapter);			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Exceptions thrown while saving state are logged under SMART_LIB instead of
			// propagated.
			super.onSaveInstanceState(outState);
		} catch (Exception ex) {
			Log.e("SMART_LIB", "onSaveInstanceState Exception", ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from location settings reruns the provider check whatever the result code, so
		// the dialog comes back if the provider is still off.
		if (Constants.ACTIVITY_RESULT_GEOLOC == (requestCode)) {
			launchGeolocProcess();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isDirty is a static flag on FragmentStoreMain; clearing it first makes each change
		// trigger a single refresh.
		if(FragmentStoreMain.isDirty) {
			FragmentStoreMain.isDirty = false;
			// Without deals the pages were never built or were removed, and there is no MyDeals.
			if(mViewPager.getAdapter() != null && ((SectionsPagerAdapter) mViewPager.getAdapter()).getItem(2) instanceof MyDeals) {
    			MyDeals f = (MyDeals)((SectionsPagerAdapter) mViewPager.getAdapter()).getItem(2);
    			f.setDirty();
	    	}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A location request still waiting for its fix ends with the screen.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
	}
	
	private void launchGeolocProcess() {

		// Only the network provider is checked and used; GPS is never consulted.
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// This dialog must exist before processWithLocation runs, because that method
			// dismisses it unconditionally. No fix may ever come, so cancelling it finishes the
			// activity, as the loading dialog does.
			progress = ProgressDialog.show(myActivity,
					getString(R.string.mobile_loading),
					getString(R.string.locating), true, true,
					new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							myActivity.finish();
						}
					});
			// Kept in a field so onDestroy can cancel a pending request.
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {

					processWithLocation(location);
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			// A cached fix is used at once; otherwise one update is requested, and with a null
			// Looper the callback comes on the calling thread's looper.
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				locationManager.requestSingleUpdate(
						LocationManager.NETWORK_PROVIDER, locationListener,
						null);
			} else
				processWithLocation(location);
		} else {
			// With the provider off, "yes" opens location settings for a result handled in
			// onActivityResult, and "no" leads to a notice that turns geolocation off and loads
			// unsorted by position.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.geolocNeeded))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
									startActivityForResult(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.ACTIVITY_RESULT_GEOLOC);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
									dialog.cancel();
									final AlertDialog.Builder b = new AlertDialog.Builder(myActivity);
									b.setMessage(getString(R.string.geolocDeactivated))
									.setCancelable(false)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface d,
												final int id) {
											d.dismiss();
											// Saving false here means later launches skip the
											// geolocation prompt.
											ObrorixUtil
													.setPreferences(myActivity, "IS_GEOLOC", String.valueOf(false));
											 launchProcess();
										}
									});
									final AlertDialog a = b.create();
									a.show();
								}
							});

			final AlertDialog alert = builder.create();
			alert.show();

		}

	}

	private void processWithLocation(Location location) {
		// Replaces the locating dialog with the loading dialog; cancelling either one finishes the
		// activity.
		progress.dismiss();
		progress = ProgressDialog.show(myActivity,
				getString(R.string.mobile_loading),
				getString(R.string.retrieveAllDeals), true, true,
				new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						myActivity.finish();
					}
				});
		mLocation = location;
		// Coordinates are saved as decimal strings under CLAT and CLONG in preferences.
		ObrorixUtil.setPreferences(myActivity, "CLAT",
				"" + location.getLatitude());
		ObrorixUtil.setPreferences(myActivity, "CLONG",
				"" + location.getLongitude());
		// needToUpdate is passed as the task parameter for this load.
		new GetAllDeals(myActivity, this, location).execute(needToUpdate);
	}

	private void launchProcess() {
		// The dialog stays up through both GetAllDeals and GetAllSents; it is dismissed in
		// processGetSents, or in processGetAllDeals on failure.
		progress = ProgressDialog.show(this,
				getString(R.string.mobile_loading),
				getString(R.string.retrieveAllDeals), true, true,
				new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						myActivity.finish();
					}
				});
		// mLocation is null after the alphabetical sort or on a fresh launch, and keeps the last
		// fix otherwise.
		new GetAllDeals(myActivity, this, mLocation).execute(needToUpdate);
	}

	@Override
	public void processGetAllDeals(List<Campaign> result) {

		// Only null counts as failure; an empty list still goes on to fetch sents and then shows
		// the no-deals message.
		if (result != null ) {
			deals = result;
			new GetAllSents(myActivity, this).execute();
		} else {
			progress.dismiss();
			Toast.makeText(
					this,
					getString(R.string.errorGetDeals),
					Toast.LENGTH_SHORT).show();
			// A failed load closes the screen instead of leaving an empty pager.
			finish();
		}

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void processGetSents(List<Sent> result) {
		progress.dismiss();
		favSent = result;

		// Get all group saved
		favGroups = new ArrayList<Group>();
		// Every stored group is checked, and only those GroupController marks as favourite are
		// kept for MyDeals.
		List<Group> groups = DAOFactory.getGroupsDAO(this).findAll();
		for(Group g : groups) {
			if(GroupController.isFavorite(this, g.getId()))
				favGroups.add(g);
		}

		//check the deals of the day
		dealsOfTheday = DealsController.getDealsOfTheDay(this, false);
		
		initTabView(deals, favGroups, favSent, dealsOfTheday);
		// Set once the tabs are built so later loads, such as sort changes, reuse them. A load
		// without deals before that has built nothing to reuse.
		needToRefresh = fragmentDeals != null;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is handed to SearchDeals under the "descr" extra, the geolocation setting under
		// "loc".
		Intent intent = new Intent(this, SearchDeals.class);
		intent.putExtra("descr", query);
		intent.putExtra("loc", "true".equals(ObrorixUtil.getPreferences(this, "IS_GEOLOC", "false")));
		startActivity(intent);
		// True tells SearchView the submit was handled here.
		return true;
	}

}
