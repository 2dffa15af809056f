/*
 * Shows the member's sents in a grid, taking them from the "sents" argument as a Sent array.
 * onCreateView binds the grid, its empty view and its item click listener. It then passes the list
 * to loadDealsIntoList, which hides the progress bar and either fills a new SentsAdapter or
 * refills the existing one.
 */
package com.obrorix.loyaltyavenue.views.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SentsAdapter;
import com.obrorix.loyaltyavenue.listener.ListViewSentsListener;
import com.obrorix.smartLib.bean.Sent;

import java.util.Arrays;
import java.util.List;

public class MySents extends Fragment {

    private GridView lv;
    /**
     * Held on the fragment, not the view, so a recreated view reuses it instead of reading the
     * arguments again.
     */
    private List<Sent> sents;

    private ProgressBar progress;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                sents = (List<Sent>) msg.obj;
                loadDealsIntoList(sents);
            }
            else if (msg.what == -1) {
                Toast.makeText(getActivity(), getString(R.string.errorGetCoupon), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_deals, container, false);
        lv = (GridView) v.findViewById(R.id.listViewDeals);

        TextView empty = (TextView) v.findViewById(android.R.id.empty);

        // The grid shows this text whenever it has no adapter or no items, which covers the case
        // where no sents were passed.
        lv.setEmptyView(empty);

        // The listener receives the grid as well as the activity.
        lv.setOnItemClickListener(new ListViewSentsListener(getActivity(), lv));
        progress = (ProgressBar) v.findViewById(R.id.pbLoading);
        // Arguments are read only while no list is held; a missing or null "sents" array leaves
        // the list null.
        if (sents == null) {
            Sent[] s = (Sent[]) this.getArguments().getSerializable("sents");
            if (s != null) {
                sents = Arrays.asList(s);
            }
        }
        loadDealsIntoList(sents);
        return v;
    }

    /**
     * Does nothing while the fragment is detached. The progress bar is hidden even for a null or
     * empty list; then no adapter is set and the empty view shows.
     */
    private void loadDealsIntoList(List<Sent> sents) {
        if (getActivity() != null) {
            progress.setVisibility(View.GONE);
            if (sents != null && sents.size() > 0) {
                // An existing adapter is cleared, refilled and notified rather than replaced, so
                // the layout animation below is set up only with the first adapter.
                if (lv.getAdapter() != null) {
                    ((SentsAdapter) lv.getAdapter()).clear();
                    for (Sent s : sents) {
                        ((SentsAdapter) lv.getAdapter()).add(s);
                    }
                    ((SentsAdapter) lv.getAdapter()).notifyDataSetChanged();
                }
                else {
                    SentsAdapter adapter = new SentsAdapter(getActivity(), R.layout.sent_item, sents);
                    lv.setAdapter(adapter);
                    LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(),
                                    R.anim.fill_list));
                    lv.setLayoutAnimation(controller);
                }
            }
        }
    }
}
