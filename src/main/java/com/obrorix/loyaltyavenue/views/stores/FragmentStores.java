/*
 * Shows a grid of groups. On the first view creation it takes the "groups" array from the
 * arguments, sorts it with GroupController and binds it to a StoresAdapter using the store_item2
 * layout; later view creations rebind the list it already holds. setDirty() replaces the list with
 * the groups whose "favorite" is "1", and setDirty(Group) adds one group and re-sorts by sales
 * description. The long-click listener gets this fragment so it can call these methods.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.listener.ListViewStoresListener;
import com.obrorix.loyaltyavenue.listener.ListViewStoresLongListener;
import com.obrorix.loyaltyavenue.listener.LoadGroupCardImageListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FragmentStores extends Fragment implements LoadGroupCardImageListener {

	/**
	 * Create a new instance of FragmentStores, providing "num" as an
	 * argument.
	 */
	static FragmentStores newInstance(int num) {
		FragmentStores f = new FragmentStores();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	private StoresAdapter adapter;

	private List<Group> groups;
	private GridView lv;
	private Context mContext;

	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		View v = inflater.inflate(R.layout.fragment_stores, container, false);

		// load progress bar
		this.progress = (ProgressBar) v.findViewById(R.id.progressBarStores);

		// lv is null only on the first view creation; afterwards the kept list is bound to the
		// newly inflated grid.
		if (this.lv == null) {
			this.lv = (GridView) v.findViewById(R.id.listViewStores);
			processLoadGroups();
		} else {
			this.progress.setVisibility(View.GONE);
			this.lv = (GridView) v.findViewById(R.id.listViewStores);
			loadList();
		}

		this.lv.setOnItemClickListener(new ListViewStoresListener(getActivity(), this.lv, Boolean.TRUE));
		this.lv.setOnItemLongClickListener(new ListViewStoresLongListener(this, this.lv, true));

		return v;
	}

	private void loadList() {
		// An empty list hides the grid and sets no adapter, which setDirty(Group) checks for.
		if (this.groups.size() > 0) {
			try {
				// Set adapter
				if (getActivity() == null) {
					// This return skips the line that hides the progress bar, so it stays visible
					// when no activity is attached.
					return;
				}

				adapter = new StoresAdapter(mContext, R.layout.store_item2, this.groups, this);

				this.lv.setAdapter(adapter);
				this.lv.setVisibility(View.VISIBLE);

			} catch (NullPointerException npe) {
				Log.e("FragmentStores", "Error - " + npe.getMessage());
			}
		} else {
			this.lv.setVisibility(View.GONE);
		}
		this.progress.setVisibility(View.GONE);
	}

	public void processLoadGroups() {
		// A list that can grow, as setDirty(Group) adds to it through the adapter.
		this.groups = new ArrayList<Group>(Arrays.asList((Group[]) getArguments().getSerializable("groups")));
		this.groups = GroupController.sort(this.groups);

		// load data in list
		loadList();
	}

	public void setDirty() {
		// The query result replaces the list completely, and loadList builds a fresh adapter over
		// it.
		this.groups = DAOFactory.getGroupsDAO(mContext).findByCrit(new Criteria("favorite", "1"));
		loadList();
	}

	public void setDirty(Group toAdd) {
		// An empty list has no adapter yet: the group is added to the list, which is then loaded.
		if (this.lv.getAdapter() == null) {
			// Adding to this.groups works because processLoadGroups stored an ArrayList; after
			// setDirty() the list comes from the DAO instead.
			this.groups.add(toAdd);
			loadList();
			return;
		}
		((StoresAdapter) this.lv.getAdapter()).add(toAdd);
		((StoresAdapter) this.lv.getAdapter()).notifyDataSetChanged();
		((StoresAdapter) this.lv.getAdapter()).sort(new Comparator<Group>() {

			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null sales
			// description throws here.
			@Override
			public int compare(Group lhs, Group rhs) {
				return lhs.getSalesDescr().compareTo(rhs.getSalesDescr());
			}
		});
	}

	@Override
	public void processResult(Card obj) {
		// The bitmap is applied only when the card, its image view and its background are all
		// present.
		if (obj != null && obj.getImage() != null && obj.getBackground() != null) {
			obj.getImage().setImageBitmap(obj.getBackground());
		}
	}

}
