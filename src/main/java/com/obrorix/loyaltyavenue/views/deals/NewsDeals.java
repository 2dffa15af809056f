/*
 * Shows one deal campaign in a fragment: its texts, discount, remaining and reserved counts,
 * expiry date, share and store links, and a reserve button. The campaign is the first element of
 * the "deals" argument array or, failing that, the first of all stored deals. On the first view
 * creation a worker thread asks SentController whether the deal was already taken and posts the
 * answer to the handler, which runs toggleReserveBtn on the UI thread. When the view is recreated
 * with the campaign already set, toggleReserveBtn is called directly. onActivityResult completes a
 * reservation once the subscribe activity returns OK.
 */
package com.obrorix.loyaltyavenue.views.deals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.DealReserveListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.util.CampaignUtil;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;

public class NewsDeals extends Fragment implements Runnable, LoadImageListener {

	/**
	 * Remaining and reserved counters; they are also handed to DealReserveListener.
	 */
	private TextView nbRestant, nbResa;
	private Campaign campaign;
	/**
	 * -1 means unlimited (nbMaxSent of 0), 0 means none left, and any other value is the count
	 * left; toggleReserveBtn locks the button only on 0.
	 */
	private int restants = 0;
	private LinearLayout layoutReserve;
	private TextView txtBtnReserve;
	/**
	 * Becomes FALSE when onCreateView runs with the campaign already set, so the sent check thread
	 * is started only on the first pass.
	 */
	private Boolean isFirstTime = Boolean.TRUE;
	/**
	 * Filled from the worker thread's SentController.checkSent result, delivered through the
	 * handler.
	 */
	private Boolean isReserve = Boolean.FALSE;

	private Activity myActivity;

	private DealReserveListener reserveListener = null;
	
	/**
	 * Handler() with no looper binds to the thread that builds the fragment, so handleMessage
	 * touches views on that thread; what 0 carries the Boolean reserved flag and what -1 locks the
	 * button with the no-connection text.
	 */
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            	isReserve = (Boolean)msg.obj;
            	toggleReserveBtn();
            } else if (msg.what == -1) {
            	layoutReserve.setClickable(false);
            	layoutReserve.setEnabled(false);
            	txtBtnReserve.setText(getString(R.string.no_connection));
            }
        }
	};
	
	/**
	 * Only "num" goes into the arguments here, so a fragment made this way takes its campaign from
	 * the stored deals fallback.
	 */
	static NewsDeals newInstance(int num) {
		NewsDeals f = new NewsDeals();

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myActivity = getActivity();
        View view = inflater.inflate(R.layout.news_deal, container, false);
        // The campaign field is kept when the same instance inflates a new view, so the lookup is
        // skipped and isFirstTime is cleared.
        if (this.campaign == null) {
        	if (getArguments() != null) {
	        	Campaign[] dealsOTD = (Campaign[])getArguments().getSerializable("deals");
	        	if (dealsOTD != null && dealsOTD.length > 0) {
	        		this.campaign = dealsOTD[0];
	        	}
        	}
			// If neither source yields a deal, the campaign stays null and the inflated layout is
			// returned without any bound data.
			if (this.campaign == null) {
				List<Campaign> deals = DealsController.getAllDeals(this.myActivity);
				if(deals != null && deals.size() > 0) {
					this.campaign = deals.get(0);
				}
			}
		} else {
			isFirstTime = Boolean.FALSE;
		}

		if (this.campaign != null) {
	        ImageView img = (ImageView) view.findViewById(R.id.ic_deal);
	        TextView shopTitle = (TextView) view.findViewById(R.id.txtTitleShopName);
	        TextView title = (TextView) view.findViewById(R.id.txtTitleDeal);
	        TextView descr = (TextView)view.findViewById(R.id.txtDealBrief);
	        TextView condition = (TextView)view.findViewById(R.id.txtDealCondition);
	        TextView discount = (TextView) view.findViewById(R.id.dealsDiscount);
	        this.nbRestant = (TextView) view.findViewById(R.id.txtNbRestant);
	        this.nbResa = (TextView) view.findViewById(R.id.txtNbResa);
	        TextView dateUntil = (TextView) view.findViewById(R.id.txtDateUntil);
	        
	        ImageView imgShare = (ImageView)view.findViewById(R.id.imgShare);
	    	imgShare.setOnClickListener(new View.OnClickListener() {          
				@Override
				public void onClick(View v) {
	            	Intent share = new Intent(Intent.ACTION_SEND);
	            	share.setType("text/plain");
	            	share.putExtra(Intent.EXTRA_TEXT, myActivity.getString(R.string.profitDeal,  campaign.getDescr(), getString(R.string.app_name)));
	            	startActivity(Intent.createChooser(share, myActivity.getString(R.string.shareVia)));
				}
			});

	        if (this.campaign.getGroup() != null) {
	        	shopTitle.setText(this.campaign.getGroup().getSalesDescr());
		        shopTitle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(myActivity, FragmentStoreMain.class);
						intent.putExtra("group", campaign.getGroup());
						myActivity.startActivity(intent);
					}
				});
	        } else {
	        	shopTitle.setVisibility(View.GONE);
	        }
	        title.setText(this.campaign.getDescr());

	        // A deal without text shows an empty description and condition.
	        String fullText = this.campaign.getShortTextContent() != null ? this.campaign.getShortTextContent() : "";
	        String textP = fullText, textC = fullText;
	        // Tags are found by first occurrence; for "<p>Half price</p><c>Weekdays</c>" the
	        // description is "Half price" and the condition "Weekdays". Without the p tags the
	        // whole text is the description; without the c tags the condition is empty.
	        if (textP.contains("<p>") && textP.contains("</p>")) {
	        	textP = textP.substring(textP.indexOf("<p>")+3, textP.indexOf("</p>"));
	        }
	        if (textC.contains("<c>") && textC.contains("</c>")) {
	        	textC = textC.substring(textC.indexOf("<c>")+3, textC.indexOf("</c>"));
	        } else {
	        	textC = "";
	        }

	        descr.setText(textP);
	        condition.setText(textC);
	        String deal = this.campaign.getCouponValue();
	        // For the "product" unit only the unit text is shown; for any other unit the value is
	        // prefixed, e.g. "10" followed by that unit's text.
	        if ("product".equals(this.campaign.getCouponUnit())) {
	        	deal = CampaignUtil.getCouponUnits(myActivity, this.campaign.getCouponUnit());
	        } else {
	        	deal = deal + CampaignUtil.getCouponUnits(myActivity, this.campaign.getCouponUnit());
	        }
	        discount.setText(deal);

	        // Image
            LoadImage task = new LoadImage(myActivity, this, img);
            task.execute(new String[] {this.campaign.getImage()});

	        String nbRestants;
	        // A maximum of 0 means unlimited and shows the locale's infinity symbol. Otherwise,
	        // with a maximum of 50, 48 sent gives 2 left, and 55 sent is clamped to 0.
	        if (this.campaign.getNbMaxSent() == 0) {
	        	this.restants = -1;
	        	nbRestants = (new DecimalFormatSymbols().getInfinity());	        	
	        } else {
	        	this.restants = this.campaign.getNbMaxSent() - this.campaign.getNbSent();
	        	this.restants = this.restants < 0 ? 0 : this.restants;
		        nbRestants = ""+this.restants;
	        }
	        this.nbRestant.setText(nbRestants);
	        this.nbResa.setText(""+(this.campaign.getNbSent()<0?0:this.campaign.getNbSent()));
	        dateUntil.setText(ObrorixUtil.formatDate(this.campaign.getDateValidUntil()));
	        
	        this.layoutReserve = (LinearLayout)view.findViewById(R.id.layoutReserve);
	        // Hidden until its state is known, either right below or after the sent check returns.
	        layoutReserve.setVisibility(View.GONE);
	        this.txtBtnReserve = (TextView) view.findViewById(R.id.txtBtnReserve);

	    	// An expired deal gets a visible, disabled too-late button and no sent check is
	    	// started.
	    	if (this.campaign.getDateValidUntil().before(new Date())) {
	    		layoutReserve.setClickable(false);
	        	layoutReserve.setEnabled(false);
	        	layoutReserve.setVisibility(View.VISIBLE);
	        	txtBtnReserve.setText(myActivity.getString(R.string.mot_tooLate));
	        	txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_error), null, null, null);
	    	} else if (this.isFirstTime) {
				// Runs run() off the UI thread; its result comes back through the handler.
				Thread process = new Thread(this);
		        process.start();        
	    	} else {
	    		toggleReserveBtn();
	    	}
		}
         
        return view;
	}
	
	/**
	 * Checks run in order: no network, then already reserved or none left, then expiry, and only
	 * then is the button made reservable. An unlimited deal (restants -1) never counts as sold
	 * out.
	 */
	private void toggleReserveBtn() {		
		layoutReserve.setVisibility(View.VISIBLE);
		if (!NetworkUtil.isNetworkAvailable(myActivity)) {
        	layoutReserve.setClickable(false);
        	layoutReserve.setEnabled(false);
        	txtBtnReserve.setText(myActivity.getString(R.string.no_connection));
        	txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_connection, 0, 0, 0);
		} else if (isReserve || this.restants == 0) {
        	layoutReserve.setClickable(false);
        	layoutReserve.setEnabled(false);
        	// A user who already reserved sees "already taken" even when restants is 0; "too late"
        	// with the error icon is only for a sold-out deal not reserved by this user.
        	if (!isReserve && this.restants == 0) {
            	txtBtnReserve.setText(myActivity.getString(R.string.mot_tooLate));
            	txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(myActivity.getResources().getDrawable(R.drawable.ic_error), null, null, null);
        	} else {
            	txtBtnReserve.setText(myActivity.getString(R.string.mot_alreadyTaken));
        	}
		} else if (this.campaign.getDateValidUntil().before(new Date())) {
        	txtBtnReserve.setText(myActivity.getString(R.string.mot_tooLate));
        	txtBtnReserve.setCompoundDrawablesWithIntrinsicBounds(myActivity.getResources().getDrawable(R.drawable.ic_error), null, null, null);
		} else {
	        txtBtnReserve.setText(myActivity.getString(R.string.LA_doResa));
	        // Kept in a field so onActivityResult can call doReserve on this same listener.
	        this.reserveListener = new DealReserveListener(this, campaign, nbRestant, nbResa, layoutReserve);
        	layoutReserve.setOnClickListener(this.reserveListener);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("LOYALTY_AVENUE","onActivityResult NewsDeal "+requestCode+" "+resultCode);
		// Acts only after toggleReserveBtn reached the reservable branch, since the listener is
		// null until then.
		if (requestCode == Constants.ACTIVITY_RESULT_SUBSCRIBE && this.reserveListener != null) {
			if(resultCode == Activity.RESULT_OK){
	        	this.reserveListener.doReserve();
	        }
		}
	}
	
	@Override
	public void processLoadImage(ImageViewDrawable result) {
		// A null result leaves the image view unchanged.
		if (result != null) {
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}

	@Override
	public void run() {
		// Runs on the worker thread; the Boolean goes as the message object with what 0, which the
		// handler casts back.
		Boolean check = SentController.checkSent(this.myActivity, this.campaign);
        Message.obtain(handler, 0, check).sendToTarget();
	}
}
