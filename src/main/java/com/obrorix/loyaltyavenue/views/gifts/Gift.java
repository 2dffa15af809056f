package com.obrorix.loyaltyavenue.views.gifts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.GiftReserveListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

/**
 * Activity that display the information
 * on a given Gift
 */
public class Gift extends LAActivity implements LoadImageListener {
	/**
	 * Application activity
	 */
	private Activity myActivity;
	/**
	 * Item linked to the current gift
	 */
	private Item item;
	/**
	 * Progress Dialog activity
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift);
		this.myActivity = this;
		
		/* Set the action bar */
		ActionBar actionBar = getSupportActionBar();

		/* Show the UP button in the action bar. */
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		/* Retrieve the item from the intent */
		this.item = (Item)getIntent().getSerializableExtra("item");
		// A missing extra leaves isResa null, which the checks below treat as not reserved.
		Boolean isResa = (Boolean)getIntent().getSerializableExtra("isResa");
		// Must be present, because its points are read unconditionally below.
		FidelityMember fm = (FidelityMember)getIntent().getSerializableExtra("fm");
		
		/* Retrieve the Views */
		ImageView imgItem = (ImageView) findViewById(R.id.imgItem);
		TextView titleItem = (TextView) findViewById(R.id.titleItem);
		TextView descrItem = (TextView) findViewById(R.id.descrItem);
		TextView giftPoints = (TextView) findViewById(R.id.pointsGift);
		TextView stock = (TextView) findViewById(R.id.txtGiftStockNb);
		TextView stockTxt = (TextView) findViewById(R.id.txtGiftStockTxt);
		TextView memberPoints = (TextView) findViewById(R.id.txtMemberPointsNb);
		Button btnReserveGift = (Button) findViewById(R.id.btnReserveGift);		
		
		/* Retrieve the information */
		titleItem.setText(this.item.getDescr());
		descrItem.setText(this.item.getDetail());
		/* Points */
		giftPoints.setText(Integer.toString(this.item.getPoint()));		
		/* Stock */
		if (this.item.getStock() <= 0) {
			stock.setVisibility(View.INVISIBLE);
			stockTxt.setText(getString(R.string.LA_catalog_noStock));
		} else {
			stock.setText(Double.toString(this.item.getStock())); 
		}
		/* Member Points */
		memberPoints.setText(Integer.toString(fm.getNbPoint()));
		
		/* Validation */
		if(fm.getNbPoint() < this.item.getPoint()) {
			btnReserveGift.setEnabled(false);
		} else if (this.item.getStock() <= 0) {
			btnReserveGift.setEnabled(false);
			btnReserveGift.setText(getString(R.string.LA_catalog_noStock));
		} else if(isResa != null && isResa) {
			btnReserveGift.setText(getString(R.string.LA_catalog_itemReserved));
			btnReserveGift.setEnabled(false);
		} else if (!NetworkUtil.isNetworkAvailable(myActivity)) {
			/* No network */
			
			/* Change the text of the button */
			btnReserveGift.setText(getString(R.string.no_connection));
			
			/* Change the icon */
			btnReserveGift.setCompoundDrawablesWithIntrinsicBounds(
					myActivity.getResources().getDrawable(R.drawable.no_connection)
					, null, null, null);
			btnReserveGift.setEnabled(false);
			
		} else {
			/* Set the listener */
			btnReserveGift.setOnClickListener(new GiftReserveListener(this.myActivity, this.item, fm));
		}
		
		/* Retrieve the image */
		String itemImage = this.item.getImage();
		// An item with no image of its own falls back to its group's image. If the group is not
		// found locally, LoadImage is given null.
		if (ObrorixUtil.isEmpty(itemImage)) {
			Group temp = GroupController.getGroup(this.myActivity, this.item.getGroup().getId());
			if (temp != null) {
				itemImage = temp.getImgUrl();
			} else {
				itemImage = null;
			}
		}
		
		new LoadImage(this.myActivity, this, imgItem).execute(itemImage);
	}
	
	/**
	 * When the image has been loaded, 
	 * we dismiss progress dialog and displayed it in the image view
	 */
	@Override
	public void processLoadImage(ImageViewDrawable result) {
		/* Close the progress dialog */
		if(progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		// A null result leaves the image view unchanged.
		if (result != null) {
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}
	
	/**
	 * Fade in and fade out replace the default transition when this screen closes.
	 */
	@Override
	public void finish() {
		/* Override the pending transition */
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		super.finish();
	}	
}
