/*
 * Binds a store's Campaign deals into reused rows, setting every field on each call. It shows the
 * <p> text as description and the <c> text as conditions, the discount, the remaining and reserved
 * counts, the validity date and a share button. Each bind starts a new Thread running
 * CheckReservedDeal with the row's reserve views, the remaining count and the shared
 * reserveListeners array. doReserve later looks a campaign id up in that array. The view fields,
 * campaign and restants are scratch values overwritten by each bind. The fragment must be
 * attached, since its activity is the context.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.DealReserveListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.CheckReservedDeal;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.util.CampaignUtil;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.text.DecimalFormatSymbols;
import java.util.List;

public class StoreDealsAdapter extends ArrayAdapter<Campaign> implements LoadImageListener
{
	/**
	 * These view fields point at the row bound last; every getView overwrites them.
	 */
	private TextView nbRestant;
	private TextView nbResa;
	private List<Campaign> items;
	private TextView title;
	private TextView descr;
	private TextView discount;
	private TextView condition;
	private TextView dateUntil;
	private Campaign campaign;
	private Context context;
	private ImageView img;
	private ImageView imgShare;

	private LinearLayout layoutReserve;
	private TextView txtBtnReserve;

	private Fragment fragment;
	/**
	 * Shared with every CheckReservedDeal started here; doReserve reads it by campaign id, and
	 * this class itself only reads it.
	 */
	private SparseArray<DealReserveListener> reserveListeners = new SparseArray<DealReserveListener>(0);
	/**
	 * Remaining sends of the row being bound: -1 for no limit, otherwise zero or more.
	 */
	private int restants = 0;

	public StoreDealsAdapter(Fragment fragment, int textViewResourceId, List<Campaign> objects)
	{
		super(fragment.getActivity(), textViewResourceId, objects);
		this.fragment = fragment;
		this.items = objects;
		this.context = fragment.getActivity();
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.store_deal_item, null);
		}

		// load datas
		campaign = items.get(position);

		if (campaign != null) 
		{
			img = (ImageView) v.findViewById(R.id.ic_deal);
			title = (TextView) v.findViewById(R.id.txtTitleDeal);
			descr = (TextView) v.findViewById(R.id.txtDealBrief);
			condition = (TextView) v.findViewById(R.id.txtDealCondition);
			nbRestant = (TextView) v.findViewById(R.id.txtNbRestant);
			nbResa = (TextView) v.findViewById(R.id.txtNbResa);
			discount = (TextView) v.findViewById(R.id.dealsDiscount);
			dateUntil = (TextView) v.findViewById(R.id.txtDateUntil);       
			imgShare = (ImageView) v.findViewById(R.id.imgShare);

			title.setText(campaign.getDescr());
			String fullText;
			// A missing short text becomes "", so both tag searches below work on a string.
			if( campaign.getShortTextContent() != null )
			{
				fullText = campaign.getShortTextContent();
			}
			else
			{
				fullText = "";
			}
			String textP = fullText;
			// Description is the first <p> block, or the whole text when either tag is absent.
			if( textP.contains("<p>") && textP.contains("</p>") )
			{
				textP = textP.substring(textP.indexOf("<p>")+3, textP.indexOf("</p>"));
			}

			String textC = fullText;
			// Conditions are the first <c> block, or empty when either tag is absent; e.g. "Plain
			// offer" gives description "Plain offer" and no conditions.
			if( textC.contains("<c>") && textC.contains("</c>") )
			{
				textC = textC.substring(textC.indexOf("<c>")+3, textC.indexOf("</c>"));
			}
			else
			{
				textC = "";
			}

			descr.setText(textP);
			condition.setText(textC);

			String deal = campaign.getCouponValue();
			if( "product".equals(campaign.getCouponUnit()) )
			{
				// article
				deal = CampaignUtil.getCouponUnits(context, campaign.getCouponUnit());
			}
			else
			{
				deal += CampaignUtil.getCouponUnits(context, campaign.getCouponUnit());				
			}

			discount.setText(deal);

			// A reused row drops the image of its earlier deal and any load still running for it.
			if( img.getTag() != null )
				((LoadImage) img.getTag()).cancel(false);
			img.setImageDrawable(null);
			img.setTag(new LoadImage(context, this, img).execute(campaign.getImage()));

			String nbRestants;
			// A maximum of 0 means unlimited: restants becomes -1 and the default locale's
			// infinity symbol is shown.
			if( campaign.getNbMaxSent() == 0 )
			{
				// no limit
				restants = -1;
				nbRestants = (new DecimalFormatSymbols()).getInfinity();
			}
			else
			{
				// E.g. maximum 50 with 48 sent leaves 2; with 55 sent it would be -5, shown as 0.
				restants = (campaign.getNbMaxSent() - campaign.getNbSent());
				restants = restants < 0 ? 0 : restants;
				nbRestants = ""+restants;
			}
			nbRestant.setText(nbRestants);

			// A negative sent count is shown as 0.
			nbResa.setText(""+( campaign.getNbSent() < 0 ? 0 : campaign.getNbSent()));

			dateUntil.setText(ObrorixUtil.formatDate(campaign.getDateValidUntil()));

			// A final copy for the click listener, because the campaign field is overwritten by
			// the next bind.
			final Campaign sharedCampaign = campaign;
			// Each bind replaces the listener, so a reused row shares the deal it shows now.
			imgShare.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// we can share it !
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					// get sharing text
					sharingIntent.putExtra(Intent.EXTRA_TEXT, 
							context.getString(R.string.profitDeal, 
									sharedCampaign.getDescr(),
									context.getString(R.string.app_name)));
					context.startActivity(
							Intent.createChooser(sharingIntent, context.getString(R.string.shareVia)));  
				}
			});

			layoutReserve = (LinearLayout) v.findViewById(R.id.layoutReserve);
			// Reservation stays hidden until CheckReservedDeal decides. It is reset here because a
			// reused row may have shown it. The tag names the deal the row shows now.
			layoutReserve.setVisibility(View.GONE);
			layoutReserve.setTag(campaign);
			txtBtnReserve = (TextView) v.findViewById(R.id.txtBtnReserve);

			// Runs CheckReservedDeal on a new Thread for every bind, handing it this row's views
			// and the restants value computed above.
			Thread process =  new Thread(new CheckReservedDeal(
					fragment, 
					campaign, 
					restants, 
					layoutReserve, 
					txtBtnReserve, 
					nbRestant, 
					nbResa, 
					reserveListeners));
			process.start();
		}

		return v;
	}

	/**
	 * Forwards to the listener stored for this campaign id; an id with no listener does nothing.
	 */
	public void doReserve(int idCampaign)
	{
		Log.d("SMART_LIB", "doReserve, idCampaign="+idCampaign);
		if(reserveListeners.get(idCampaign) != null)
		{
			Log.d("SMART_LIB", "doReserve, idCampaign OK");
			reserveListeners.get(idCampaign).doReserve();
		}
	}

	@Override
	public void processLoadImage(ImageViewDrawable result) 
	{
		// A null result leaves the ImageView as it was.
		if( result != null )
			result.getImage().setImageDrawable(result.getDrawable());
	}
}
