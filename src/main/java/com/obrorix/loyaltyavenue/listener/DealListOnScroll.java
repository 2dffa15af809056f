/*
 * Loads further pages of deals, ten at a time, when a list is scrolled to its last row. onScroll
 * checks four conditions: no load is running, the first visible row has changed, the last row is
 * reached, and there are fewer rows than getMaxDeals. When all hold, it shows a progress dialog,
 * works out the page and starts a thread on this object. run fetches that page off the UI thread
 * and posts it to the handler. The handler appends it to the fragment's deals, refreshes the
 * adapter, clears loading and dismisses the dialog.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.loyaltyavenue.views.deals.Deals;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.controller.DealsController;

import java.util.List;

public class DealListOnScroll implements OnScrollListener, Runnable{

	private int currentPage = 1;
	private boolean loading = false;
	private Deals dealsFragment;
	private ProgressDialog progress;
	/**
	 * Row that triggered the last load, so the same scroll position cannot trigger a second one.
	 */
	private int firstVisibleItem;

	public DealListOnScroll(Deals dealsFragment) {
		this.dealsFragment = dealsFragment;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!loading && totalItemCount > 0) {
			if (firstVisibleItem != this.firstVisibleItem) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (totalItemCount < dealsFragment.getMaxDeals()) {
						this.firstVisibleItem = firstVisibleItem;
						progress = ProgressDialog.show(dealsFragment.getActivity(), "", dealsFragment.getString(R.string.mobile_loading));
						this.dealsFragment.getLv().setSelection(this.dealsFragment.getLv().getCount());
						loading = true;
						// Integer division truncates before the Double conversion, e.g. rows 3 to
						// 9 of 10 visible gives (3 + 7) / 10 = 1, so run requests items from
						// offset 10.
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
		Log.d("LOYALTY_AVENUE", "currentPage: " + currentPage);
		int start = currentPage * 10;
		List<Campaign> newDeals = DealsController.loadLimitedDeals(dealsFragment.getActivity(), start, 10);
		Message msg = Message.obtain();
		msg.obj = newDeals;
		msg.what = 0;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dealsFragment.getDeals().addAll((List<Campaign>) msg.obj);
				((DealsAdapter) dealsFragment.getLv().getAdapter()).notifyDataSetChanged();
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
