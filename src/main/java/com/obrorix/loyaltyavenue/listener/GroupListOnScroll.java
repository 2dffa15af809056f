/*
 * Appends more stores to a list, ten per page, as it is scrolled to its end. onScroll checks that
 * no load is running, the first visible row has changed, the last row is reached and there are
 * fewer rows than getMaxGroups. It then shows a progress dialog, computes the page and starts a
 * thread on this object. run loads that page, with the saved CLAT and CLONG coordinates when
 * IS_GEOLOC is "true" and without them otherwise, and posts it to the handler. The handler appends
 * it to the fragment's groups, refreshes the StoresAdapter, clears loading and dismisses the
 * dialog.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.views.stores.FragmentAllStores;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class GroupListOnScroll implements OnScrollListener, Runnable{

	private int currentPage = 1;
	private boolean loading = false;
	private FragmentAllStores groupsFragment;
	private ProgressDialog progress;
	/**
	 * Row that triggered the last load, so the same scroll position cannot start a second one.
	 */
	private int firstVisibleItem;

	public GroupListOnScroll(FragmentAllStores groupsFragment) {
		this.groupsFragment = groupsFragment;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!loading && totalItemCount > 0) {
			if (firstVisibleItem != this.firstVisibleItem) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (totalItemCount < groupsFragment.getMaxGroups()) {
						this.firstVisibleItem = firstVisibleItem;
						progress = ProgressDialog.show(this.groupsFragment.getActivity(), "", this.groupsFragment.getString(R.string.mobile_loading));
						this.groupsFragment.getLv().setSelection(this.groupsFragment.getLv().getCount());
						loading = true;
						// Integer division truncates, e.g. rows 14 to 19 of 20 visible gives (14 +
						// 6) / 10 = 2, so run loads from offset 20.
						currentPage = (int) Double.valueOf((firstVisibleItem + visibleItemCount) / 10).doubleValue();
						Thread t = new Thread(this);
						t.start();
					}
				}
			}	
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void run() {
		int start = currentPage * 10;
		List<Group> newGroups = null;
		String isGeoloc = ObrorixUtil.getPreferences(groupsFragment.getActivity(), "IS_GEOLOC", "false");
		// Only the exact string "true" selects the load by position.
		if ("true".equals(isGeoloc)) {
			// Double.valueOf throws if either stored coordinate is not a number.
			Double clat = Double.valueOf(ObrorixUtil.getPreferences(groupsFragment.getActivity(), "CLAT"));
			Double clong = Double.valueOf(ObrorixUtil.getPreferences(groupsFragment.getActivity(), "CLONG"));
			newGroups = GroupController.loadLimitedGroups(groupsFragment.getActivity(), start, 10, clat, clong, false);
		} else {
			newGroups = GroupController.loadLimitedGroups(groupsFragment.getActivity(), start, 10, false);
		}	
		Message msg = Message.obtain();
		msg.obj = newGroups;
		msg.what = 0;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				groupsFragment.getGroups().addAll((List<Group>) msg.obj);
				((StoresAdapter) groupsFragment.getLv().getAdapter()).notifyDataSetChanged();
				// loading is cleared only here, so no further page is requested until this message
				// arrives.
				loading = false;
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		}
	};
	
}
