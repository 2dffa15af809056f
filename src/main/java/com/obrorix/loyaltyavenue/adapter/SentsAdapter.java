/*
 * Binds Sent coupons into rows, reusing convertView without a cache, so each call resets every
 * visible property. An expired sent turns grey with the expired text. A current one is black and
 * shows its end date, and one without an end date hides the description. When the sent has a
 * campaign, its discount string is shown and its image loads through a LoadImage task kept as the
 * ImageView tag, so a later bind of the same view can cancel it. The sent field only holds the
 * item of the call in progress.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

public class SentsAdapter extends ArrayAdapter<Sent> implements LoadImageListener
{
	private List<Sent> items;
	private Sent sent;
	private Context context;

	public SentsAdapter(Context context, int textViewResourceId, List<Sent> objects)
	{
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// ListView's recycled row is rebound in place; a new one is inflated only when none is
		// offered.
		View v = convertView;

		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sent_item, null);
		}

		// load datas
		sent = items.get(position);

		// A null entry returns the view untouched, so a reused row would keep its earlier content.
		if (sent != null) 
		{
			ImageView img = (ImageView) v.findViewById(R.id.imageViewSent);
			TextView title = (TextView) v.findViewById(R.id.titleSent);
			TextView descr = (TextView) v.findViewById(R.id.descriptionSent);
			TextView sentDiscount = (TextView) v.findViewById(R.id.sentDiscount);

			title.setText(sent.getMessage());
			// A reused row may come from a sent whose description or discount was hidden, and may
			// still show that sent's image or await its load.
			descr.setVisibility(View.VISIBLE);
			sentDiscount.setVisibility(View.VISIBLE);
			if( img.getTag() != null )
				((LoadImage) img.getTag()).cancel(false);
			img.setImageDrawable(null);
			// Expired means the end date is strictly before now; an end date of yesterday greys
			// the row, one of tomorrow shows "valid until" that date.
			if( sent.getEndDate() != null && sent.getEndDate().before(new Date()) )
			{
				title.setTextColor(Color.rgb(150, 150, 150));
				descr.setTextColor(Color.rgb(150, 150, 150));
				descr.setText(context.getString(R.string.expiredCoupon));
			}
			else
			{
				// Set back to black because a reused row may still be grey from an expired sent.
				title.setTextColor(Color.BLACK);
				if( sent.getEndDate() != null )
				{
					descr.setTextColor(Color.BLACK);
					descr.setText(context.getString(R.string.validUntil,
							ObrorixUtil.formatDate(sent.getEndDate())));
				}
				else
				{
					// With no end date there is nothing to show under the title.
					descr.setVisibility(View.GONE);
				}
			}

			if( sent.getCampaign() != null )
			{
				Campaign campaign = sent.getCampaign();
				String url = campaign.getImage();

				// Loads asynchronously. The image is set in processLoadImage, unless the row is
				// bound again first.
				img.setTag(new LoadImage(context, this, img).execute(url));

				// For the unit "product" only the unit text is shown; otherwise the coupon value
				// is followed by the unit text from CampaignUtil.
				String deal = sent.getCampaign().getCouponValue();
				if( "product".equals(campaign.getCouponUnit()) )
				{
					// article
					deal = CampaignUtil.getCouponUnits(context, campaign.getCouponUnit());
				}
				else
				{
					deal += CampaignUtil.getCouponUnits(context, campaign.getCouponUnit());				
				}

				sentDiscount.setText(deal);
			}
			else
			{
				// no campaign on this sent
				Log.d("SMART_LIB", "No campaigne on sent !?!");
				// Hides the discount; the ImageView was already cleared above and no load is
				// started.
				sentDiscount.setVisibility(View.GONE);
			}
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
