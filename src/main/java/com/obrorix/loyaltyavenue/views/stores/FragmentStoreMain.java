/*
 * Hosts three pager pages for one group: shop, deals and card. onCreate reloads the group by id,
 * creates the pager adapter and action bar tabs, shows a progress dialog and starts GetGroupDeals.
 * Its callback, processGetDeals, closes the dialog, keeps the deal count and only then adds the
 * pages to the pager. Page swipes select the matching tab and tab selection moves the pager.
 * finish returns RESULT_OK whenever the static isDirty flag is set.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.listener.GetGroupDealsListener;
import com.obrorix.loyaltyavenue.thread.GetGroupDeals;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;
import com.obrorix.loyaltyavenue.views.deals.Deal;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.GroupController;

import java.util.List;

public class FragmentStoreMain extends LAFragmentActivity implements GetGroupDealsListener, ActionBar.TabListener {

	/**
	 * Static, so it is shared by every instance; nothing in this class sets or clears it.
	 */
	public static Boolean isDirty = false;
	private ActionBar actionBar;
	private Group g;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private ProgressDialog progress;
	/**
	 * Shown in the deals tab title; it stays 0 until processGetDeals stores the real count.
	 */
	private Integer count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);

		try {
			// The group is reloaded from storage by id. Without the extra, g stays null and
			// initActionBar throws on getDescrGroup, which the catch below turns into the toast
			// and finish.
			if (getIntent().getSerializableExtra("group") != null) {
				this.g = (Group) getIntent().getSerializableExtra("group");
				if (this.g != null) {
					this.g = GroupController.getGroup(this, this.g.getId());
				}
			}
			// Create the adapter that will return a fragment for each of the
			// three primary sections of the app.
			this.mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
					getString(R.string.LA_shop), getString(R.string.LA_shopdeals), getString(R.string.mycard));

			// Set up the ViewPager with the sections adapter.
			this.mViewPager = (ViewPager) findViewById(R.id.pager);

			this.actionBar = getSupportActionBar();

			// initialize the action bar
			initActionBar();

			// listener for paging on different navigation tabs
			this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}
			});

			this.progress = ProgressDialog.show(this, getString(R.string.mobile_loading),
					getString(R.string.retrieveAStore));
			// The deals are fetched asynchronously, and the pages are built only when
			// processGetDeals is called.
			new GetGroupDeals(this, this).execute(this.g);

		} catch (Exception e) {
			// Any failure during setup closes the activity after a short toast.
			Toast.makeText(this, "Erreur de récupération de la boutique... ", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initActionBar() {
		// Tabs are added with false, so none is selected during setup and onTabSelected does not
		// move the pager before its adapter exists.
		this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		this.actionBar.addTab(this.actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_shop)))
				.setTabListener(this), false);
		this.actionBar.addTab(this.actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_shopdeals)))
				.setTabListener(this), false);
		this.actionBar.addTab(this.actionBar.newTab().setCustomView(createTabView(getString(R.string.mycard)))
				.setTabListener(this), false);

		this.actionBar.setTitle(g.getDescrGroup());
		this.actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void initTab(List<Campaign> deals) {

		// fromProfile is checked last, so when both extras are present the card page (2) wins over
		// the deals page (1).
		int currentItem = 0;
		if (getIntent().getSerializableExtra("deal") != null) {
			currentItem = 1;
		}

		if (getIntent().getBooleanExtra("fromProfile", false)) {
			currentItem = 2;
		}

		initPagerAdapter(deals);
		this.mViewPager.setCurrentItem(currentItem);
	}

	private void initPagerAdapter(List<Campaign> deals) {
		// Positions run 0, 1 and 2 in the same order as the tabs, so tab index and page index
		// match.
		int position = 0;
		// Set up shops
		this.mSectionsPagerAdapter.addTab(Fragment.instantiate(getApplicationContext(), Store.class.getName()),
				position++);
		// Set up deals
		final String dealsTitle = getResources().getString(R.string.LA_shopdeals) + " (" + this.count + ")";
		// The list becomes an array so it can be put in the Bundle as one Serializable; an empty
		// list gives an empty array.
		final Campaign[] campaigns = deals.toArray(new Campaign[deals.size()]);

		final Bundle b = new Bundle();
		b.putSerializable("deals", campaigns);
		this.mSectionsPagerAdapter.addTab(
				Fragment.instantiate(getApplicationContext(), Deal.class.getName(), b), position++);
		((TextView) this.actionBar.getTabAt(1).getCustomView()).setText(dealsTitle);
		// The tab view and the adapter's title for page 1 get the same text; with count 5 it is
		// the deals label followed by " (5)".
		this.mSectionsPagerAdapter.getTitles()[1] = dealsTitle;
		// Set up card
		this.mSectionsPagerAdapter.addTab(Fragment.instantiate(getApplicationContext(), MyCard.class.getName()),
				position++);

		// The adapter is attached only after all three pages are added.
		this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
	}

	@Override
	public void onBackPressed() {
		// Going through finish ensures the isDirty result is set when leaving with back.
		finish();
	}

	@Override
	public void finish() {
		if (isDirty) {
			// When this activity is embedded in a parent activity, the result has to be set on the
			// parent instead.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK);
			} else {
				getParent().setResult(Activity.RESULT_OK);
			}
		}
		super.finish();
	}

	private View createTabView(String text) {
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		size.x = display.getWidth();
		// Three tabs share 65% of the screen width using integer division; a 1080 px wide screen
		// gives 1080*65/100 = 702, and 702/3 = 234 px per tab.
		final int width = size.x * 65 / 100 / 3;
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	public ViewPager getViewPager() {
		return this.mViewPager;
	}

	public SectionsPagerAdapter getTabsAdapter() {
		return this.mSectionsPagerAdapter;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Exceptions while saving state are logged and swallowed, so they do not crash the
			// activity.
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			Log.e("LOYALTY_AVENUE", "onSaveInstanceState Exception", e);
		}
	}

	@Override
	public void processGetDeals(Integer count, List<Campaign> deals) {
		// The dialog may already be gone, for example if it was never shown or was dismissed
		// earlier.
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.dismiss();
		}
		this.count = count;

		initTab(deals);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		this.mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
