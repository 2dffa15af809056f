/*
 * Common base of the screens without fragments: it inflates the shared main menu and maps each of
 * its items to an action, leaving any other id to the parent class. Subclasses get the help page,
 * About, Configuration, the up button and disconnection without code of their own.
 */
package com.obrorix.loyaltyavenue.views;

import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.smartLib.util.ObrorixUtil;

/**
 * Base for the screens without fragments: the SherlockActivity twin of LAFragmentActivity, always
 * with the main menu and the up button closing the screen.
 */
public abstract class LAActivity extends SherlockActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Returns true for every item handled here, since doSuper keeps its initial true; only unknown
     * ids take the parent's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doSuper = true;
        // Same actions as LAFragmentActivity.onOptionsItemSelected
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://asp.example/la/mobile/nativeApp/help.jsp?rootCodeGroup=LOYALTYAVENUE&os=Android")));
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, About.class));
                // Replaces the default window animation with a fade for the screen being opened.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.menu_configuration:
                startActivity(new Intent(this, Configuration.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Disconnect clears the stored member, group and login data, then goes back to Main,
            // whose checkFirstTime leads to FirstConnect.
            case R.id.menu_disconnect:
                ObrorixUtil.removePreference(this, "member_connected");
                ObrorixUtil.removePreference(this, "member_la_connected");
                // FIRST_LAUNCH, login and password are set to "" rather than removed; readers
                // using the one-argument getPreferences get "" either way.
                ObrorixUtil.setPreferences(this, "FIRST_LAUNCH", "");
                ObrorixUtil.removePreference(this, "GROUP_CUSTO");
                ObrorixUtil.removePreference(this, "GROUP_CUSTO_DATE");
                ObrorixUtil.setPreferences(this, "login", "");
                ObrorixUtil.setPreferences(this, "password", "");
                // Finishing before the start keeps this screen off the back stack.
                // FLAG_ACTIVITY_CLEAR_TOP also closes the screens above an existing Main instance.
                finish();
                startActivity(new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                doSuper = super.onOptionsItemSelected(item);
                break;
        }

        return doSuper;
    }
}
