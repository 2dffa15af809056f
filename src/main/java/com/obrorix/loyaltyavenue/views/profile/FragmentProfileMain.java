/*
 * Hosts a three-page profile screen (preferences, sents, stores) in a ViewPager driven by
 * ActionBarSherlock tabs. onCreate builds the tabs. When no member is stored in preferences, it
 * starts the login for result; otherwise it shows a cancellable progress dialog and executes run
 * on a worker thread. run reads the stored member JSON, favorite groups and local sents, and posts
 * one Message to handler. handler dismisses the dialog and either fills the pager through
 * initTabView or shows an error and finishes. onActivityResult repeats the loading once the login
 * has stored a member.
 */
package com.obrorix.loyaltyavenue.views.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.loyaltyavenue.views.stores.FragmentStores;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class FragmentProfileMain extends LAFragmentActivity implements Runnable, ActionBar.TabListener {

    
    /**
     * Created before each load and dismissed by handler, which assumes it is non-null, so every
     * path that starts run shows it first.
     */
    private ProgressDialog progress;
    /**
     * Written by run on the worker thread and read by initTabView once message 0 arrives.
     */
    private AlphaMember alpha = null;

    /**
     * Created with the activity on the UI thread, so run's result is handled there. what 0 carries
     * an Object[] of favorite groups, sents and the FidelityMember; -1 and -2 both show a toast
     * and close the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the user has cancelled the loading, the activity is finishing: nothing is built.
            if (FragmentProfileMain.this.isFinishing()) {
                return;
            }
            progress.dismiss();
            if (msg.what == 0) {
                initTabView(msg.obj);
            }
            else if (msg.what == -1) {
                Toast.makeText(FragmentProfileMain.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                FragmentProfileMain.this.finish();
            }
            else if (msg.what == -2) {
                // For -2 the toast text comes from the string resource, not from msg.obj.
                Toast.makeText(FragmentProfileMain.this, getString(R.string.errorNetwork), Toast.LENGTH_SHORT).show();
                FragmentProfileMain.this.finish();
            }

        }
    };
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);
        // The three titles follow the same order as the tabs in initActionBar and the pages added
        // in initTabView, so a tab index and a page index name the same section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getString(R.string.LA_menu_options),
                        getString(R.string.LA_myDeals), getString(R.string.LA_myCards));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getSupportActionBar();

        initActionBar();

        // Keeps the tab bar in step when the user swipes; onTabSelected handles the other
        // direction.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // With no connected member, the profile is not loaded here and the login (FirstConnect,
        // which shows Splash) is started instead; onActivityResult loads it once the member logs in.
        if ("".equals(ObrorixUtil.getPreferences(this, "member_connected"))) {
            Intent intent = new Intent(this, FirstConnect.class);
            startActivityForResult(intent, Constants.ACTIVITY_RESULT_CONNECT);
        }
        else {
            // Cancelling the dialog finishes the activity. The worker thread is not stopped, and
            // its message is then dropped by the isFinishing check in handler.
            progress = ProgressDialog.show(FragmentProfileMain.this, getResources().getString(R.string.mobile_loading),
                            getResources().getString(R.string.retrieveProfile), true, true, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    FragmentProfileMain.this.finish();

                                }
                            });
            // run works off the UI thread, so the DAO read and the JSON parsing do not block it.
            Thread t = new Thread(this);
            t.start();
        }

    }

    private void initActionBar() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Each tab shows a custom TextView from createTabView and reports to this activity as its
        // listener.
        actionBar.addTab(actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_menu_options)))
                        .setTabListener(this));
        actionBar.addTab(actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_myDeals))).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setCustomView(createTabView(getString(R.string.LA_myCards))).setTabListener(this));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private View createTabView(String text) {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        // The tabs share 65% of the screen width, three ways, in integer arithmetic: a 720 px
        // screen gives 720*65/100 = 468, then 468/3 = 156 px per tab.
        int width = ((size.x * 65 / 100) / 3);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private void initTabView(Object o) {
        // o must be the Object[] built by run, in the order groups, sents, FidelityMember; any
        // other order fails these casts.
        Object[] obj = (Object[]) o;
        @SuppressWarnings("unchecked")
        List<Group> groups = (List<Group>) obj[0];
        @SuppressWarnings("unchecked")
        List<Sent> favSent = (List<Sent>) obj[1];
        FidelityMember fm = (FidelityMember) obj[2];

        // Converted to an array so the Bundle can store it with putSerializable.
        Group[] groupArray = groups.toArray(new Group[groups.size()]);

        int position = 0;
        // One Bundle instance is passed to all three fragments; position counts 0, 1, 2 in the
        // same order as the tabs.
        Bundle param = new Bundle();
        param.putSerializable("groups", groupArray);
        param.putSerializable("alphaMember", alpha);
        param.putSerializable("fm", fm);
        mSectionsPagerAdapter.addTab(
                        Fragment.instantiate(getApplicationContext(), FragmentPreferences.class.getName(), param),
                        position++);
        // The "sents" key is added only for a non-empty list, so MySents reads null otherwise.
        if (!ObrorixUtil.isEmpty(favSent)) {
            Sent[] sents = favSent.toArray(new Sent[favSent.size()]);
            param.putSerializable("sents", sents);
        }
        mSectionsPagerAdapter.addTab(Fragment.instantiate(getApplicationContext(), MySents.class.getName(), param), position++);
        mSectionsPagerAdapter.addTab(Fragment.instantiate(getApplicationContext(), FragmentStores.class.getName(), param),
                        position++);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    /** Back from the login (request 12): once a member is connected, the profile is loaded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the stored preference decides, and resultCode is not read. If the login ends
        // without storing a member, nothing loads and the pager stays empty.
        if (requestCode == Constants.ACTIVITY_RESULT_CONNECT && !"".equals(ObrorixUtil.getPreferences(this, "member_connected"))) {
            progress = ProgressDialog.show(FragmentProfileMain.this, getResources().getString(R.string.mobile_loading),
                            getResources().getString(R.string.retrieveProfile), true, true, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    FragmentProfileMain.this.finish();

                                }
                            });
            new Thread(this).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass, as onResume and onRestoreInstanceState below do.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void run() {
        // The message is obtained up front. Each branch only fills what and obj, and the single
        // sendToTarget at the end delivers it, including after an exception.
        Message m = Message.obtain(handler);
        try {
            String alphaMembre = ObrorixUtil.getPreferences(FragmentProfileMain.this, "member_connected");
            String fidMembre = ObrorixUtil.getPreferences(FragmentProfileMain.this, "member_la_connected");
            // Both stored JSON strings are required; if either is empty the result is -2, which
            // handler shows with the network error text.
            if (!ObrorixUtil.isEmpty(alphaMembre) && !ObrorixUtil.isEmpty(fidMembre)) {

                List<Group> favGroup = DAOFactory.getGroupsDAO(FragmentProfileMain.this)
                                .findByCrit(new Criteria("favorite", "1"));
                ObjectMapper mapper = new ObjectMapper();
                // Jackson maps the stored JSON strings to the beans, and a parse failure goes to
                // the catch block as -1.
                FidelityMember fm = mapper.readValue(fidMembre, FidelityMember.class);
                alpha = mapper.readValue(alphaMembre, AlphaMember.class);

                // Sents come from local storage here, not from a network request.
                List<Sent> sents = SentController.checkLocalSent(FragmentProfileMain.this);

                m.what = 0;
                m.obj = new Object[] { favGroup, sents, fm };
            }
            else {
                m.what = -2;
                m.obj = getString(R.string.errorNetwork);
            }

        }
        catch (Exception e) {
            // Any exception from the DAO, the parsing or the sent lookup ends as -1 with the
            // connect error text.
            m.what = -1;
            m.obj = getString(R.string.errorConnect);
        }
        m.sendToTarget();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position is used directly as the pager page index.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Nothing to do on unselect or reselect; paging is handled only in onTabSelected.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }
}
