package com.obrorix.loyaltyavenue.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
	/**
	 * One slot per title. Slots are empty until addTab fills them.
	 */
	private Fragment[] fragments;
	private String[] titles;

	public SectionsPagerAdapter(FragmentManager fm, String...titles) {
		super(fm);
		this.titles = titles;
		this.fragments = new Fragment[titles.length];
	}

	/**
	 * The position must be below the number of titles given to the constructor.
	 */
	public void addTab(Fragment f, int position)
	{
		fragments[position] = f;
	}

	public void clearTabs()
	{
		// Empties every slot but keeps the titles, so getCount does not change.
		fragments = new Fragment[titles.length];
	}

	@Override
	public Fragment getItem(int position) 
	{
		// getItem is called to instantiate the fragment for the given page.
		if(position < fragments.length)
		{
			// An unfilled slot returns null.
			return fragments[position];
		}

		return null;
	}

	@Override
	public int getCount() 
	{
		// The count comes from the titles, not from how many tabs were added.
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) 
	{
		return position < titles.length ? titles[position] : null;
	}

	public String[] getTitles() 
	{
		return titles;
	}
}
