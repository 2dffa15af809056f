/*
 * Builds one list row per Campaign and caches each built row under its position, so later calls
 * for that position return the same view and never use convertView. A row is filled only once,
 * when it is first built. It gets the campaign description as title, the text of the first
 * <p>…</p> block and a discount string. Its image is loaded by a LoadImage task given this adapter
 * as listener, and processLoadImage puts the loaded drawable on the ImageView carried in the
 * result. The campaign field only holds the item of the call in progress.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.util.CampaignUtil;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.common.ImageViewDrawable;

import java.util.List;

public class DealsAdapter extends ArrayAdapter<Campaign> implements LoadImageListener
{
	/**
	 * The same list handed to the superclass, so items.get(position) reads the same element as
	 * getItem(position).
	 */
	private List<Campaign> items;
	private Campaign campaign;
	private Context context;
	/**
	 * Built rows keyed by position; once a position has a row, a later change of the item at that
	 * position is not shown in it.
	 */
	private SparseArray<View> views = new SparseArray<View>();

	public DealsAdapter(Context context, int textViewResourceId, List<Campaign> objects)
	{
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	// private view holder class
	private static class ViewHolder 
	{
		TextView txtTitle;
		TextView txtDescr;
		TextView txtDiscount;
		ImageView img;

	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The cache decides reuse; convertView is ignored, so each position keeps its own view for
		// the life of the adapter.
		View v = views.get(position);

		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.deal_item, null);

			ViewHolder holder = new ViewHolder();
			holder.txtTitle = (TextView) v.findViewById(R.id.titleDeal);
			holder.txtDescr = (TextView) v.findViewById(R.id.descriptionDeal);
			holder.txtDiscount = (TextView) v.findViewById(R.id.dealsDiscount);
			holder.img = (ImageView) v.findViewById(R.id.imageViewDeal);
			v.setTag(holder);

			// load datas
			campaign = items.get(position);

			if (campaign != null) 
			{
				holder.txtTitle.setText(campaign.getDescr());
				String textP = campaign.getShortTextContent();
				if( textP == null) textP = "";
				// Keeps only what lies between the first "<p>" and the first "</p>", e.g. "<p>Two
				// for one</p><c>Weekdays</c>" becomes "Two for one"; text lacking either tag is
				// shown whole.
				if( textP.contains("<p>") && textP.contains("</p>") )
				{
					textP = textP.substring(textP.indexOf("<p>")+3, textP.indexOf("</p>"));
				}
				holder.txtDescr.setText(textP);

				// For the unit "product" only the unit text is shown; any other unit shows the
				// coupon value followed by the text CampaignUtil.getCouponUnits returns for that
				// unit.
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

				holder.txtDiscount.setText(deal);

				new LoadImage(context, this, holder.img).execute(campaign.getImage());
			}
			// Cached even when the campaign is null, so that position keeps an unfilled row.
			views.append(position, v);
		}

		return v;
	}

	@Override
	public void processLoadImage(ImageViewDrawable result) 
	{
		// A null result leaves the ImageView as it was.
		if( result != null )
			result.getImage().setImageDrawable(result.getDrawable());
	}
}
