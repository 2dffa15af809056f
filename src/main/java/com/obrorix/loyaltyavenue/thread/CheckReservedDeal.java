/*
 * Checks in the background whether a deal has already been taken, then sets up the deal's reserve
 * row to match. run() asks SentController for the deal's status and posts the answer as a message
 * to handlerReserve. handleMessage then sets the row's text, icon, enabled state and click
 * listener. A reserve listener is created only when the row stays active, and it is stored in the
 * map the caller passed in.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.DealReserveListener;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

public class CheckReservedDeal implements Runnable {
	
	private Campaign campaign;
	private TextView txtBtnReserve;
	private TextView nbRestant;
	private TextView nbResa;
	private int restants=0;
	private LinearLayout layoutReserve;
	private Context context;
	private Fragment fragment;
	/**
	 * The constructor replaces this with the caller's map, so listeners stored here are visible to
	 * the caller.
	 */
	private SparseArray<DealReserveListener> reserveListeners = new SparseArray<DealReserveListener>(0);
	
	public CheckReservedDeal(Fragment fragment, Campaign campaign, int restants, LinearLayout layoutReserve, TextView txtBtnReserve, TextView nbRestant, TextView nbResa, SparseArray<DealReserveListener> resaListeners) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		
		this.campaign = campaign;
		this.restants = restants;
		this.layoutReserve = layoutReserve;
		this.txtBtnReserve = txtBtnReserve;
		this.nbRestant = nbRestant;
		this.nbResa = nbResa;
		
		this.reserveListeners = resaListeners;
	}
	
	@Override
	public void run() {
		// Runs on whichever thread calls run(); only the result crosses to the handler, carried in
		// the message's obj.
		Boolean isReserve = SentController.checkSent(this.context, campaign);
		Message.obtain(handlerReserve, 0, isReserve).sendToTarget();
	}
	
	
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs this
	 * object, and every view update happens on that thread.
	 */
	private Handler handlerReserve = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A row reused for another deal meanwhile is left to that deal's own check.
			if (msg.what == 0 && layoutReserve.getTag() == campaign) {
				Boolean isReserve = (Boolean)msg.obj;
				String alpha = ObrorixUtil.getPreferences(context, "member_connected");
				
				layoutReserve.setVisibility(android.view.View.VISIBLE);
				
				// The row is disabled when the preference is empty, the deal is reserved or none
				// remain; for example, isReserve false with restants 0 shows the too-late text,
				// while isReserve true with restants 3 shows the already-taken text.
				if( "".equals(alpha) || isReserve || restants == 0 ) {
					layoutReserve.setClickable(false);
					layoutReserve.setEnabled(false);
					if( !isReserve && restants == 0 ) {
						txtBtnReserve.setText(context.getString(R.string.mot_tooLate));
						txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_error), null, null, null);
					} else {
						txtBtnReserve.setText(context.getString(R.string.mot_alreadyTaken));
					}
				} else {
					if( !NetworkUtil.isNetworkAvailable(context) ) {
						layoutReserve.setClickable(false);
						layoutReserve.setEnabled(false);
						txtBtnReserve.setText(context.getString(R.string.no_connection));
						txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.no_connection), null, null, null);
					}
					else {
						DealReserveListener reserveListener = new DealReserveListener(fragment, campaign, nbRestant, nbResa, layoutReserve);
						// put replaces any earlier listener stored under the same campaign id.
						reserveListeners.put(campaign.getId(), reserveListener);
						layoutReserve.setOnClickListener(reserveListener);
					}
				}
			}

		}
	};
	
}
