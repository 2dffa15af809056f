/*
 * Robolectric tests that drive the profile screens, the opt-in boxes, profile editing, the
 * settings screen, the about screen and help link, and the QR-code screen against the local HTTP
 * API server that the base class starts. Each test first calls signIn to seed the preferences with
 * credentials and the stored member. It then builds each activity by hand from the intent the
 * previous screen recorded, and uses waitUntil to let worker threads and AsyncTasks finish while
 * the main looper is idled. The helpers read the stored member back from preferences, ask the
 * server for its copy, or read the SIM cardlet through a handler, so one action can be checked in
 * the UI, in local storage and on the server. A SIM card inserted through SEService is removed
 * after every test.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrorix.android.sim.SimCardletAccess;
import com.obrorix.loyaltyavenue.thread.LoadMainThread;
import com.obrorix.loyaltyavenue.util.ColorPickerDialog;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.loyaltyavenue.views.About;
import com.obrorix.loyaltyavenue.views.Configuration;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.PresentMe;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.loyaltyavenue.views.profile.EditProfile;
import com.obrorix.loyaltyavenue.views.profile.FragmentProfileMain;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SEService;

/** Profile, opt-ins, profile edit, settings, about and help, QR code. */
public class ProfileJobsTest extends ServerTestCase {

    /**
     * SEService is driven through static calls, so a card inserted by one test would still be
     * present in the next; removing it after each test means only the opt-in test ever sees a
     * cardlet.
     */
    @After
    public void removeSimCard() {
        SEService.removeCard();
    }

    // --- see my profile

    @Test
    public void profileButtonShowsTabsOrLeadsToLogin() throws Exception {
        // Main is built only after signIn, and startMain waits for its start-up sync so that the
        // sync cannot rewrite the stored member while the profile is being read.
        signIn("alice", "alice2024");
        Main main = startMain();

        main.findViewById(R.id.btnprofile).performClick();
        // Robolectric records a started activity instead of launching it, so the profile screen is
        // built by hand from that recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentProfileMain.class.getName(), next.getComponent().getClassName());
        FragmentProfileMain profile = Robolectric.buildActivity(FragmentProfileMain.class, next).setup().get();
        View prefs = preferencesTab(profile);
        // The names field and the zip field come from the stored member that signIn wrote from the
        // server's data.
        assertEquals("Martin Alice", text(prefs, R.id.textProfileNames));
        assertEquals("75004", text(prefs, R.id.textProfileZip));

        // no stored member: the login screen instead
        ObrorixUtil.removePreference(context, "member_connected");
        main.findViewById(R.id.btnprofile).performClick();
        FragmentProfileMain empty = Robolectric.buildActivity(FragmentProfileMain.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // The login intent is read from the empty profile screen, because that screen, not Main,
        // started it.
        Intent login = shadowOf(empty).getNextStartedActivity();
        assertEquals(FirstConnect.class.getName(), login.getComponent().getClassName());

        // the member logs in: back on the profile, it is loaded
        signIn("alice", "alice2024");
        // signIn has just written the member again, and even a RESULT_CANCELED return makes the
        // screen read it and build its tabs.
        shadowOf(empty).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("Martin Alice", text(preferencesTab(empty), R.id.textProfileNames));

        // the loading cancelled before the profile is read: the closed screen builds no tab
        ActivityController<FragmentProfileMain> cancelled = Robolectric.buildActivity(FragmentProfileMain.class).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The cancel listener is invoked directly, as a Back press on the dialog would do, and
        // then the activity is destroyed.
        shadowOf(loading).getOnCancelListener().onCancel(loading);
        cancelled.destroy();
        // The worker is given time to read the member and post its result; idling then runs that
        // result, and the pager must still have no adapter on the destroyed screen.
        Thread.sleep(500); // the worker reads the stored member meanwhile
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((ViewPager) cancelled.get().findViewById(R.id.pager)).getAdapter());
    }

    // --- switch the opt-ins

    @Test
    public void optinBoxesShowStoredStateAndTapSavesToServerAndSim() throws Exception {
        // The returned member is kept so that serverMember can look up the server's copy of the
        // card later.
        AlphaMember alpha = signIn("alice", "alice2024");
        FidelityMember fm = storedMember();
        // Mail opt-in is switched on both on the server and in the stored JSON, so the boxes start
        // from a known checked state.
        fm.setMailoptin(true);
        assertEquals("OK", FidelityMemberController.save(context, fm).getCode());
        ObrorixUtil.setPreferences(context, "member_la_connected", fm.toJSON());
        // A SIM card carrying a cardlet is inserted, so that an opt-in save is also written to the
        // SIM.
        SEService.insertCard("0102030405060708090A0B0C0D", false, true, true, "SHOP1", "SID1");

        View prefs = preferencesTab(openProfile());
        CheckedTextView mail = (CheckedTextView) prefs.findViewById(R.id.checkMail);
        // The expected states are SMS off, email on and mail on, read from the stored member.
        assertFalse(((CheckedTextView) prefs.findViewById(R.id.checkSMS)).isChecked());
        assertTrue(((CheckedTextView) prefs.findViewById(R.id.checkEmail)).isChecked());
        assertTrue(mail.isChecked());

        mail.performClick();
        // The save runs off the main thread, so the test waits for the stored member to flip; it
        // then idles so that the UI update posted afterwards is applied.
        waitUntil(() -> !storedMember().getMailoptin());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mail.isChecked());
        // The server copy and the SIM both show mail off, while email on the SIM is still true, so
        // only the tapped opt-in was changed.
        assertFalse(serverMember(alpha).getMailoptin());
        assertEquals(Boolean.FALSE, simCardlet().getMailOptin());
        assertEquals(Boolean.TRUE, simCardlet().getEmailOptin());

        // the server out of reach: the box shows the saved state again, and the next tap saves what it shows
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:1");
        mail.performClick();
        // The error toast quotes the box's own label, so the expected text is built from
        // mail.getText().
        waitUntil(() -> ("Erreur de modification de l'optin \"" + mail.getText() + "\"").equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the box shows the saved state again, which is unchecked.
        assertFalse(mail.isChecked());
        // With the real port restored, a tap on the unchecked box saves checked, and the stored
        // member, the box and the server all agree.
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:" + server.port());
        mail.performClick();
        waitUntil(() -> storedMember().getMailoptin());
        assertTrue(mail.isChecked());
        assertTrue(serverMember(alpha).getMailoptin());
    }

    // --- edit my profile

    @Test
    public void editProfileSavesAndRefreshesTabOrShowsError() throws Exception {
        // The member is kept so that the server's copy can be compared after the edit.
        AlphaMember alpha = signIn("alice", "alice2024");
        FragmentProfileMain profile = openProfile();
        View prefs = preferencesTab(profile);
        // Edit starts EditProfile for a result; the request intent is read back so that the result
        // can later be delivered with the same intent.
        prefs.findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(EditProfile.class.getName(), request.intent.getComponent().getClassName());
        EditProfile edit = Robolectric.buildActivity(EditProfile.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.etName)).setText("Durand");
        ((EditText) edit.findViewById(R.id.etPseudo)).setText("alice@mail.example");

        // a new login without a password keeps the old one, which is taken: the save fails
        edit.findViewById(R.id.btnRegister).performClick();
        // The refusal arrives as an errorAlreadyExists toast, and the edit screen stays open so
        // the fields can be corrected.
        waitUntil(() -> edit.getString(R.string.errorAlreadyExists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.etPassword)).setText("secret2025");
        ((EditText) edit.findViewById(R.id.etConfirmPassword)).setText("secret2025");
        // With a new password and its confirmation filled in, the same login is accepted and the
        // edit screen finishes.
        edit.findViewById(R.id.btnRegister).performClick();
        waitUntil(edit::isFinishing);
        // The edit screen finishes with result code 15, and that same code is passed on to the
        // profile screen.
        assertEquals(15, shadowOf(edit).getResultCode());
        // Delivering the result refreshes the tab in place: the prefs view fetched before the edit
        // now shows the new name.
        shadowOf(profile).receiveResult(request.intent, 15, shadowOf(edit).getResultIntent());
        assertEquals("Durand Alice", text(prefs, R.id.textProfileNames));

        // Fetching with the new login and the encoded new password returns the member with the new
        // name, and the server's fidelity copy has the name too.
        AlphaMember saved = AlphaMemberController.get(context, "alice@mail.example", PasswordEncoder.convert("secret2025"));
        assertEquals("Durand", saved.getName());
        assertEquals("Durand", serverMember(alpha).getName());

        // a submit keeping the login but missing the name, then another member's login: it is checked, and refused
        AlphaMember bob = AlphaMemberController.get(context, "bob", PasswordEncoder.convert("bob2024"));
        bob.setPseudo("bob@mail.example");
        // The credential string joins the app key, the login and the encoded password as
        // "key;login:pass", which is the form the controller's save takes here.
        AlphaMemberController.save(context, "YOUR_APP_KEY;bob:" + PasswordEncoder.convert("bob2024"), bob,
                "http://127.0.0.1:" + server.port() + "/apiv1/webapi.do");
        // Toasts are reset so that the wait below can only match a toast raised by this attempt.
        ShadowToast.reset();
        prefs.findViewById(R.id.btnEdit).performClick();
        // A fresh EditProfile is built from the new for-result request, so it is filled from the
        // member as saved by the first edit.
        EditProfile again = Robolectric.buildActivity(EditProfile.class, shadowOf(profile).getNextStartedActivityForResult().intent)
                .setup().get();
        ((EditText) again.findViewById(R.id.etName)).setText("");
        // The submit with an empty name is followed at once by corrected fields, and only the
        // final refusal is asserted.
        again.findViewById(R.id.btnRegister).performClick();
        ((EditText) again.findViewById(R.id.etName)).setText("Durand");
        ((EditText) again.findViewById(R.id.etPseudo)).setText("bob@mail.example");
        ((EditText) again.findViewById(R.id.etPassword)).setText("secret2026");
        ((EditText) again.findViewById(R.id.etConfirmPassword)).setText("secret2026");
        again.findViewById(R.id.btnRegister).performClick();
        // The wait matches only the duplicate-login toast, and the screen staying open shows that
        // the save was refused.
        waitUntil(() -> again.getString(R.string.errorAlreadyExists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    // --- settings

    @Test
    public void configurationSavesGeolocAndPickedColourShownByMain() throws Exception {
        signIn("alice", "alice2024");
        // The controller is kept so that Main can be paused and resumed later to pick up the new
        // colour.
        ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
        waitForSync();
        Main main = home.get();
        Configuration conf = startFromMenu(main, R.id.menu_configuration, Configuration.class);
        ((CheckBox) conf.findViewById(R.id.checkGeoLoc)).setChecked(true);
        // Continue writes IS_GEOLOC as the string "true" and closes the settings screen.
        conf.findViewById(R.id.btnContinue).performClick();
        assertEquals("true", ObrorixUtil.getPreferences(context, "IS_GEOLOC"));
        assertTrue(conf.isFinishing());

        // A second settings screen reads the saved flag back, so the box opens checked.
        conf = startFromMenu(main, R.id.menu_configuration, Configuration.class);
        assertTrue(((CheckBox) conf.findViewById(R.id.checkGeoLoc)).isChecked());
        conf.findViewById(R.id.txtChangeColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // The picker's content view holds its rows; the first view of the first row is the swatch
        // for the current colour.
        ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        View current = ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        // The current swatch starts at the APP_COLOR resource, because no colour has been picked
        // yet.
        assertEquals(conf.getResources().getColor(R.color.APP_COLOR), ((ColorDrawable) current.getBackground()).getColor());
        View red = ((ViewGroup) rows.getChildAt(1)).getChildAt(0); // swatches: current, black, dark grey, red
        red.performClick();
        // The preference holds the colour int as a decimal string: Color.RED is 0xFFFF0000, which
        // is stored as "-65536".
        assertEquals(String.valueOf(Color.RED), ObrorixUtil.getPreferences(context, "APP_COLOR"));
        // The settings screen shows the picked colour on its change-colour field straight away.
        assertEquals(Color.RED, ((ColorDrawable) conf.findViewById(R.id.txtChangeColor).getBackground()).getColor());

        // Pausing and resuming Main makes it read the preference again, and it tints the profile
        // button with an SRC_ATOP filter in that colour.
        home.pause().resume(); // back on Main
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) main.findViewById(R.id.btnprofile)).getColorFilter());

        // Restore default writes the resource colour back as a decimal string.
        conf.findViewById(R.id.txtRestoreDefaultColor).performClick();
        assertEquals(String.valueOf(conf.getResources().getColor(R.color.APP_COLOR)),
                ObrorixUtil.getPreferences(context, "APP_COLOR"));
    }

    // --- about and help

    @Test
    public void aboutShowsNameAndVersionAndHelpOpensBrowser() throws Exception {
        signIn("alice", "alice2024");
        Main main = startMain();
        // About shows a single TextView as the first child of its content view.
        About about = startFromMenu(main, R.id.menu_about, About.class);
        String shown = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The text is the app name, a newline, then "Version 1.0".
        assertEquals(about.getString(R.string.app_name) + "\nVersion 1.0", shown);

        // The help item is passed straight to onOptionsItemSelected, using a menu built by
        // menuItem.
        main.onOptionsItemSelected(menuItem(main, R.id.menu_help));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a VIEW intent whose URL contains help.jsp, so an external browser shows the
        // page.
        assertTrue(help.getData().toString().contains("help.jsp"));
    }

    // --- my card's QR code, and the scan button

    @Test
    public void presentMeShowsMemberQrCodeAndScanButtonStartsScanner() throws Exception {
        AlphaMember alpha = signIn("alice", "alice2024");
        PresentMe present = Robolectric.buildActivity(PresentMe.class).setup().get();
        // The QR image is 200 pixels wide, and it is also written to the files dir as "qrcode"
        // followed by the member uid and ".png".
        assertEquals(200, shownQrCodeWidth(present));
        assertTrue(new File(present.getFilesDir(), "qrcode" + alpha.getUid() + ".png").exists());

        // again, with the server out of reach: from the file saved the first time
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:1");
        // With the server unreachable, a new screen still shows a 200-pixel image, which can only
        // come from the file saved the first time.
        present = Robolectric.buildActivity(PresentMe.class).setup().get();
        assertEquals(200, shownQrCodeWidth(present));

        // no scanner installed: the offer to install one, for ACTIVITY_RESULT_INSTALL_SCAN
        present.findViewById(R.id.imgFlashQrCode).performClick();
        // No scanner activity is registered with the package manager yet, so the tap shows an
        // AlertDialog offering the install.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler start the store intent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult market = shadowOf(present).getNextStartedActivityForResult();
        assertEquals(Constants.ACTIVITY_RESULT_INSTALL_SCAN, market.requestCode);
        assertTrue(market.intent.getData().toString().startsWith("market://"));

        // Registering the scanner activity together with its SCAN intent filter lets the app
        // resolve the scan intent, so the next tap starts it.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner,
                new IntentFilter("com.google.zxing.client.android.SCAN"));
        present.findViewById(R.id.imgFlashQrCode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(present).getNextStartedActivityForResult();
        // The scan is started for a result with ACTIVITY_RESULT_SCAN, and the install offer used
        // ACTIVITY_RESULT_INSTALL_SCAN.
        assertEquals(Constants.ACTIVITY_RESULT_SCAN, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
    }

    // --- helpers

    private Main startMain() {
        // Builds Main through resume and then waits for its start-up sync.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitForSync();
        return main;
    }

    /** Main's start-up sync writes the stored member; it is let finish before the job goes on. */
    private void waitForSync() {
        // LoadMainThread is obtained through getInstance, and the wait ends once that thread is no
        // longer alive, including the case where it has already ended.
        waitUntil(() -> !LoadMainThread.getInstance(context).isAlive());
    }

    private FragmentProfileMain openProfile() {
        // Built without an intent, the profile screen loads the member stored in preferences.
        return Robolectric.buildActivity(FragmentProfileMain.class).setup().get();
    }

    /** The preferences tab (page 0), once the stored member is loaded into the pager. */
    private View preferencesTab(FragmentProfileMain profile) {
        // The tab's views appear only after the worker has read the member and set the adapter, so
        // both conditions are polled.
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null && pager.findViewById(R.id.textProfileNames) != null);
        // The parent of the names field is returned as the tab, because the other profile fields
        // are looked up under it.
        return (View) pager.findViewById(R.id.textProfileNames).getParent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * ActionBarSherlock's MenuBuilder lets the activity inflate its options menu without an action
     * bar, so the test can pass real items to onOptionsItemSelected.
     */
    private MenuItem menuItem(com.actionbarsherlock.app.SherlockActivity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Selects the item, checks that the started intent targets the expected class, and builds that
     * activity from the intent.
     */
    private <T extends Activity> T startFromMenu(Main main, int item, Class<T> type) {
        main.onOptionsItemSelected(menuItem(main, item));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private FidelityMember storedMember() {
        try {
            // The stored member JSON is parsed with Jackson; checked exceptions are wrapped so the
            // helper can be called inside waitUntil lambdas.
            return new ObjectMapper().readValue(ObrorixUtil.getPreferences(context, "member_la_connected"),
                    FidelityMember.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private FidelityMember serverMember(AlphaMember alpha) throws Exception {
        // The group code comes from the LOYALTYAVENUE string resource, the same as in signIn, so
        // the server returns the member's card for that group.
        JSONObject group = new JSONObject();
        group.put("codeGroup", context.getString(R.string.LOYALTYAVENUE));
        return FidelityMemberController.getMemberFromAlpha(context, alpha, group);
    }

    /** The cardlet as the app reads it from the SIM. */
    private SimCardletAccess simCardlet() {
        // The handler runs on the main looper, which waitUntil idles on this thread; the
        // AtomicReference passes msg.obj out of the anonymous class and lets the loop see it.
        AtomicReference<Object> read = new AtomicReference<>();
        SimCardletAccess.getInstance(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                read.set(msg.obj);
            }
        });
        // getInstance answers through the handler with the cardlet in msg.obj, and the test waits
        // until that message arrives.
        waitUntil(() -> read.get() != null);
        return (SimCardletAccess) read.get();
    }

    /** The size of the QR code image that PresentMe shows. */
    private static int shownQrCodeWidth(PresentMe present) {
        ImageView qr = (ImageView) present.findViewById(R.id.qrcode);
        // The QR image is loaded off the main thread, so the wait ends only once a drawable has
        // been set.
        waitUntil(() -> qr.getDrawable() != null);
        return ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth();
    }
}
