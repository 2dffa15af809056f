/*
 * Shows stores on a three-tab screen: stores of the day, all stores and the user's cards. The
 * action-bar tabs and the ViewPager pages stay in step through onPageSelected and onTabSelected.
 * On creation it checks whether the saved load time is more than ten minutes old, then either gets
 * a network location first or loads straight away. Each route runs GetGroups with needToUpdate and
 * returns through processGetGroup, which builds the pages on the first load and later only reloads
 * the all-stores page. The menu switches between alphabetical and location sort through the
 * IS_GEOLOC preference, forces a refresh, or opens a search screen.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.listener.GetGroupsListener;
import com.obrorix.loyaltyavenue.thread.GetGroups;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

public class FragmentStoresMain extends LAFragmentActivity implements
        ActionBar.TabListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener,GetGroupsListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ActionBar actionBar;
    /**
     * Both fragments are created once, on the first successful load in initTabView, and stay null
     * until then; later loads and returned results reach the pages through these fields.
     */
    private FragmentAllStores fragmentAllStores;
    private FragmentStores fragmentStores;
    private SearchView mSearchView;
    private MenuItem groupSort, menuItemSortAlpha, menuItemSortGeoloc;
    private Activity myActivity;
    private LocationManager locationManager;
    /**
     * Fix used for the last load; it is passed to every GetGroups call, and it is cleared when
     * alphabetical sort is chosen, so those loads get null.
     */
    private Location location;
    /**
     * Passed as the argument to GetGroups.execute; it starts true only when the data is stale, and
     * it is forced true by both sort actions and by refresh.
     */
    private Boolean needToUpdate = Boolean.FALSE;
    /**
     * Stays false until the first non-empty result; after that initTabView reloads the all-stores
     * page instead of adding new pages.
     */
    private Boolean needToRefresh = Boolean.FALSE;
    /**
     * Holds whichever loading or locating dialog is showing; each load path replaces it and
     * processGetGroup dismisses it.
     */
    private ProgressDialog progress;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Kept so anonymous listeners and GetGroups can be handed the activity.
        myActivity = this;




        setContentView(R.layout.fragment_main);
        // The titles are in the same order as the tabs added in initActionBar, so a tab position
        // equals a page index; the pages themselves are added later by initTabView.
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager(), getString(R.string.LA_admin_sotd), getString(R.string.LA_AllShops),getString(R.string.LA_myCards));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getSupportActionBar();
        initActionBar();
        // Keeps the selected tab following swipes, while onTabSelected moves the pager when a tab
        // is tapped.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        long minUpdateTime = 1000*60*10;  // 10 minutes 
        // The time is stored as a string of milliseconds, and a missing value reads as "0", so the
        // first run is always stale. For example, with a last update at 1,000,000 ms, an update is
        // needed once the clock passes 1,600,000 ms.
        final long lastUpdateTime = Long.parseLong(ObrorixUtil.getPreferences(this, "last_update_time", "0"));
        needToUpdate = new Date().getTime() > lastUpdateTime+minUpdateTime;
        launchLoadProcess();
	}

    private void launchLoadProcess() {
        // The location is looked up only when location sort is on and the data is stale; otherwise
        // loading uses whatever the location field holds, which is null at start.
        if("true".equals(ObrorixUtil.getPreferences(this, "IS_GEOLOC", "false")) && needToUpdate){
            launchGeolocProcess();
        } else {
            launchProcess();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Display app color
        String strColor = ObrorixUtil.getPreferences(this, "APP_COLOR");

        // APP_COLOR holds a colour int written as a decimal string, parsed straight into the
        // action bar background.
        if(!ObrorixUtil.isEmpty(strColor)){

            actionBar.setBackgroundDrawable(new ColorDrawable(Integer.parseInt(strColor)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }


    }


    private void initActionBar() {
        // The three tabs are added in the same order as the adapter titles, which onTabSelected
        // and onPageSelected rely on.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar
                .newTab()
                .setCustomView(createTabView(getString(R.string.LA_admin_sotd)))
                .setTabListener(this));

        actionBar.addTab(actionBar
                .newTab()
                .setCustomView(createTabView(getString(R.string.LA_AllShops)))
                .setTabListener(this));

        actionBar.addTab(actionBar
                .newTab()
                .setCustomView(
                        createTabView(getString(R.string.LA_myCards)))
                .setTabListener(this));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The icon and checked item are set from the IS_GEOLOC preference. The item fields kept here
     * are what onOptionsItemSelected updates, so the menu must be built before a sort item is
     * picked.
     */
    protected void setupOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.stores_menu, menu);

        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHint(getResources().getString(R.string.mot_search_store));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        groupSort = menu.findItem(R.id.menuSort);
        menuItemSortAlpha = menu.findItem(R.id.action_sort_alpha);
        menuItemSortGeoloc = menu.findItem(R.id.action_sort_geoloc);


        if("true".equals(ObrorixUtil.getPreferences(myActivity, "IS_GEOLOC", "false"))) {
            groupSort.setIcon(getResources().getDrawable( android.R.drawable.ic_menu_mapmode ));
            menuItemSortGeoloc.setChecked(true);
        } else {
            groupSort.setIcon(getResources().getDrawable( android.R.drawable.ic_menu_sort_alphabetically ));
            menuItemSortAlpha.setChecked(true);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        setupOptionsMenu(menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_sort_alpha:
                // Clearing the location means the load that follows gets no coordinates, and
                // launchLoadProcess takes launchProcess because IS_GEOLOC is saved as false just
                // below.
                needToUpdate = true;
                location = null;
                groupSort.setIcon(getResources().getDrawable( android.R.drawable.ic_menu_sort_alphabetically ));
                menuItemSortAlpha.setChecked(true);
                ObrorixUtil.setPreferences(this,"IS_GEOLOC","false");
                launchLoadProcess();

                break;
            case R.id.action_sort_geoloc:
                // With IS_GEOLOC saved as true and needToUpdate true, launchLoadProcess always
                // goes through launchGeolocProcess, so a fix is looked up again.
                needToUpdate = true;
                groupSort.setIcon(getResources().getDrawable( android.R.drawable.ic_menu_mapmode ));
                menuItemSortGeoloc.setChecked(true);
                ObrorixUtil.setPreferences(this,"IS_GEOLOC","true");
                launchLoadProcess();

                break;
            case R.id.menu_refresh:
                refresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
		}
		return handled;
	}

    /**
     * Removing the timestamp makes the next start see stale data as well. The reload uses the
     * current location field whatever the sort mode, and its dialog cannot be cancelled, so it
     * stays until processGetGroup dismisses it.
     */
    private void refresh() {
         ObrorixUtil.removePreference(this, "last_update_time");
        needToUpdate = true;
        progress = ProgressDialog.show(this,
                getString(R.string.mobile_loading),
                getString(R.string.retrieveAllStores), true,
                false);
        GetGroups update = new GetGroups(myActivity, this,location);
        update.execute(needToUpdate);
    }

    @Override
	public boolean onSearchRequested() {
        mSearchView.setIconified(false);
		return true;
	}





	/**
	 * Each list is turned into an array under the key "groups". On the first call three pages are
	 * added at positions 0, 1 and 2 and the adapter is set. On later calls only the all-stores
	 * fragment reloads, and the day and favourite pages keep their old data.
	 */
	private void initTabView(List<Group> groups, List<Group> favGroups, List<Group> groupsOfTheDay) {
        int position = 0;

        Group[] day = groupsOfTheDay.toArray(new Group[groupsOfTheDay
                .size()]);

        Bundle paramOfTheDay = new Bundle();
        paramOfTheDay.putSerializable("groups", day);
        if (!needToRefresh) {
            mSectionsPagerAdapter.addTab(Fragment.instantiate(myActivity, Store.class
                            .getName(), paramOfTheDay), position++);
        }


        Group[] all = groups.toArray(new Group[groups
                .size()]);

        Bundle param = new Bundle();
        param.putSerializable("groups", all);
        if (needToRefresh) {
            fragmentAllStores.reload(param);
        } else {
            fragmentAllStores = (FragmentAllStores) Fragment
                    .instantiate(myActivity, FragmentAllStores.class
                            .getName(), param);
            mSectionsPagerAdapter.addTab(fragmentAllStores, position++);
        }
        Bundle paramFavorite = new Bundle();
        paramFavorite.putSerializable("groups",
                favGroups.toArray(new Group[favGroups.size()]));

        if (!needToRefresh) {
            fragmentStores = (FragmentStores) Fragment.instantiate(myActivity,
                            FragmentStores.class.getName(), paramFavorite);
            mSectionsPagerAdapter.addTab(fragmentStores,
                    position++);
        }

        // The adapter is attached only once, after all pages have been added.
        if (!needToRefresh) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
        }

	}

	@SuppressWarnings("deprecation")
    private View createTabView(final String text) {
		final Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		int width = (size.x*65/100)/3;

		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	// Any exception from the superclass is logged and dropped rather than passed on.
    	try{
    		super.onSaveInstanceState(outState);
    	}catch(Exception e){
    		Log.e("SMART_LIB","onSaveInstanceState Exception");
    	}    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the location settings retries the lookup whatever the result code; if
		// the provider is still off, the same dialog appears again.
		if(Constants.ACTIVITY_RESULT_GEOLOC == requestCode){
			launchGeolocProcess();
		} else if(Constants.ACTIVITY_RESULT_SHOW_STORE == requestCode){
            if (resultCode == Activity.RESULT_OK) {
                // isDirty is a static flag on FragmentStoreMain, shared across activities. It is
                // cleared here, and the cards page is told to refresh only when page 2 really is a
                // FragmentStores.
                if (FragmentStoreMain.isDirty) {
                    FragmentStoreMain.isDirty = false;
                    if (((SectionsPagerAdapter) mViewPager.getAdapter())
                            .getItem(2).getClass()
                            .equals(FragmentStores.class)) {
                        fragmentStores.setDirty();
                    }
                }
            }
        } else if (requestCode == Constants.ACTIVITY_RESULT_TAKECARD) {
            // Result code 11 sets the static flag and swaps this activity for a fresh instance,
            // which runs the whole load again from onCreate.
            if (resultCode == 11) {
                FragmentStoreMain.isDirty = true;
                myActivity.finish();
                Intent intent = new Intent(myActivity, FragmentStoresMain.class);
                startActivity(intent);
            }
        } else {
			super.onActivityResult(requestCode,resultCode, data);
		}
	}

    private void launchGeolocProcess() {
        // Search for location
        if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {

            // It stays until processWithLocation replaces it. Cancelling it, as when no fix
            // comes, stops waiting for one and closes the whole activity, like the loading dialogs.
            progress = ProgressDialog.show(this,
                    getString(R.string.mobile_loading),
                    getString(R.string.locating), true,
                    true);

            final LocationListener locationListener = new LocationListener() {
                // The first fix is forwarded to processWithLocation; status and provider changes
                // are ignored.
                public void onLocationChanged(Location location) {  processWithLocation(location);  }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removing the listener before finishing stops a late fix from calling
                    // processWithLocation on a finished activity.
                    locationManager.removeUpdates(locationListener);
                    finish();
                }
            });

            // A cached network fix is used at once, whatever its age. Without one, a single update
            // is requested, and the null looper delivers it on the calling thread's looper.
            Location location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );

            if(location == null){
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            } else {
                processWithLocation(location);
            }
        }
        // **************** IF location not on **********************
        else {

            // Accepting opens the location settings, whose return is handled in onActivityResult;
            // declining leads to a second dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.geolocNeeded))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            startActivityForResult(
                                    new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    Constants.ACTIVITY_RESULT_GEOLOC);

                        }

                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();

                            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentStoresMain.this);
                            builder.setMessage(
                                    getString(R.string.geolocDeactivated))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    // This second dialog is not cancelable and has only
                                                    // this button, so declining always ends with
                                                    // location sort turned off and a load without
                                                    // coordinates.
                                                    dialog.dismiss();
                                                    ObrorixUtil
                                                            .setPreferences(
                                                                    FragmentStoresMain.this,
                                                                    "IS_GEOLOC",
                                                                    Boolean.FALSE
                                                                            .toString());
                                                    launchProcess();

                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void processWithLocation(Location location) {
        // This assumes progress is the locating dialog shown by launchGeolocProcess; it is swapped
        // for a loading dialog whose cancel also closes the activity.
        progress.dismiss();

        progress = ProgressDialog.show(this, getString(R.string.mobile_loading),
                getString(R.string.retrieveAllStores), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        // The coordinates are saved as plain strings, so latitude 48.85 is stored as "48.85". The
        // fix is also kept in the field so a later refresh or launchProcess reuses it.
        ObrorixUtil.setPreferences(this,"CLAT", "" + location.getLatitude());
        ObrorixUtil.setPreferences(this,"CLONG","" + location.getLongitude());
        this.location = location;
        GetGroups update = new GetGroups(myActivity, this,location);
        update.execute(needToUpdate);
    }



    /**
     * Loads with the current location field, which may hold an earlier fix or be null.
     */
    private void launchProcess() {

        progress = ProgressDialog.show(this, getString(R.string.mobile_loading),
                getString(R.string.retrieveAllStores), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        GetGroups update = new GetGroups(myActivity, this,location);
        update.execute(needToUpdate);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the default behaviour; a search starts only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is passed to SearchStores under the key "descr".
        Intent intent = new Intent(this,SearchStores.class);
        intent.putExtra("descr",query);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView collapse as usual.
        return false;
    }

    @Override
    public void processGetGroup(List<Group> result) {

        List<Group> favGroup = DAOFactory.getGroupsDAO(this)
                .findByCrit(new Criteria("favorite", "1"));

        List<Group> otdGroups = DAOFactory.getGroupsDAO(this)
                .findByCrit(new Criteria("ofTheDay", "1"));

        if(progress != null && progress.isShowing()){
            progress.dismiss();
        }

        if (result != null && !result.isEmpty()) {

            initTabView(result, favGroup, otdGroups);
            // Set only after a successful build, so every later load reloads the page in place.
            needToRefresh = Boolean.TRUE;
        } else {
            Toast.makeText(this, getString(R.string.errorGetStores), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position is used directly as the page index.
        mViewPager.setCurrentItem(tab.getPosition());

    }



    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }


}
