/*
 * Base activity for the app's fragment screens. It can show the shared main menu and route its
 * items to help, about, configuration or logout. It can also take NFC foreground dispatch while
 * resumed. The two constructor flags fix both behaviours per subclass. Dispatch is enabled in
 * onResume and disabled in onPause. A tag that arrives through onNewIntent is passed to the
 * fragment in R.id.fragment when that fragment is an LAFragment.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.smartLib.util.ObrorixUtil;

public abstract class LAFragmentActivity extends SherlockFragmentActivity {

    private boolean hasMenu = false;
    private boolean listenNfc = false;

    /**
     * The default constructor shows the menu and ignores NFC.
     */
    public LAFragmentActivity(){
        this(true, false);
    }

    public LAFragmentActivity(boolean hasMenu, boolean listenNfc){
        this.hasMenu = hasMenu;
        this.listenNfc = listenNfc;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(hasMenu){
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }
        // Returning false when hasMenu is off means no options menu is displayed.
        return hasMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here. Only the default case defers to the superclass
        // result.
        boolean doSuper = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_help:
                launchHelp();
                break;
            case R.id.menu_about:
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.menu_configuration:
                Intent configIntent = new Intent(this, Configuration.class);
                startActivity(configIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Logout clears the stored member, group customisation and credentials. Blanking
            // FIRST_LAUNCH makes Main.checkFirstTime send the user to FirstConnect when Main
            // starts.
            case R.id.menu_disconnect:
                ObrorixUtil.removePreference(this, "member_connected");
                ObrorixUtil.removePreference(this, "member_la_connected");
                ObrorixUtil.setPreferences(this, "FIRST_LAUNCH", "");
                ObrorixUtil.removePreference(this, "GROUP_CUSTO");
                ObrorixUtil.removePreference(this, "GROUP_CUSTO_DATE");
                ObrorixUtil.setPreferences(this, "login", "");
                ObrorixUtil.setPreferences(this, "password", "");
                finish();
                Intent mainIntent = new Intent(this, Main.class);
                // CLEAR_TOP removes activities above an existing Main in the task, so the back
                // stack does not keep logged-in screens.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                break;
            default:
                doSuper = super.onOptionsItemSelected(item);
                break;
        }

        return doSuper;
    }

    protected void launchHelp(){
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://asp.example/la/mobile/nativeApp/help.jsp?rootCodeGroup=LOYALTYAVENUE&os=Android"));
        startActivity(myIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listenNfc){
            try{
                // NFC intents are addressed to FirstConnect with SINGLE_TOP, so a running top
                // instance receives them in onNewIntent rather than being started again.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, FirstConnect.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
                // On a device without NFC, getDefaultAdapter returns null. The resulting exception
                // is caught below and only logged, and the same happens in onPause.
                nfc.enableForegroundDispatch(this, pendingIntent, null, null);
            }catch (Exception e){
                Log.e("LOYALTY_AVENUE", "Unable ot register NFC listener: "+e.toString());
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(listenNfc){
            try{
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
                nfc.disableForegroundDispatch(this);
            }catch (Exception e){
                Log.e("LOYALTY_AVENUE", "Unable to unregister NFC listener: "+e.toString());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(listenNfc){
            String action = intent.getAction();
            // Only the three NFC discovery actions are forwarded; other new intents are ignored
            // here.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Tag tag = (Tag) intent.getParcelableExtra(
                        NfcAdapter.EXTRA_TAG);
                handleNfcTag(tag);
            }
        }
    }

    protected void handleNfcTag(Tag tag){
        try{
            // The boolean returned by the fragment's hook is not used.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if(f instanceof LAFragment){
                ((LAFragment)f).handleNfcTag(tag);
            }
        }catch (Exception e){
            Log.e("LOYALTY_AVENUE", "handleNfcTag error: "+e.toString());
        }
    }

}
