/*
 * Shows a grid of store groups received as a serialized Group array under "groups", read from the
 * fragment arguments the first time the view is created or from the bundle passed to reload.
 * processLoadGroups copies that array into a list and calls initList, which builds a StoresAdapter
 * over the list and attaches it to the grid; a layout animation is then set on the grid. The
 * scroll listener is given this fragment, whose getters expose the list, the grid and the
 * MAX_GROUPS limit. As the adapter's image listener, processLoadImage puts each loaded drawable
 * into its target ImageView.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.content.Context;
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
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.listener.GroupListOnScroll;
import com.obrorix.loyaltyavenue.listener.ListViewStoresListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentAllStores extends Fragment implements LoadImageListener {

	int mNum;

	/**
	 * Create a new instance of FragmentAllStores, providing "num" as an
	 * argument.
	 */
	static FragmentAllStores newInstance(int num) {
		FragmentAllStores f = new FragmentAllStores();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}
	private StoresAdapter adapter;
	private ArrayList<Group> groups;
	private GridView lv;
	private Context mContext;

	private Group[] paramGroups;
	private ProgressBar progress;
	private TextView empty;

	private Integer maxGroups;

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		// The preference is stored as text with "0" as the default, so a value that does not parse
		// as an integer makes Integer.parseInt throw here.
		this.maxGroups = Integer.parseInt(ObrorixUtil.getPreferences(getActivity(), "MAX_GROUPS", "0"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = this.getActivity();
		View v = inflater.inflate(R.layout.fragment_stores, container, false);
		this.lv = (GridView) v.findViewById(R.id.listViewStores);
		this.empty = (TextView) v.findViewById(android.R.id.empty);
		this.lv.setEmptyView(this.empty);
		this.lv.setOnItemClickListener(new ListViewStoresListener(getActivity(), this.lv));
		this.lv.setOnScrollListener(new GroupListOnScroll(this));

		// The adapter is null only before the first load on this instance; when the view is
		// rebuilt later, initList builds a new adapter over the list already held instead of
		// reading the arguments again.
		if (adapter == null) {
			// newInstance only stores "num", so whoever creates this fragment must also put the
			// "groups" array into its arguments, or Arrays.asList in processLoadGroups gets null
			// and throws.
			this.paramGroups = (Group[]) getArguments().getSerializable("groups");
			processLoadGroups();
		} else {
			initList();
		}

		this.progress = (ProgressBar) v.findViewById(R.id.progressBarStores);
		this.progress.setVisibility(View.GONE);
		return v;
	}

	private void initList() {
		// The grid stays hidden with the locating text in the empty view unless an activity is
		// attached; only then is the adapter swapped in and the grid shown.
		this.lv.setVisibility(View.GONE);
		this.empty.setText(getString(R.string.locating));
		if (getActivity() != null) {
			adapter = new StoresAdapter(mContext, R.layout.store_item, this.groups, this);
			this.lv.setAdapter(adapter);
			this.lv.setVisibility(View.VISIBLE);
			this.empty.setVisibility(View.GONE);
		}
	}

	public void reload(Bundle param) {
		// Replaces the whole list with the new array rather than merging into it.
		this.paramGroups = (Group[]) param.getSerializable("groups");
		processLoadGroups();
	}

	private void processLoadGroups() {
		// Copying into an ArrayList gives a list that can change size, which the fixed-size list
		// from Arrays.asList cannot.
		this.groups = new ArrayList<Group>(Arrays.asList(this.paramGroups));
		initList();

		// Unlike initList, this calls getActivity() without a null check, so it must run while the
		// fragment is attached.
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.fill_list));
		this.lv.setLayoutAnimation(controller);
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	public GridView getLv() {
		return lv;
	}

	public Integer getMaxGroups() {
		return maxGroups;
	}

	@Override
	public void processLoadImage(ImageViewDrawable result) {
		// A null result is ignored, so an image that failed to load leaves the view unchanged.
		if (result != null) {
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}
}
