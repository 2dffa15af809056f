/*
 * Home screen: image buttons open stores, profile and deals, and either gifts or check-in
 * depending on the manage_gift resource flag. Each resume routes NFC tags to Checkin while the
 * screen is in front, and tints the action bar and buttons with the saved APP_COLOR.
 * checkFirstTime runs both on creation and on each new intent. It redirects to FirstConnect while
 * FIRST_LAUNCH is empty; otherwise it makes sure the shared LoadMainThread is running.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.thread.LoadMainThread;
import com.obrorix.loyaltyavenue.views.deals.FragmentDealsMain;
import com.obrorix.loyaltyavenue.views.gifts.FragmentGiftsMain;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.loyaltyavenue.views.profile.FragmentProfileMain;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoresMain;
import com.obrorix.smartLib.util.ObrorixUtil;

public class Main extends LAActivity{
    /**
     * Alias for this activity, used inside the anonymous listeners, where this refers to the
     * listener.
     */
    private Activity myActivity;
    private ActionBar actionBar;
    private ImageView btnStore, btnCheckIn, btnProfile, btnGift, btnDeals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;
        setContentView(R.layout.main);
        actionBar = getSupportActionBar();

        btnStore = (ImageView) findViewById(R.id.btnstore);
        btnStore.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myActivity, FragmentStoresMain.class);
                startActivity(intent);
            }
        });

        btnProfile = (ImageView) findViewById(R.id.btnprofile);
        btnProfile.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myActivity, FragmentProfileMain.class);
                startActivity(intent);
            }
        });

        //Gift module
        btnCheckIn = (ImageView) findViewById(R.id.btncheckin);
        btnGift = (ImageView) findViewById(R.id.btngift);
        // Exactly one of the gift and check-in buttons, with its label, stays visible. The hidden
        // one gets no click listener.
        if (getResources().getBoolean(R.bool.manage_gift)){
            btnCheckIn.setVisibility(View.GONE);
            findViewById(R.id.txtcheckin).setVisibility(View.GONE);
            btnGift.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(myActivity, FragmentGiftsMain.class);
                    startActivity(intent);
                }
            });
        } else {
            btnGift.setVisibility(View.GONE);
            findViewById(R.id.txtgift).setVisibility(View.GONE);
            btnCheckIn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Main.this, PresentMe.class);
                    startActivity(intent);
                }
            });
        }

        btnDeals = (ImageView) findViewById(R.id.btndeals);
        btnDeals.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myActivity, FragmentDealsMain.class);
                startActivity(intent);
            }
        });

        checkFirstTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkFirstTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP lets an existing top Checkin instance receive the tag intent instead of a new
        // instance being created.
        PendingIntent pendingIntent = PendingIntent.getActivity(myActivity, 0,
                new Intent(myActivity, Checkin.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(myActivity);
        if(nfc == null){
            Log.i("LOYALTY_AVENUE","No NFC on this device");
        } else {
            nfc.enableForegroundDispatch(myActivity, pendingIntent, null, null);
        }

        // The colour is stored as a signed decimal string. For example, 0xFF336699 is saved as
        // "-13408615", and Integer.parseInt below reads it back to the same int. Without a saved
        // value, the APP_COLOR resource is used.
        String strColor = ObrorixUtil.getPreferences(myActivity, "APP_COLOR", Integer.toString(this.getResources().getColor(com.obrorix.loyaltyavenue.R.color.APP_COLOR)));
        // Tinting only happens when the manage_main_color flag is on. Otherwise the layout's own
        // colours stay.
        if(!ObrorixUtil.isEmpty(strColor) && getResources().getBoolean(R.bool.manage_main_color)){
            int color = Integer.parseInt(strColor);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // SRC_ATOP paints the colour only over the icon's opaque pixels, keeping its shape.
            // Both the gift and check-in buttons are tinted even though one of them is hidden.
            btnDeals.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            btnStore.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            btnCheckIn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            btnGift.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            btnProfile.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void checkFirstTime(){
        // Runs on every call: the wallets name is rewritten and both last-update times are
        // cleared, so the next load starts without them.
        ObrorixUtil.setPreferences(myActivity, "WALLETS", getString(R.string.wallets_name));
        ObrorixUtil.removePreference(myActivity, "last_update_time");
        ObrorixUtil.removePreference(myActivity, "last_deals_update_time");

        // An empty FIRST_LAUNCH means no completed first connection (logout also clears it). This
        // screen then finishes so that back does not return to it.
        if (ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(myActivity, "FIRST_LAUNCH", ""))) {
            Intent intent = new Intent(myActivity, FirstConnect.class);
            startActivity(intent);
            finish();
        } else {
            // A Java Thread can be started only once. A shared instance that is not alive but has
            // left the NEW state has already run, so a fresh instance is requested before start. A
            // running instance is left alone.
            LoadMainThread t = LoadMainThread.getInstance(myActivity);
            if(!t.isAlive()){
                if(!Thread.State.NEW.equals(t.getState())){
                    t = LoadMainThread.getNewInstance(myActivity);
                }
                t.start();
            }
        }
    }
}
