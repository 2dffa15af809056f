/*
 * Drives the app's sign-in flows end to end under Robolectric against the local server set up by
 * ServerTestCase. It covers Main's start routing, the Splash login form inside FirstConnect,
 * automatic and SIM cardlet login, registration through UsersInfo or Inscription, the address and
 * ConfParam steps, and logout from Main's menu. Fragments answer asynchronously, so each test
 * first polls with waitUntil for a fragment class or a view's visibility before typing or
 * asserting. Results are checked in three places: preferences through pref, local DAOs and
 * controllers, and the server through onServer.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.Inscription;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.init.ConfParam;
import com.obrorix.loyaltyavenue.views.init.FillAddress;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.loyaltyavenue.views.init.Splash;
import com.obrorix.loyaltyavenue.views.init.UsersInfo;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SEService;

/** Start, log in, register, set up and log out, and the SIM login. */
public class LoginJobsTest extends ServerTestCase {

    /**
     * Runs after every test, passed or failed, so a card inserted into SEService and the afscm
     * properties never carry into the next test; only cardletLogsInAndAsksConfirmation sets them,
     * but clearing unconditionally keeps the tests independent of their order.
     */
    @After
    public void ejectCard() {
        SEService.removeCard();
        System.clearProperty("afscm.scheme");
        System.clearProperty("afscm.server");
    }

    // --- helpers ---

    private FirstConnect openLogin() {
        // setup() runs create, start and resume, so FirstConnect has committed its first fragment
        // to R.id.fragment before any helper looks it up.
        return Robolectric.buildActivity(FirstConnect.class).setup().get();
    }

    private static Fragment shown(FirstConnect activity) {
        // Returns whatever fragment occupies R.id.fragment at this moment, or null before the
        // first transaction; callers test it with instanceof, which is simply false for null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Waits for the fragment of the given class to be shown and returns its view. */
    private static View waitFor(FirstConnect activity, Class<? extends Fragment> type) {
        // Both conditions are needed: a fragment can already be in the container while its view is
        // still null, and returning then would hand callers a null root for findViewById.
        waitUntil(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return shown(activity).getView();
    }

    /** Splash after its wait, with the login form shown (no cardlet, no stored login). */
    private static View waitForForm(FirstConnect activity) {
        // Splash is waited for first, then its login form must become visible, because Splash
        // shows layoutLoginPass only after its own wait; typing before that would fill a hidden
        // form.
        View splash = waitFor(activity, Splash.class);
        waitUntil(() -> splash.findViewById(R.id.layoutLoginPass).getVisibility() == View.VISIBLE);
        return splash;
    }

    /**
     * Throws ClassCastException if the id does not belong to an EditText, which surfaces a layout
     * change immediately.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * getError gives null when the field has no error, and otherwise a CharSequence that is turned
     * into a String so assertEquals against getString compares text rather than object types.
     */
    private static CharSequence error(View root, int id) {
        CharSequence e = ((TextView) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * The expected text is resolved once; the toast only appears after a background answer, so the
     * latest toast is polled until it matches.
     */
    private void waitForToast(int res) {
        String text = context.getString(res);
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the same preference store the screens write through ObrorixUtil, so tests see exactly
     * what the app persisted.
     */
    private String pref(String key) {
        return ObrorixUtil.getPreferences(context, key);
    }

    /**
     * member_connected holds the signed-in member as JSON; Jackson parses it back and throws if
     * the preference is absent or not an AlphaMember object.
     */
    private AlphaMember storedMember() throws Exception {
        return new com.fasterxml.jackson.databind.ObjectMapper().readValue(pref("member_connected"), AlphaMember.class);
    }

    /** The member the stand-in holds under this pseudo (asked with the default account). */
    private AlphaMember onServer(String pseudo) throws Exception {
        // The API set-up is reset before each lookup, so the query runs under the default account
        // whatever member the app has logged in.
        ObrorixUtil.apiInitialization(context, "", "", "YOUR_APP_KEY");
        com.obrorix.smartLib.api.ObrorixApiBuilder<AlphaMember> api =
                new com.obrorix.smartLib.api.ObrorixApiBuilder<>(AlphaMember.class, context, true);
        api.addParam("pseudo", pseudo);
        // An empty or null answer gives null, which is what registerNewMember asserts for a pseudo
        // not yet registered.
        java.util.List<AlphaMember> found = api.proceed();
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    // --- start ---

    @Test
    public void startWithoutFirstLaunchOpensLogin() {
        // With no completed set-up Main does not stay: it starts FirstConnect and finishes itself.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstConnect.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Passing the captured intent replays the exact launch Main requested.
        FirstConnect login = Robolectric.buildActivity(FirstConnect.class, next).setup().get();
        assertTrue(shown(login) instanceof Splash);
    }

    @Test
    public void startAfterSetUpSyncsAndShowsHome() throws Exception {
        // signIn plus an APP_COLOR preference make a finished set-up, so Main stays, starts
        // nothing and opens a ProgressDialog for the sync.
        signIn("alice", "alice2024");
        ObrorixUtil.setPreferences(context, "APP_COLOR", "-65536");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The dialog is captured before waiting, since any later dialog would replace the latest
        // one.
        android.app.Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync instanceof android.app.ProgressDialog);
        waitUntil(() -> !sync.isShowing());

        // Once the sync ends, group customisation, favourites, the group and deal of the day, sent
        // records and the member are all stored locally, and the home buttons reflect that data.
        assertFalse(ObrorixUtil.isEmpty(pref("GROUP_CUSTO")));
        assertEquals(2, DAOFactory.getGroupsDAO(context).findByCrit(new Criteria("favorite", "1")).size());
        assertEquals("SHOP1", DAOFactory.getGroupsDAO(context).findByCrit(new Criteria("ofTheDay", "1")).get(0).getCodeGroup());
        assertEquals("DEAL-COFFEE", DAOFactory.getDealsDAO(context).findByCrit(new Criteria("ofTheDay", "1")).get(0).getIdExternal());
        assertFalse(DAOFactory.getSentDAO(context).findAll().isEmpty());
        assertEquals("alice", storedMember().getPseudo());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btngift).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btncheckin).getVisibility());
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.btnstore)).getColorFilter());
    }

    // --- log in with login and password ---

    @Test
    public void loginWithPasswordGoesToUsersInfo() throws Exception {
        FirstConnect activity = openLogin();
        View splash = waitForForm(activity);
        type(splash, R.id.etLogin, "alice");
        type(splash, R.id.etPassword, "alice2024");
        // The click starts the login in the background; waitFor polls until UsersInfo replaces
        // Splash, and the member is then stored.
        splash.findViewById(R.id.btnConnect).performClick();

        waitFor(activity, UsersInfo.class);
        assertEquals("alice", storedMember().getPseudo());
    }

    @Test
    public void loginErrors() {
        FirstConnect activity = openLogin();
        View splash = waitForForm(activity);
        type(splash, R.id.etLogin, "alice");
        splash.findViewById(R.id.btnConnect).performClick();
        // A missing password is rejected on the click itself, so the error is read without
        // waiting.
        assertEquals(context.getString(R.string.errorPleaseEnterPassword), error(splash, R.id.etPassword));

        // Enter in the password field
        type(splash, R.id.etLogin, "nobody");
        type(splash, R.id.etPassword, "secret");
        // ENTER released on the password field runs the same login as btnConnect; an unknown login
        // ends in the errorLogin toast while Splash stays shown.
        splash.findViewById(R.id.etPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForToast(R.string.errorLogin);
        assertTrue(shown(activity) instanceof Splash);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the next click ends in the errorNetwork toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(splash, R.id.etLogin, "alice");
        splash.findViewById(R.id.btnConnect).performClick();
        waitForToast(R.string.errorNetwork);
    }

    // --- log in again without typing ---

    @Test
    public void storedLoginConnectsByItself() throws Exception {
        // Only member_connected is removed, so what else signIn stored must be enough for Splash
        // to connect and reach UsersInfo without any typing.
        signIn("alice", "alice2024");
        ObrorixUtil.removePreference(context, "member_connected");
        FirstConnect activity = openLogin();
        waitFor(activity, UsersInfo.class);
        assertEquals("alice", storedMember().getPseudo());
    }

    // --- SIM cardlet ---

    @Test
    public void cardletLogsInAndAsksConfirmation() throws Exception {
        // The server member's uid is set to the same value the inserted card carries, and the
        // afscm properties point the card-related calls at the local server's port.
        String cardlet = "0102030405060708090A0B0C0D";
        setUid("bob", "bob2024", cardlet);
        System.setProperty("afscm.scheme", "http");
        System.setProperty("afscm.server", "127.0.0.1:" + server.port());
        SEService.insertCard(cardlet, true, false, null, null, null);
        FirstConnect activity = openLogin();
        View splash = waitFor(activity, Splash.class);
        // The cardlet layout replaces the login form and the member is already stored before any
        // confirmation; the state report arrives later and is polled.
        waitUntil(() -> splash.findViewById(R.id.layoutCardlet).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.layoutLoginPass).getVisibility());
        assertEquals("bob", storedMember().getPseudo());
        // the cardlet is reported installed (cardletState 0) for the member
        waitUntil(() -> Integer.valueOf(0).equals(AlphaMemberController.get(context, 2).getCardletState()));

        // btnNext is the confirmation that moves on to UsersInfo.
        splash.findViewById(R.id.btnNext).performClick();
        waitFor(activity, UsersInfo.class);
    }

    /**
     * Reads the member from the server, sets its uid and saves it back with a credential string
     * built as key;login:pass and a URL passed through loadUrlWithPref.
     */
    private void setUid(String login, String pass, String uid) throws Exception {
        AlphaMember m = onServer(login);
        m.setUid(uid);
        AlphaMemberController.save(context, "YOUR_APP_KEY;" + login + ":" + pass, m,
                ObrorixUtil.loadUrlWithPref(context, "https://x/apiv1/webapi.do"));
    }

    // --- register ---

    @Test
    public void registerNewMember() throws Exception {
        FirstConnect activity = openLogin();
        View splash = waitForForm(activity);
        // The Splash instance is kept before leaving it, so a late login answer can be delivered
        // to it at the end.
        Splash left = (Splash) shown(activity);
        splash.findViewById(R.id.btnRegister).performClick();
        View info = waitFor(activity, UsersInfo.class);
        // A new member sees editPassword; an existing member has it hidden, as
        // existingMemberConfirmsIdentity checks.
        assertEquals(View.VISIBLE, info.findViewById(R.id.editPassword).getVisibility());

        // checks
        EditText mobile = (EditText) ((ViewGroup) info.findViewById(R.id.phoneEdit)).getChildAt(1);
        // Every field is invalid at once: empty name, a malformed mail, a two-digit mobile and
        // passwords that differ.
        type(info, R.id.editEmail, "carol@mail");
        mobile.setText("12");
        type(info, R.id.editPassword, "pw1");
        type(info, R.id.editConfirmPassword, "pw2");
        // One click reports all four errors together, and the server still has no such member, so
        // validation stops before any save.
        info.findViewById(R.id.btnContinue).performClick();
        assertEquals(context.getString(R.string.errorEmptyFields), error(info, R.id.editName));
        assertEquals(context.getString(R.string.errorMailFormat), error(info, R.id.editEmail));
        assertNotNull(mobile.getError());
        assertEquals(context.getString(R.string.errorConfirmPassword), error(info, R.id.editConfirmPassword));
        assertNull(onServer("carol@mail.example"));

        type(info, R.id.editName, "Martin");
        type(info, R.id.editFirstname, "Carol");
        type(info, R.id.editEmail, "carol@mail.example");
        mobile.setText("0612345678");
        type(info, R.id.editConfirmPassword, "pw1");
        info.findViewById(R.id.btnContinue).performClick();

        // Valid input leads to FillAddress with the member created on the server and a fidelity
        // member derivable for the LOYALTYAVENUE group.
        waitFor(activity, FillAddress.class);
        AlphaMember saved = onServer("carol@mail.example");
        assertEquals("Martin", saved.getName());
        assertNotNull(com.obrorix.smartLib.controller.FidelityMemberController.getMemberFromAlpha(context, saved,
                new JSONObject().put("codeGroup", context.getString(R.string.LOYALTYAVENUE))));

        // a login answer that arrives once Splash is gone changes no screen
        left.processConnect(0, saved);
        // processConnect on the detached Splash must leave the current screen as it is.
        assertTrue(shown(activity) instanceof FillAddress);
    }

    // --- confirm an existing member ---

    /** Logs in through Splash's form and returns UsersInfo's view. */
    private View loginToUsersInfo(FirstConnect activity, String login, String pass) {
        // Same form sequence as loginWithPasswordGoesToUsersInfo, reused by the UsersInfo and
        // address tests.
        View splash = waitForForm(activity);
        type(splash, R.id.etLogin, login);
        type(splash, R.id.etPassword, pass);
        splash.findViewById(R.id.btnConnect).performClick();
        return waitFor(activity, UsersInfo.class);
    }

    @Test
    public void existingMemberConfirmsIdentity() throws Exception {
        FirstConnect activity = openLogin();
        View info = loginToUsersInfo(activity, "alice", "alice2024");
        // An existing member gets no password fields and the mail comes prefilled from the server.
        assertEquals(View.GONE, info.findViewById(R.id.editPassword).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.editConfirmPassword).getVisibility());
        assertEquals("alice@mail.example", ((EditText) info.findViewById(R.id.editEmail)).getText().toString());

        type(info, R.id.editFirstname, "Alicia");
        info.findViewById(R.id.btnContinue).performClick();
        waitFor(activity, FillAddress.class);
        // The edited first name is written to the local member record before FillAddress is shown.
        assertEquals("Alicia", AlphaMemberController.get(context, 1).getFirstname());
    }

    // --- postal address ---

    @Test
    public void addressIsSavedOnBothMembers() throws Exception {
        FirstConnect activity = openLogin();
        loginToUsersInfo(activity, "alice", "alice2024").findViewById(R.id.btnContinue).performClick();
        View address = waitFor(activity, FillAddress.class);
        // Empty address and town each get errorEmptyFields on the click, without waiting.
        type(address, R.id.editAddress, "");
        type(address, R.id.editTown, "");
        address.findViewById(R.id.btnContinue).performClick();
        assertEquals(context.getString(R.string.errorEmptyFields), error(address, R.id.editAddress));
        assertEquals(context.getString(R.string.errorEmptyFields), error(address, R.id.editTown));

        type(address, R.id.editAddress, "3 rue Neuve");
        type(address, R.id.editTown, "Lyon");
        type(address, R.id.editZip, "69001");
        address.findViewById(R.id.btnContinue).performClick();
        waitFor(activity, ConfParam.class);

        // The address ends up in four places: member_connected, the member_la_connected JSON, the
        // local member and the fidelity member of the LOYALTYAVENUE group.
        assertEquals("Lyon", storedMember().getAddress().getTown());
        assertTrue(pref("member_la_connected").contains("3 rue Neuve"));
        assertEquals("Lyon", AlphaMemberController.get(context, 1).getAddress().getTown());
        JSONObject group = new JSONObject().put("codeGroup", context.getString(R.string.LOYALTYAVENUE));
        assertEquals("3 rue Neuve", com.obrorix.smartLib.controller.FidelityMemberController
                .getMemberFromAlpha(context, "1", group).getAddress().getLine1());
    }

    // --- finish the set-up ---

    @Test
    public void confParamStoresChoicesAndOpensMain() {
        // ConfParam is put in directly, then recreate destroys and rebuilds the activity; the
        // fragment manager must restore ConfParam together with the visible layout_steps.
        ActivityController<FirstConnect> screen = Robolectric.buildActivity(FirstConnect.class).setup();
        waitFor(screen.get(), Splash.class);
        screen.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new ConfParam()).commit();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        FirstConnect activity = screen.recreate().get(); // e.g. a rotation keeps the step
        assertTrue(shown(activity) instanceof ConfParam);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_steps).getVisibility());
        View conf = shown(activity).getView();
        ((android.widget.CheckBox) conf.findViewById(R.id.checkGeoLoc)).setChecked(true);
        conf.findViewById(R.id.btnContinue).performClick();

        // Continue stores geolocation as the string "true", sets FIRST_LAUNCH, starts Main and
        // finishes.
        assertEquals("true", pref("IS_GEOLOC"));
        assertFalse(ObrorixUtil.isEmpty(pref("FIRST_LAUNCH")));
        assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // --- Inscription ---

    @Test
    public void inscriptionRegistersAndSplashLogsIn() throws Exception {
        FirstConnect activity = openLogin();
        waitForForm(activity);
        // Splash is held so Inscription's result can be handed to it by hand, as the two
        // activities are built separately.
        Splash splash = (Splash) shown(activity);

        Inscription register = Robolectric.buildActivity(Inscription.class).setup().get();
        // The decor view is used as root so the form fields are found the same way as in
        // fragments.
        View form = register.getWindow().getDecorView();
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(context.getString(R.string.errorEmptyFields), error(form, R.id.etName));
        assertEquals(context.getString(R.string.errorEmptyFields), error(form, R.id.etFirstname));
        assertEquals(context.getString(R.string.errorEmptyFields), error(form, R.id.etPseudo));
        assertEquals(context.getString(R.string.errorConfirmPassword), error(form, R.id.etPassword));
        // With the empty form rejected, the latest dialog is not showing, so no request was
        // started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(form, R.id.etName, "Durand");
        type(form, R.id.etFirstname, "Dan");
        type(form, R.id.etPseudo, "dan@mail.example");
        type(form, R.id.etPassword, "dan2024");
        type(form, R.id.etConfirmPassword, "dan2024");
        register.findViewById(R.id.btnRegister).performClick();
        // The register call answers asynchronously, so the test polls until Inscription finishes.
        waitUntil(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Intent result = shadowOf(register).getResultIntent();
        assertEquals("dan@mail.example", ((AlphaMember) result.getSerializableExtra("alphaMember")).getPseudo());
        assertEquals("Durand", onServer("dan@mail.example").getName());

        // Delivered with the register request code and the result intent; Splash logs in with the
        // returned member and shows UsersInfo.
        splash.onActivityResult(Constants.ACTIVITY_RESULT_REGISTER, Activity.RESULT_OK, result);
        waitFor(activity, UsersInfo.class);
        assertEquals("dan@mail.example", storedMember().getPseudo());
    }

    // --- log out ---

    @Test
    public void disconnectClearsMemberAndLeadsToLogin() throws Exception {
        signIn("alice", "alice2024");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The sync dialog is waited out so the menu action is not mixed with the running sync.
        android.app.Dialog sync = ShadowDialog.getLatestDialog();
        waitUntil(() -> !sync.isShowing());
        // A menu is built and filled by Main itself, so onOptionsItemSelected receives the real
        // disconnect item.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_disconnect));

        // Logout clears both member_connected and login, finishes and restarts Main, which without
        // a member routes straight to FirstConnect.
        assertTrue(ObrorixUtil.isEmpty(pref("member_connected")));
        assertTrue(ObrorixUtil.isEmpty(pref("login")));
        assertTrue(main.isFinishing());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), home.getComponent().getClassName());
        Main again = Robolectric.buildActivity(Main.class, home).setup().get();
        assertEquals(FirstConnect.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

}
