/*
 * Orders a catalog gift for a fidelity member after a click. onClick shows a progress dialog and
 * starts a thread on this object. run posts -1 with no network, and -2 if the item reload returns
 * null or the order replies ERROR; otherwise it posts 0. The handler first dismisses the dialog.
 * On 0 it posts a notification that reopens the Gift screen, sets FragmentGiftsMain.RESERVE_GIFT
 * and finishes the activity; on -1 or -2 it shows a toast.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.gifts.FragmentGiftsMain;
import com.obrorix.loyaltyavenue.views.gifts.Gift;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.controller.ItemController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

public class GiftReserveListener implements OnClickListener, Runnable{

	private Activity activity;
	private Item item;
	private FidelityMember fm;
	
	public GiftReserveListener(Activity activity, Item item, FidelityMember fm) {
		this.activity = activity;
		this.item = item;
		this.fm = fm;
	}

	@Override
	public void onClick(View v) {
		progress = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.mobile_loading));
		Thread t = new Thread(this);
		t.start();		
	}

	/**
	 * Created in onClick before the thread starts, and dismissed by the handler on every message.
	 */
	private ProgressDialog progress;
	@Override
	public void run() {	
		if (!NetworkUtil.isNetworkAvailable(this.activity)) {
			Message.obtain(handler, -1).sendToTarget();
		} else {
			// The reloaded item replaces the field, so the notification carries the fresh copy.
			this.item = ItemController.reload(this.activity, this.item);
			if (this.item == null) {
				Message.obtain(handler, -2).sendToTarget();
			} else {
				ObrorixApiReturn apiReturn = ItemController.makeResa(this.activity, this.item, this.fm);
				// The match is case-sensitive, and a null reply is not ERROR, so it takes the
				// success branch.
				if (apiReturn != null && "ERROR".equals(apiReturn.getCode())) {
					Message.obtain(handler, -2).sendToTarget();
				} else {
					Message.obtain(handler, 0).sendToTarget();
				}
			}
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			if (msg.what == 0) {
				Intent notifIntent = new Intent(activity, Gift.class);
				Bundle b = new Bundle();
				b.putSerializable("item", item);
				b.putSerializable("fm", fm);
				b.putSerializable("isResa", true);
				notifIntent.putExtras(b);
				ObrorixUtil.buildClickableNotification(activity, R.drawable.icon, activity.getString(R.string.app_name), activity.getString(R.string.LA_catalog_validCmd), notifIntent);
				
				FragmentGiftsMain.RESERVE_GIFT = true;
				
				activity.finish();
			} else if (msg.what == -1) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.errorConnect), Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == -2) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.LA_error), Toast.LENGTH_SHORT);
				toast.show();
			}		
		}
	};

}
