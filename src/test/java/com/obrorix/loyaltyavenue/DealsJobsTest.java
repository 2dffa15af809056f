/*
 * Robolectric tests of the deals screens reached from Main's deals button. They cover listing the
 * deal of the day, all deals and the member's coupons in three tabs, sorting by name or by
 * distance, searching, paging, opening a deal's store and reserving a coupon. Each test signs in,
 * optionally restarts ApiServer on an edited copy of stubs/seed.json through reseed, and drives
 * FragmentDealsMain through openDeals, tab and select. The main field keeps one Main for the whole
 * test, so only the first openDeals waits for its start-up dialog. dealsScreen always holds the
 * controller of the latest deals screen and is used for lifecycle steps. Loading runs behind
 * dialogs, so steps that reload wait them out with waitDialogs.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.adapter.SentsAdapter;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.loyaltyavenue.views.checkin.Coupon;
import com.obrorix.loyaltyavenue.views.deals.Deal;
import com.obrorix.loyaltyavenue.views.deals.FragmentDealsMain;
import com.obrorix.loyaltyavenue.views.deals.NewsDeals;
import com.obrorix.loyaltyavenue.views.deals.SearchDeals;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiServer;

/** The deals and coupons jobs, from Main's deals button, against the stand-in server. */
public class DealsJobsTest extends ServerTestCase {

    /**
     * Titles of the two seeded deals: campaign 0 is the coffee deal of the day and campaign 1 is
     * the bookshop deal. By name the bookshop title, which starts with a digit, sorts first.
     */
    private static final String COFFEE = "Free coffee with any pastry", BOOK = "10% off all paperbacks";

    // ---- helpers ----

    /** Restarts the stand-in on the seed as edited (test data) and points the app at it. */
    private void reseed(Consumer<ObjectNode> edit) throws Exception {
        // ALLOW_COMMENTS lets the seed file contain comments, which Jackson's parser rejects by
        // default.
        ObjectMapper m = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
        ObjectNode seed = (ObjectNode) m.readTree(new File("stubs/seed.json"));
        edit.accept(seed);
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        m.writeValue(f, seed);
        // The running server is stopped and a new one is started on port 0, so a free port is
        // picked. The app's serverurl preference must then be updated, because the port changes
        // with every restart.
        server.stop();
        server = ApiServer.start(0, f.getPath());
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:" + server.port());
    }

    /** Thirteen more deals of the bookshop, "Deal number 10" to "Deal number 22": 15 in all. */
    private static void manyDeals(ObjectNode seed) {
        ArrayNode camps = (ArrayNode) seed.get("Campaign");
        ObjectNode book = (ObjectNode) camps.get(1);
        // i runs from 10 to 22, giving 13 copies; with the two seeded deals that makes 15, which
        // is the MAX_DEALS that pagesThroughDealsUntilMax asserts.
        for (int i = 10; i < 23; i++) {
            // deepCopy keeps put from changing the bookshop campaign node itself, and each copy
            // gets its own id and idExternal.
            camps.add(book.deepCopy().put("id", i).put("idExternal", "DEAL-X" + i).put("descr", "Deal number " + i)
                    .put("shortTextContent", "<p>Deal number " + i + "</p>"));
        }
    }

    /**
     * Kept across openDeals calls within a test, so a later sign-in as another member reuses the
     * same Main.
     */
    private Main main;
    private ActivityController<FragmentDealsMain> dealsScreen;

    /** Main after the start-up sync, its deals button clicked, the deals screen loaded. */
    private FragmentDealsMain openDeals() {
        // Only the first call builds Main and waits for its start-up dialog.
        if (main == null) {
            main = Robolectric.buildActivity(Main.class).setup().get();
            waitDialogs();
        }
        main.findViewById(R.id.btndeals).performClick();
        // getNextStartedActivity takes this intent off the queue, so later calls see only newer
        // intents.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentDealsMain.class.getName(), next.getComponent().getClassName());
        dealsScreen = Robolectric.buildActivity(FragmentDealsMain.class, next).setup();
        waitDialogs();
        return dealsScreen.get();
    }

    private static void waitDialogs() {
        // Only the latest dialog is checked. Null means that no dialog has been shown, and the
        // wait ends once the latest dialog is dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        waitUntil(() -> d == null || !d.isShowing());
    }

    private static Fragment tab(FragmentDealsMain a, int i) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Selecting the page and idling the looper lets the pager build that page's view before it
        // is read. The test relies on getItem returning the fragment that the pager shows.
        pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return ((SectionsPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static GridView grid(Fragment f) {
        return (GridView) f.getView().findViewById(R.id.listViewDeals);
    }

    private static List<String> titles(GridView grid) {
        List<String> out = new ArrayList<>();
        // The null check turns a grid whose adapter is not yet set into an empty list instead of
        // throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            out.add(((Campaign) grid.getAdapter().getItem(i)).getDescr());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(GridView grid, int pos) {
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    private LocationManager locate(double lat, double lon) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Only the network provider is enabled and given a fresh last known fix, so the distance
        // sort can use it without waiting for updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        return lm;
    }

    private LocationManager nearCafe() {
        return locate(48.8607, 2.3377);
    }

    private static void select(FragmentDealsMain a, int itemId) {
        // ActionBarSherlock's MenuBuilder lets the test fill the screen's options menu without a
        // real action bar and pass the item it finds straight to onOptionsItemSelected.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** The reserve button of the deal of the day, once its reservation check is done. */
    private static View reserveButton(FragmentDealsMain a) {
        View v = tab(a, 0).getView();
        // The reserve layout becomes visible only after the reservation check has answered, so
        // tests wait for VISIBLE before reading its label or clicking it.
        waitUntil(() -> v.findViewById(R.id.layoutReserve).getVisibility() == View.VISIBLE);
        return v.findViewById(R.id.layoutReserve);
    }

    private boolean couponOnServer(int campaignId) {
        Campaign c = new Campaign();
        c.setId(campaignId);
        // Only the id is filled in; these tests use checkSent to tell whether a coupon exists for
        // that campaign.
        return SentController.checkSent(context, c);
    }

    // ---- list the deals ----

    @Test
    public void listsDealOfTheDayAllDealsAndMine() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        // The deal of the day is the coffee deal, while the all-deals grid lists both deals in
        // name order.
        assertEquals(COFFEE, text(tab(a, 0).getView(), R.id.txtTitleDeal));
        assertEquals(Arrays.asList(BOOK, COFFEE), titles(grid(tab(a, 1))));
        // MAX_DEALS stores the server's total count of deals: 2 for the unedited seed and 15 after
        // manyDeals.
        assertEquals("2", ObrorixUtil.getPreferences(a, "MAX_DEALS"));
        GridView mine = grid(tab(a, 2));
        // The member's coupons tab lists the one coupon that the seed already holds.
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals(COFFEE, text(mine.getAdapter().getView(0, null, mine), R.id.titleSent));
    }

    @Test
    public void showsNoDealsViewWithoutDeals() throws Exception {
        // With the Campaign array emptied, the no-content view replaces the pager.
        reseed(seed -> ((ArrayNode) seed.get("Campaign")).removeAll());
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_content).getVisibility());
        assertEquals(a.getString(R.string.LA_noDeals), text(a.getWindow().getDecorView(), R.id.no_content));
        assertEquals(View.GONE, a.findViewById(R.id.pager).getVisibility());
        // back from a store screen that flagged a change, then deals are published and a sort reloads
        FragmentStoreMain.isDirty = true;
        dealsScreen.pause().resume();
        // An empty edit restores the unedited seed, so the next sort finds the two deals again and
        // must bring back the pager and its tabs.
        reseed(seed -> { });
        select(a, R.id.action_sort_alpha);
        waitDialogs();
        assertDealsShown(a);
    }

    @Test
    public void dealsShowAgainAfterASortThatFoundNone() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        // The deals are removed only after the screen has shown them, so the same screen goes from
        // deals to none and back.
        reseed(seed -> ((ArrayNode) seed.get("Campaign")).removeAll());
        select(a, R.id.action_sort_alpha);
        waitDialogs();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_content).getVisibility());
        FragmentStoreMain.isDirty = true;
        dealsScreen.pause().resume();
        reseed(seed -> { });
        select(a, R.id.action_sort_alpha);
        waitDialogs();
        assertDealsShown(a);
        // The coupons tab is rebuilt with its one coupon.
        assertEquals(1, grid(tab(a, 2)).getAdapter().getCount());
    }

    private void assertDealsShown(FragmentDealsMain a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.no_content).getVisibility());
        // Three action-bar tabs: the deal of the day, all deals and the member's coupons.
        assertEquals(3, a.getSupportActionBar().getTabCount());
        assertEquals(Arrays.asList(BOOK, COFFEE), titles(grid(tab(a, 1))));
        assertTrue(tab(a, 2).getView() != null);
    }

    @Test
    public void offlineDealsScreenTellsAndCloses() throws Exception {
        signIn("alice", "alice2024");
        // Main is built and its start-up dialog waited out while the device is still online.
        main = Robolectric.buildActivity(Main.class).setup().get();
        waitDialogs();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, so the deals screen shows errorGetDeals
        // and finishes.
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentDealsMain a = openDeals();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.errorGetDeals), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dealOfTheDayWithoutTextShows() throws Exception {
        reseed(seed -> ((ObjectNode) seed.get("Campaign").get(0)).remove("shortTextContent"));
        signIn("alice", "alice2024");
        View otd = tab(openDeals(), 0).getView();
        assertEquals(COFFEE, text(otd, R.id.txtTitleDeal));
        // Without shortTextContent, the brief shows empty text and the title still shows.
        assertEquals("", text(otd, R.id.txtDealBrief));
    }

    // ---- sort ----

    @Test
    public void sortsByDistanceThenAlphabetically() throws Exception {
        signIn("alice", "alice2024");
        nearCafe();
        FragmentDealsMain a = openDeals();
        GridView grid = grid(tab(a, 1));
        // nearCafe puts the device by the coffee shop, so the distance sort puts the coffee deal
        // first; IS_GEOLOC records which sort was chosen.
        select(a, R.id.action_sort_geoloc);
        waitDialogs();
        assertEquals(Arrays.asList(COFFEE, BOOK), titles(grid));
        assertEquals("true", ObrorixUtil.getPreferences(a, "IS_GEOLOC"));
        select(a, R.id.action_sort_alpha);
        waitDialogs();
        assertEquals(Arrays.asList(BOOK, COFFEE), titles(grid));
        assertEquals("false", ObrorixUtil.getPreferences(a, "IS_GEOLOC"));
    }

    @Test
    public void sortByDistanceDeclinedWithoutLocationFallsBackToAlphabetical() throws Exception {
        signIn("alice", "alice2024");
        LocationManager lm = nearCafe();
        FragmentDealsMain a = openDeals();
        // The provider is switched off after the screen opens, so the distance sort asks for
        // location. Declining shows geolocDeactivated, and the grid falls back to name order with
        // IS_GEOLOC set to false.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        select(a, R.id.action_sort_geoloc);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.geolocNeeded), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.geolocDeactivated), shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDialogs();
        assertEquals("false", ObrorixUtil.getPreferences(a, "IS_GEOLOC"));
        assertEquals(Arrays.asList(BOOK, COFFEE), titles(grid(tab(a, 1))));
    }

    @Test
    public void locatingWithoutAFixCanBeCancelled() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        select(a, R.id.action_sort_geoloc);
        // With the provider on but no last known fix, the screen registers one listener and waits.
        // Backing out of the wait dialog finishes the screen, and destroying it must remove that
        // listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        dealsScreen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    // ---- search ----

    @Test
    public void searchesByTownSortedByDistanceWhenGeolocIsOn() throws Exception {
        signIn("alice", "alice2024");
        // IS_GEOLOC is set before opening, so the search intent carries loc=true. The device is
        // moved to the bookshop before submitting, so the distance order puts the bookshop deal
        // first, the reverse of the order near the cafe.
        ObrorixUtil.setPreferences(context, "IS_GEOLOC", "true");
        nearCafe();
        FragmentDealsMain a = openDeals();
        locate(48.8462, 2.3372); // now at the bookshop
        a.onQueryTextSubmit("Paris");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("loc", false));
        SearchDeals s = Robolectric.buildActivity(SearchDeals.class, next).setup().get();
        GridView grid = (GridView) s.findViewById(R.id.listViewDeals);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList(BOOK, COFFEE), titles(grid));
    }

    private static List<String> search(FragmentDealsMain a, String text) {
        a.onQueryTextSubmit(text);
        // Each submit starts SearchDeals; the helper builds it from the started intent and waits
        // until its grid has an adapter.
        SearchDeals s = Robolectric.buildActivity(SearchDeals.class, shadowOf(a).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) s.findViewById(R.id.listViewDeals);
        waitUntil(() -> grid.getAdapter() != null);
        return titles(grid);
    }

    @Test
    public void searchFindsLoadedDealsLocallyAndOthersOnServer() throws Exception {
        reseed(DealsJobsTest::manyDeals);
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        // In name order the first page of 10 holds the bookshop deal and Deal number 10 to 18. The
        // search for paperbacks matches a loaded deal, while Deal number 21 lies beyond the first
        // page.
        assertEquals(Arrays.asList(BOOK), search(a, "paperbacks"));
        assertEquals(Arrays.asList("Deal number 21"), search(a, "number 21"));
    }

    // ---- page ----

    @Test
    public void pagesThroughDealsUntilMax() throws Exception {
        reseed(DealsJobsTest::manyDeals);
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        GridView grid = grid(tab(a, 1));
        // The first page holds 10 of the 15 deals. Selecting index 9 loads the remaining 5, which
        // leaves the coffee deal last at index 14. Selecting index 14 then starts no new load,
        // because the count has reached MAX_DEALS, and the unchanged latest dialog shows this.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("15", ObrorixUtil.getPreferences(a, "MAX_DEALS"));
        grid.setSelection(9);
        waitUntil(() -> grid.getAdapter().getCount() == 15);
        waitDialogs();
        assertEquals(COFFEE, titles(grid).get(14));
        Dialog last = ShadowDialog.getLatestDialog();
        grid.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(15, grid.getAdapter().getCount());
    }

    // ---- open a deal ----

    @Test
    public void dealOpensItsStoreOnTheDealsTabScrolledToIt() throws Exception {
        reseed(DealsJobsTest::manyDeals);
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        GridView grid = grid(tab(a, 1));
        // Deal number 15 sits at index 6 of the first page. Its store must open on tab 1, the
        // deals tab, with the list selection on that deal.
        click(grid, titles(grid).indexOf("Deal number 15"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FragmentStoreMain.class.getName(), next.getComponent().getClassName());
        FragmentStoreMain store = Robolectric.buildActivity(FragmentStoreMain.class, next).setup().get();
        waitDialogs();
        assertEquals(1, store.getViewPager().getCurrentItem());
        Deal dealTab = (Deal) store.getTabsAdapter().getItem(1);
        waitUntil(() -> ((ListView) dealTab.getView().findViewById(R.id.listViewDeals)).getAdapter() != null);
        ListView list = (ListView) dealTab.getView().findViewById(R.id.listViewDeals);
        assertEquals("Deal number 15", ((Campaign) list.getItemAtPosition(list.getSelectedItemPosition())).getDescr());
    }

    @Test
    public void dealOfTheDayOpensItsStoreAndShares() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        View otd = tab(a, 0).getView();
        // The shop name opens the deal's store, and the share icon starts a chooser whose inner
        // intent is an ACTION_SEND carrying the profitDeal text.
        otd.findViewById(R.id.txtTitleShopName).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(FragmentStoreMain.class.getName(), shop.getComponent().getClassName());
        assertEquals("Cafe des Arts", ((Group) shop.getSerializableExtra("group")).getSalesDescr());
        otd.findViewById(R.id.imgShare).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.profitDeal, COFFEE, a.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- reserve ----

    @Test
    public void reservesAtStoreWhoseCardTheMemberHas() throws Exception {
        // Clears all coupons and caps the coffee deal at two coupons. The bobAtCafe copy of the
        // third FidelityMember gets id 4, a new card number and group 2, so the second member can
        // also reserve there.
        reseed(seed -> {
            ((ArrayNode) seed.get("Sent")).removeAll();
            ((ObjectNode) seed.get("Campaign").get(0)).put("nbMaxSent", 2);
            ObjectNode bobAtCafe = ((ObjectNode) seed.get("FidelityMember").get(2)).deepCopy().put("id", 4).put("cardnumber", "SHOP10000002");
            bobAtCafe.putObject("group").put("id", 2);
            ((ArrayNode) seed.get("FidelityMember")).add(bobAtCafe);
        });
        signIn("bob", "bob2024");
        View late = reserveButton(openDeals()); // bob's list, loaded before the last deal goes
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        View reserve = reserveButton(a);
        View otd = tab(a, 0).getView();
        // LA_doResa is the label while the deal can still be reserved.
        assertEquals(a.getString(R.string.LA_doResa), text(otd, R.id.txtBtnReserve));
        assertFalse(couponOnServer(1));
        // Clicking sends the reservation; the screen finishes once it succeeds, and the counts
        // below leave the deal with no coupons remaining for the second member.
        reserve.performClick();
        waitUntil(a::isFinishing);
        assertTrue(couponOnServer(1));
        assertEquals("2", text(otd, R.id.txtNbResa));
        assertEquals("0", text(otd, R.id.txtNbRestant));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reservation posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FragmentStoreMain.class.getName(), next.getComponent().getClassName());
        // A successful reservation opens the store screen with the reserved deal under "deal".
        assertEquals(COFFEE, ((Campaign) next.getSerializableExtra("deal")).getDescr());
        // my deals, opened again, lists the coupon
        GridView mine = grid(tab(openDeals(), 2));
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals(COFFEE, text(mine.getAdapter().getView(0, null, mine), R.id.titleSent));
        // sold out: reloaded, the list says too late; reserved from the old list, the server refuses
        signIn("bob", "bob2024");
        FragmentDealsMain reloaded = openDeals();
        reserveButton(reloaded);
        assertEquals(a.getString(R.string.mot_tooLate), text(tab(reloaded, 0).getView(), R.id.txtBtnReserve));
        // late was rendered while coupons were left, so the click still reaches the server, which
        // refuses with the toast and stores no coupon.
        late.performClick();
        waitUntil(() -> "No more coupons for this deal".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(couponOnServer(1));
        // the reservation check of the sold-out deal ends after bob left the screen
        NewsDeals soldOut = (NewsDeals) tab(reloaded, 0);
        dealsScreen.pause().stop().destroy();
        // run() is called directly on the destroyed screen's tab and the looper is idled; the test
        // passes as long as this late completion does not throw.
        soldOut.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reservationAnsweredAfterLeavingStillNotifies() throws Exception {
        reseed(seed -> ((ArrayNode) seed.get("Sent")).removeAll());
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        reserveButton(a).performClick();
        // The screen is destroyed right after the click, yet the notification and the coupon must
        // still appear.
        dealsScreen.pause().stop().destroy();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertTrue(couponOnServer(1));
    }

    @Test
    public void reservesFromTheStoreDealsTab() throws Exception {
        reseed(seed -> ((ArrayNode) seed.get("Sent")).removeAll());
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        GridView grid = grid(tab(a, 1));
        click(grid, titles(grid).indexOf(COFFEE));
        FragmentStoreMain store = Robolectric.buildActivity(FragmentStoreMain.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        waitDialogs();
        Deal dealTab = (Deal) store.getTabsAdapter().getItem(1);
        // Waits for the store's deal list to have a first row whose reserve layout is visible,
        // which happens only after that row's reservation check.
        waitUntil(() -> dealTab.getView() != null
                && ((ListView) dealTab.getView().findViewById(R.id.listViewDeals)).getChildCount() > 0
                && ((ListView) dealTab.getView().findViewById(R.id.listViewDeals)).getChildAt(0)
                        .findViewById(R.id.layoutReserve).getVisibility() == View.VISIBLE);
        View row = ((ListView) dealTab.getView().findViewById(R.id.listViewDeals)).getChildAt(0);
        assertEquals(a.getString(R.string.LA_doResa), text(row, R.id.txtBtnReserve));
        row.findViewById(R.id.layoutReserve).performClick();
        waitUntil(store::isFinishing);
        assertTrue(couponOnServer(1));
        assertEquals("2", text(row, R.id.txtNbResa));
    }

    @Test
    public void cancelledSubscriptionReservesNothing() throws Exception {
        signIn("bob", "bob2024");
        FragmentDealsMain a = openDeals();
        reserveButton(a).performClick();
        // By default the second member holds no card at the deal's store, so reserving first
        // starts SubscribeWallet.
        Intent sub = shadowOf(a).getNextStartedActivity();
        SubscribeWallet w = Robolectric.buildActivity(SubscribeWallet.class, sub).setup().get();
        w.findViewById(R.id.btnCancel).performClick();
        // The wallet's own result code and intent are fed back; a cancel leaves the deals screen
        // open and reserves no coupon.
        shadowOf(a).receiveResult(sub, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertFalse(couponOnServer(1));
    }

    @Test
    public void reservesAfterSubscribingToTheStoreCard() throws Exception {
        signIn("bob", "bob2024");
        FragmentDealsMain a = openDeals();
        reserveButton(a).performClick();
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscribeWallet.class.getName(), sub.getComponent().getClassName());
        SubscribeWallet w = Robolectric.buildActivity(SubscribeWallet.class, sub).setup().get();
        w.findViewById(R.id.btnReserve).performClick();
        waitUntil(w::isFinishing);
        // RESULT_OK from the wallet lets the reservation go on, which finishes the deals screen
        // and stores the coupon.
        shadowOf(a).receiveResult(sub, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        waitUntil(a::isFinishing);
        assertTrue(couponOnServer(1));
    }

    @Test
    public void reservedDealShowsAsTaken() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        View reserve = reserveButton(a);
        // The member already holds this deal's coupon from the seed, so the button shows
        // mot_alreadyTaken and is disabled.
        assertEquals(a.getString(R.string.mot_alreadyTaken), text(tab(a, 0).getView(), R.id.txtBtnReserve));
        assertFalse(reserve.isEnabled());
    }

    // ---- my coupons ----

    @Test
    public void myCouponRowsShowTheirOwnCouponAndEmptyWhenNoneIsLeft() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        GridView mine = grid(tab(a, 2));
        // a row reused for a sent without end date nor campaign, then for the coupon again
        Sent coupon = (Sent) mine.getAdapter().getItem(0), bare = new Sent();
        bare.setMessage("Welcome");
        SentsAdapter rows = new SentsAdapter(a, R.layout.sent_item, Arrays.asList(coupon, bare, coupon));
        // One row view is bound to the coupon and then reused for the bare Sent, which must leave
        // its image empty. A fresh row shows once its image loads, and binding the reused row to
        // the coupon again must bring back its description and discount.
        View row = rows.getView(0, null, mine);
        rows.getView(1, row, mine);
        View other = rows.getView(2, null, mine);
        waitUntil(() -> ((ImageView) other.findViewById(R.id.imageViewSent)).getDrawable() != null);
        assertNull(((ImageView) row.findViewById(R.id.imageViewSent)).getDrawable());
        rows.getView(2, row, mine);
        assertEquals(View.VISIBLE, row.findViewById(R.id.descriptionSent).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.sentDiscount).getVisibility());
        // back from a store screen that flagged a change, with no coupon left
        DAOFactory.getSentDAO(context).deleteAll();
        FragmentStoreMain.isDirty = true;
        dealsScreen.pause().resume();
        assertEquals(0, mine.getAdapter().getCount());
        assertEquals(View.VISIBLE, mine.getEmptyView().getVisibility());
    }

    @Test
    public void myCouponOpensWithDetailsAndShare() throws Exception {
        signIn("alice", "alice2024");
        FragmentDealsMain a = openDeals();
        // Clicking the only coupon opens Coupon with the deal's title, condition, shop and end
        // date, and sharing sends the profitDeal text.
        click(grid(tab(a, 2)), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Coupon.class.getName(), next.getComponent().getClassName());
        Coupon c = Robolectric.buildActivity(Coupon.class, next).setup().get();
        assertFalse(c.isFinishing());
        View root = c.getWindow().getDecorView();
        assertEquals(COFFEE, text(root, R.id.txtDealBrief));
        assertEquals("One per visit", text(root, R.id.txtDealCondition));
        assertEquals("Cafe des Arts", text(root, R.id.descrGroup));
        assertEquals(c.getString(R.string.validUntil, "31/12/2099"), text(root, R.id.couponDateUntil));
        c.findViewById(R.id.ic_share).performClick();
        Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(c.getString(R.string.profitDeal, COFFEE, c.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
