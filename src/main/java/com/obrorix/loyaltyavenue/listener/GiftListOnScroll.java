/*
 * Pages more gifts into a list, ten at a time, as it is scrolled to its end. onScroll checks that
 * no load is running, the first visible row has changed, the last row is reached and there are
 * fewer rows than getMaxGifts. It then shows a progress dialog, sets loading and runs a
 * GetAllGifts task from the computed offset, passing itself as callback. processGetAllGifts
 * appends the returned items, refreshes the GiftAdapter, clears loading and dismisses the dialog.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.GiftAdapter;
import com.obrorix.loyaltyavenue.thread.GetAllGifts;
import com.obrorix.loyaltyavenue.views.gifts.FragmentAllGifts;
import com.obrorix.smartLib.bean.Item;

import java.util.List;

public class GiftListOnScroll implements OnScrollListener, GetAllGiftsListener{

	private int currentPage = 1;
	private boolean loading = false;
	private FragmentAllGifts giftsFragment;
	private ProgressDialog progress;
	/**
	 * Row that triggered the last load, so the same scroll position cannot start a second one.
	 */
	private int firstVisibleItem;

	public GiftListOnScroll(FragmentAllGifts giftsFragment) {
		this.giftsFragment = giftsFragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!loading && totalItemCount > 0) {
			if (firstVisibleItem != this.firstVisibleItem) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (totalItemCount < giftsFragment.getMaxGifts()) {
						this.firstVisibleItem = firstVisibleItem;
						progress = ProgressDialog.show(this.giftsFragment.getActivity(), "", this.giftsFragment.getString(R.string.mobile_loading));
						this.giftsFragment.getLv().setSelection(this.giftsFragment.getLv().getCount());
						loading = true;
						// Integer division truncates, e.g. rows 12 to 19 of 20 visible gives (12 +
						// 8) / 10 = 2, so start is 20.
						currentPage = (int) Double.valueOf((firstVisibleItem + visibleItemCount) / 10).doubleValue();
						int start = currentPage * 10;
						Log.d("LOYALTY_AVENUE", "currentPage: " + currentPage + " | start: " + start);
						new GetAllGifts(this.giftsFragment.getActivity(), this).execute(start);
					}
				}
			}	
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void processGetAllGifts(List<Item> result) {
		this.giftsFragment.getGifts().addAll(result);
		((GiftAdapter) this.giftsFragment.getLv().getAdapter()).notifyDataSetChanged();
		// loading is cleared only here, so no further page is requested until the task reports
		// back.
		loading = false;
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}		
	}

}
