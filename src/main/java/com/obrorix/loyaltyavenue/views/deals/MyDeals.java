/*
 * Fragment that shows the member's sents in a grid with an empty-state view. The first view is
 * filled from the "sents" array in its arguments; setDirty reloads the list from SentController.
 * loadDealsIntoList either creates the adapter with a fill animation or refills the existing
 * adapter in place.
 */
package com.obrorix.loyaltyavenue.views.deals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SentsAdapter;
import com.obrorix.loyaltyavenue.listener.ListViewSentsListener;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.SentController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyDeals extends Fragment {

	private GridView lv;
	private ProgressBar progress;
	/**
	 * Kept across view recreation, so the arguments are read only the first time a view is
	 * created.
	 */
	private List<Sent> sents;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.my_deals, container, false);

		lv = (GridView) v.findViewById(R.id.listViewDeals);

		TextView empty = (TextView) v.findViewById(android.R.id.empty);
		lv.setEmptyView(empty);
		lv.setOnItemClickListener(new ListViewSentsListener(getActivity(), lv));
		progress = (ProgressBar) v.findViewById(R.id.pbLoading);

		if (sents == null) {
			Sent[] toLoad = null;
			// A missing "sents" key gives an empty list, which leaves the grid showing its empty
			// view.
			toLoad = (Sent[]) getArguments().getSerializable("sents");
			sents = new ArrayList<Sent>();
			if (toLoad != null)
				sents.addAll(Arrays.asList(toLoad));
		}
		loadDealsIntoList(sents);
		return v;

	}

	private void loadDealsIntoList(List<Sent> sents) {
		// Skipped when the fragment is detached, so a setDirty call then changes only the sents
		// field.
		if (getActivity() != null) {
			progress.setVisibility(View.GONE);

			// With no sents and no adapter nothing is bound, and GridView shows the empty view set
			// in onCreateView.
			if (sents != null && (sents.size() > 0 || lv.getAdapter() != null)) {
				// An existing adapter is refilled in place, even with no sents left, so the layout
				// animation only runs on the first fill.
				if (lv.getAdapter() != null) {
					((SentsAdapter) lv.getAdapter()).clear();

					for (Sent s : sents)
						((SentsAdapter) lv.getAdapter()).add(s);

					((SentsAdapter) lv.getAdapter()).notifyDataSetChanged();
				} else {
					SentsAdapter adapter = new SentsAdapter(getActivity(),
							R.layout.sent_item, sents);
					lv.setAdapter(adapter);
					LayoutAnimationController controller = new LayoutAnimationController(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.fill_list));
					lv.setLayoutAnimation(controller);
				}
			}
		}
	}

	/**
	 * Called by the activity after a store change; it replaces the list with local sents and
	 * redraws the grid.
	 */
	public void setDirty() {
		sents = SentController.checkLocalSent(getActivity());
		loadDealsIntoList(sents);
	}

}
