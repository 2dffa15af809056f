/*
 * Shows the details of one stored group: the first group whose "favorite" field is "0", plus the
 * first address stored under that group's uid. The text views are filled from the group, an
 * address text is built from the non-empty parts, and tapping the address opens a geo URI. The
 * logo is read from the app's private files as the group's image name plus ".png". Any exception
 * during this is logged and the partly filled view is still returned.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class FragmentNews extends Fragment {

	int mNum;

	/**
	 * Create a new instance of FragmentNews, providing "num" as an
	 * argument.
	 */
	static FragmentNews newInstance(int num) {
		FragmentNews f = new FragmentNews();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the number defaults to 1; it is not read anywhere else in this class.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_news, container, false);
		try {
			// get(0) throws when no group matches, which the outer catch logs, leaving the layout
			// unfilled.
			final Group g = DAOFactory.getGroupsDAO(getActivity()).filteredFind("favorite", "0").get(0);
			// The stored group comes without its address, which is stored under the group's uid
			List<Address> addresses = DAOFactory.getAddressDAO(getActivity()).filteredFind("idParent", g.getUid());
			// Only the first address is used, even if several are stored under the uid.
			if (addresses.size() > 0) {
				g.setAddress(addresses.get(0));
			}

			// setting value to each text view
			TextView txtDescr = (TextView) v.findViewById(R.id.txtDescr);
			txtDescr.setText(g.getSalesDescr());
			TextView txtBrief = (TextView) v.findViewById(R.id.txtBrief);
			txtBrief.setText(g.getCompanyBrief());
			TextView txtActivity = (TextView) v.findViewById(R.id.txtActivity);
			txtActivity.setText(g.getTags());
			TextView txtAddress = (TextView) v.findViewById(R.id.txtAddress);
			LinearLayout layoutAddress = (LinearLayout) v.findViewById(R.id.layoutAddress);
			if (g.getAddress() != null) {
				// Each non-empty part is added with its separator; for example line1 "A", an empty
				// line2, zip "Z" and town "T" give "A\nZ T\n".
				String address = "";
				if (!ObrorixUtil.isEmpty(g.getAddress().getLine1())) {
					address += g.getAddress().getLine1() + "\n";
				}
				if (!ObrorixUtil.isEmpty(g.getAddress().getLine2())) {
					address += g.getAddress().getLine2() + "\n";
				}
				if (!ObrorixUtil.isEmpty(g.getAddress().getZip())) {
					address += g.getAddress().getZip() + " ";
				}
				if (!ObrorixUtil.isEmpty(g.getAddress().getTown())) {
					address += g.getAddress().getTown() + "\n";
				}
				txtAddress.setText(address);

				layoutAddress.setOnClickListener(new View.OnClickListener() {

					// With latitude 1.5, longitude 2.5 and sales description "Shop One" the URI is
					// "geo:1.5,2.5?q=Shop+One".
					@Override
					public void onClick(View arg0) {
						// Without both coordinates the map is searched by name from 0,0, as in Store.
						String uri = "geo:" + (g.getAddress().getClat() == null || g.getAddress().getClong() == null ? "0,0"
								: g.getAddress().getClat() + "," + g.getAddress().getClong()) + "?q="
								+ g.getSalesDescr().replace(" ", "+");
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
					}
				});
			} else {
				// Without an address the whole address block is hidden, so no map link can be
				// tapped.
				layoutAddress.setVisibility(View.GONE);
			}

			TextView txtTel = (TextView) v.findViewById(R.id.txtTel);
			txtTel.setText(g.getTel());
			TextView txtWeb = (TextView) v.findViewById(R.id.txtWeb);
			txtWeb.setText(g.getWebSite());

			Drawable thumbDrawable = null;
			ImageView logoGroup = (ImageView) v.findViewById(R.id.imgGroup);
			// setting image
			try {
				// A missing file only leaves the logo empty; an IOException from close() is caught
				// by the outer catch.
				FileInputStream fis = getActivity().openFileInput(g.getImage() + ".png");
				thumbDrawable = BitmapDrawable.createFromStream(fis, "src");
				logoGroup.setImageDrawable(thumbDrawable);
				fis.close();
			} catch (FileNotFoundException e) {
				// Image not downloaded yet || not exists
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", e.getMessage(), e);
		}

		return v;
	}
}
