/*
 * Robolectric tests for the stores screens: the three-tab stores list, sorting, search, paging, a
 * store's detail tabs, taking and removing cards, and deals. openStores goes from Main through its
 * start-up sync dialog to FragmentStoresMain; openStore clicks a grid cell and builds
 * FragmentStoreMain from the recorded intent, keeping that intent in lastStore for delivering a
 * result later. Waits rely on the latest dialog closing, on waitUntil, and on idling the main
 * looper after clicks. put writes records straight to the server with admin Basic authentication
 * so a test can change data before the app reads it, and card reads the member's card as the
 * server holds it.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.loyaltyavenue.views.checkin.Coupon;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.loyaltyavenue.views.stores.FragmentStores;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoresMain;
import com.obrorix.loyaltyavenue.views.stores.SearchStores;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Stores and loyalty cards, from Main's stores button, against the stand-in server. */
public class StoresJobsTest extends ServerTestCase {

    /**
     * Holds the intent of the last store opened, so that a test can deliver the store screen's
     * result back to the stores screen with the request that started it.
     */
    private Intent lastStore;

    /** Main after a login and its start-up sync; the stores button clicked; the stores loaded. */
    private FragmentStoresMain openStores() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Right after setup the latest dialog is Main's sync dialog, and the stores button is
        // clicked only once it is hidden.
        Dialog sync = ShadowDialog.getLatestDialog();
        waitUntil(() -> !sync.isShowing());
        main.findViewById(R.id.btnstore).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentStoresMain.class.getName(), next.getComponent().getClassName());
        FragmentStoresMain stores = Robolectric.buildActivity(FragmentStoresMain.class, next).setup().get();
        // The stores screen shows a loading dialog while it fetches, and the screen is returned
        // once that dialog closes.
        waitForDialog();
        return stores;
    }

    /** A click on a store of the grid; the store screen it starts, its deals loaded. */
    private FragmentStoreMain openStore(Activity from, GridView grid, int position) {
        // The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        lastStore = shadowOf(from).getNextStartedActivity();
        assertEquals(FragmentStoreMain.class.getName(), lastStore.getComponent().getClassName());
        return start(lastStore);
    }

    private static FragmentStoreMain start(Intent intent) {
        FragmentStoreMain store = Robolectric.buildActivity(FragmentStoreMain.class, intent).setup().get();
        // The store screen loads its deals behind a dialog, and the screen is returned once that
        // dialog closes.
        waitForDialog();
        return store;
    }

    private static void waitForDialog() {
        // The dialog is captured once, so only a dialog already shown is waited for; with none
        // ever shown the wait ends at once.
        Dialog d = ShadowDialog.getLatestDialog();
        waitUntil(() -> d == null || !d.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SectionsPagerAdapter tabs(Activity a) {
        return (SectionsPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * Selecting the page and idling creates the fragment's view, which getItem's fragment then
     * returns.
     */
    private static View tab(Activity a, int i) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(i);
        idle();
        return tabs(a).getItem(i).getView();
    }

    private static GridView stores(Activity a, int i) {
        // Each stores tab shows its groups in a GridView under listViewStores.
        return (GridView) tab(a, i).findViewById(R.id.listViewStores);
    }

    /**
     * Joins the groups' sales descriptions with ";", for example "Cafe des Arts;Librairie du
     * Parc"; a grid with no adapter gives an empty string.
     */
    private static String names(GridView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ";").append(((Group) grid.getAdapter().getItem(i)).getSalesDescr());
        }
        return sb.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Inflates the stores screen's options menu into a MenuBuilder, so the tests can pass real
     * items to onOptionsItemSelected and read the search view.
     */
    private static Menu menu(FragmentStoresMain a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /** An image the server sent, not the placeholder. */
    private static boolean served(ImageView img) {
        Drawable d = img.getDrawable();
        // A drawable created from the no_image resource is the placeholder; any other drawable
        // counts as an image the server sent.
        return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.no_image;
    }

    private static Location at(double lat, double lng) {
        // A network-provider fix stamped with the current time.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private LocationManager locations() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void offline() {
        // With no active network info, the app's connectivity check finds no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's handler and anything it posts.
        idle();
    }

    /** Alice's card at the group, as the server holds it. */
    private FidelityMember card(int idGroup) {
        Group g = new Group();
        // Only the group id is set, because that is what picks the card; "1" is passed as the
        // member's alpha id.
        g.setId(idGroup);
        return FidelityMemberController.getMemberFromAlpha(context, "1", g);
    }

    /** A record put on the server as its admin would (more shops, a shop's web site). */
    private void put(String entity, String json) throws Exception {
        // The body is form-encoded as json_data={"Entity":json}, and Basic authentication carries
        // "key;login:pass" in Base64.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/apiv1/webapi.do")
                .openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("YOUR_APP_KEY;admin:admin2024".getBytes("UTF-8")));
        c.getOutputStream().write(
                ("json_data=" + URLEncoder.encode("{\"" + entity + "\":" + json + "}", "UTF-8")).getBytes("UTF-8"));
        // The call fails the test unless the response contains "OK" in quotes.
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"OK\""));
    }

    private void putShop(String name, String town, double lat, double lng) throws Exception {
        // walletLevel 1 and the LOYALTYAVENUE wallet let the shop appear in the app's lists; for
        // example putShop("Atelier", "Lyon", 45.76, 4.83) adds a group with town Lyon at clat
        // 45.76 and clong 4.83.
        put("Group", "{\"salesDescr\":\"" + name + "\",\"walletLevel\":1,\"wallets\":\"LOYALTYAVENUE\","
                + "\"address\":{\"town\":\"" + town + "\",\"clat\":" + lat + ",\"clong\":" + lng + "}}");
    }

    // List the stores

    @Test
    public void listsShopOfTheDayAllShopsAndMyCards() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        // The three tabs are the shop of the day, all shops, and my cards.
        assertEquals(3, tabs(a).getCount());

        View otd = tab(a, 0);
        assertEquals("Cafe des Arts", text(otd, R.id.txtDescr));
        ImageView logo = (ImageView) otd.findViewById(R.id.imgGroup);
        // Logos load after the text, so the test waits until a served image replaces the
        // placeholder.
        waitUntil(() -> served(logo));

        GridView all = stores(a, 1);
        assertEquals("Cafe des Arts;Librairie du Parc", names(all));
        // MAX_GROUPS holds the server's total number of shops, here 2, and is used for paging.
        assertEquals("2", ObrorixUtil.getPreferences(a, "MAX_GROUPS"));
        ImageView shop = (ImageView) all.getChildAt(0).findViewById(R.id.imageViewStore);
        waitUntil(() -> served(shop));

        GridView mine = stores(a, 2);
        assertEquals("Cafe des Arts;Loyalty Avenue", names(mine));
        ImageView card = (ImageView) mine.getChildAt(0).findViewById(R.id.imageViewStore);
        waitUntil(() -> card.getDrawable() != null);
        // The card's background image is also saved in the files dir, as card_2_bg.
        assertTrue(new File(a.getFilesDir(), "card_2_bg").exists());

        // a card added takes its place in the order, each row showing its own store
        ((FragmentStores) tabs(a).getItem(2)).setDirty((Group) all.getAdapter().getItem(1));
        // The added card takes its place by name, between the two existing cards, and each row is
        // redrawn with its own title.
        idle();
        assertEquals("Cafe des Arts;Librairie du Parc;Loyalty Avenue", names(mine));
        assertEquals("Librairie du Parc", text(mine.getChildAt(1), R.id.titleStore));
        assertEquals("Loyalty Avenue", text(mine.getChildAt(2), R.id.titleStore));
    }

    @Test
    public void myCardsShowOnceTheListIsNoLongerEmpty() throws Exception {
        signIn("alice", "alice2024");
        openStores();
        // Both favourite flags are cleared, and a new stores screen is built directly so that it
        // reads the empty list.
        GroupController.setFavorite(context, 1, 0); // no card stored as a favourite
        GroupController.setFavorite(context, 2, 0);
        FragmentStoresMain a = Robolectric.buildActivity(FragmentStoresMain.class).setup().get();
        waitForDialog();
        GridView mine = stores(a, 2);
        // An empty my-cards list hides its grid.
        assertEquals(View.GONE, mine.getVisibility());

        // a card stored as a favourite, the list read again
        GroupController.setFavorite(context, 2, 1);
        ((FragmentStores) tabs(a).getItem(2)).setDirty();
        // The check follows setDirty with no wait, so the list is read again and the grid shown
        // within that call.
        assertEquals("Cafe des Arts", names(mine));
        assertEquals(View.VISIBLE, mine.getVisibility());

        // a card added to an empty list
        GroupController.setFavorite(context, 2, 0);
        // Another screen starts from the empty list again, this time to check that adding a card
        // through setDirty(Group) also makes the grid visible.
        FragmentStoresMain b = Robolectric.buildActivity(FragmentStoresMain.class).setup().get();
        waitForDialog();
        ((FragmentStores) tabs(b).getItem(2)).setDirty((Group) stores(b, 1).getAdapter().getItem(1));
        assertEquals("Librairie du Parc", names(stores(b, 2)));
        assertEquals(View.VISIBLE, stores(b, 2).getVisibility());
    }

    // Sort and refresh

    @Test
    public void sortsByDistanceOrAlphabeticallyAndRefreshes() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        GridView all = stores(a, 1);
        // The fix given is the bookshop's own position, so that shop is at distance zero and sorts
        // first.
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(48.8462, 2.3372));
        Menu menu = menu(a);

        a.onOptionsItemSelected(menu.findItem(R.id.action_sort_geoloc));
        waitForDialog();
        assertEquals("Librairie du Parc;Cafe des Arts", names(all));
        // Sorting by distance also stores IS_GEOLOC as "true".
        assertEquals("true", ObrorixUtil.getPreferences(a, "IS_GEOLOC"));

        a.onOptionsItemSelected(menu.findItem(R.id.action_sort_alpha));
        waitForDialog();
        assertEquals("Cafe des Arts;Librairie du Parc", names(all));

        // The shop is added on the server only; it appears after the refresh, which reloads the
        // list and MAX_GROUPS, sorted by name with the new shop first.
        putShop("Atelier", "Lyon", 45.76, 4.83);
        a.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        waitForDialog();
        assertEquals("Atelier;Cafe des Arts;Librairie du Parc", names(all));
        assertEquals("3", ObrorixUtil.getPreferences(a, "MAX_GROUPS"));
    }

    @Test
    public void sortByDistanceAsksForTheLocation() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        GridView all = stores(a, 1);
        Menu menu = menu(a);

        // location off: declining keeps the alphabetical order and remembers it
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the provider off, the sort first asks to turn location on; declining leads to a
        // second dialog with the geolocDeactivated message.
        a.onOptionsItemSelected(menu.findItem(R.id.action_sort_geoloc));
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.geolocDeactivated), shadowOf(fallback).getMessage().toString());
        answer(fallback, DialogInterface.BUTTON_POSITIVE);
        waitForDialog();
        // Accepting that second dialog stores IS_GEOLOC as "false" and keeps the name order.
        assertEquals("false", ObrorixUtil.getPreferences(a, "IS_GEOLOC"));
        assertEquals("Cafe des Arts;Librairie du Parc", names(all));

        // location on with no fix yet: the list waits for one
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        a.onOptionsItemSelected(menu.findItem(R.id.action_sort_geoloc));
        // With no last fix, the sort waits for an update; simulateLocation delivers one to the
        // registered listener, and the latitude is stored in CLAT as a string.
        shadowOf(locations()).simulateLocation(at(48.8462, 2.3372));
        idle();
        waitForDialog();
        assertEquals("Librairie du Parc;Cafe des Arts", names(all));
        assertEquals("48.8462", ObrorixUtil.getPreferences(a, "CLAT"));

        // no fix coming: the wait is cancelled with Back, which stops it and closes the screen
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        // The last known fix is cleared, so this sort waits for an update that never comes.
        a.onOptionsItemSelected(menu.findItem(R.id.action_sort_geoloc));
        // Back on the waiting dialog cancels the wait, closes the screen and removes the location
        // listener.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }

    // Search

    private SearchStores search(FragmentStoresMain a, String text) {
        // Submitting the query on the action bar's SearchView starts SearchStores with the text in
        // the "descr" extra.
        SearchView box = (SearchView) menu(a).findItem(R.id.action_search).getActionView();
        box.setQuery(text, true);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(text, next.getStringExtra("descr"));
        return Robolectric.buildActivity(SearchStores.class, next).setup().get();
    }

    @Test
    public void searchesByNameAndTown() throws Exception {
        // The shop is added before the stores are first loaded, so the town search has a match in
        // Lyon.
        putShop("Atelier", "Lyon", 45.76, 4.83);
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();

        SearchStores byName = search(a, "librairie");
        GridView found = (GridView) byName.findViewById(R.id.listViewStores);
        // Results load off the main thread, so the test waits for the grid's adapter.
        waitUntil(() -> found.getAdapter() != null);
        assertEquals("Librairie du Parc", names(found));

        SearchStores byTown = search(a, "Lyon");
        GridView inTown = (GridView) byTown.findViewById(R.id.listViewStores);
        waitUntil(() -> inTown.getAdapter() != null);
        assertEquals("Atelier", names(inTown));

        SearchStores none = search(a, "zzz");
        // With no match, the progress bar goes away, the empty view shows and the grid is hidden.
        waitUntil(() -> none.findViewById(R.id.progressBarStores).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.listViewStores).getVisibility());
    }

    @Test
    public void searchWithoutNetworkSaysSo() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        // The network is cut after the stores have loaded, so only the search meets it; the search
        // screen finishes with an errorNetwork toast.
        offline();
        SearchStores s = search(a, "Cafe");
        waitUntil(s::isFinishing);
        assertEquals(a.getString(R.string.errorNetwork), ShadowToast.getTextOfLatestToast());
    }

    // Page through all the stores

    @Test
    public void pagesThroughAllShops() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Names are zero-padded, such as "Shop 01", so name order matches number order and
            // "Shop 10" sorts last.
            putShop("Shop " + (i < 10 ? "0" : "") + i, "Lyon", 45.76, 4.83);
        }
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        GridView all = stores(a, 1);
        // The first page holds 10 shops, while MAX_GROUPS reports all 12: the ten added plus the
        // two existing.
        assertEquals(10, all.getAdapter().getCount());
        assertEquals("12", ObrorixUtil.getPreferences(a, "MAX_GROUPS"));

        // Scrolling to the tenth item loads the next page, which brings the count to 12 and ends
        // with the last three shops.
        all.setSelection(9);
        idle();
        waitUntil(() -> all.getAdapter().getCount() == 12);
        waitForDialog();
        assertTrue(names(all).endsWith("Shop 08;Shop 09;Shop 10"));

        // At the last item no further page is requested, because the count has reached MAX_GROUPS:
        // no dialog is shown and the count stays at 12.
        all.setSelection(11);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, all.getAdapter().getCount());
    }

    // Open a store

    @Test
    public void opensAStoreWithItsAddressPhoneAndSite() throws Exception {
        // The bookshop, group 3, is given a web site with no scheme.
        put("Group", "{\"id\":3,\"webSite\":\"www.librairie.example\"}");
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        FragmentStoreMain s = openStore(a, stores(a, 1), 1);
        // The deals tab title carries the store's number of deals, and the third tab is the MyCard
        // fragment.
        assertEquals("Bons plans (1)", tabs(s).getPageTitle(1));
        assertTrue(tabs(s).getItem(2) instanceof com.obrorix.loyaltyavenue.views.stores.MyCard);

        View store = tab(s, 0);
        assertEquals("books", text(store, R.id.txtActivity));
        assertEquals("5 rue Guynemer\n75006 Paris", text(store, R.id.txtAddress));
        // With no card taken at this shop, the take-card field offers LA_subscribe.
        assertEquals(a.getString(R.string.LA_subscribe), text(store, R.id.takeCardText));

        store.findViewById(R.id.txtAddress).performClick();
        Intent map = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent uses a geo URI with the store's coordinates and its address as the query,
        // with spaces turned into "+".
        assertEquals("geo:48.8462,2.3372?q=5+rue+Guynemer+75006+Paris", map.getDataString());

        store.findViewById(R.id.txtTel).performClick();
        // Without CALL_PHONE the phone field opens the dialer; once the permission is granted, the
        // same tap places the call.
        Intent dial = shadowOf(s).getNextStartedActivity(); // the call permission not granted
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33140000002", dial.getDataString());
        shadowOf(s.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        store.findViewById(R.id.txtTel).performClick();
        Intent call = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+33140000002", call.getDataString());

        store.findViewById(R.id.webLabel).performClick();
        assertEquals("https://www.librairie.example", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnknownStoreClosesWithAnError() throws Exception {
        signIn("alice", "alice2024");
        // No group with id 99 exists on the server, so the store screen closes at once with an
        // error toast.
        Group unknown = new Group();
        unknown.setId(99);
        Intent intent = new Intent(context, FragmentStoreMain.class).putExtra("group", unknown);
        FragmentStoreMain s = Robolectric.buildActivity(FragmentStoreMain.class, intent).setup().get();
        assertTrue(s.isFinishing());
        assertEquals("Erreur de récupération de la boutique... ", ShadowToast.getTextOfLatestToast());
    }

    // Take a card from the store tab

    @Test
    public void takesACardFromTheStoreTab() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        FragmentStoreMain s = openStore(a, stores(a, 1), 1);
        // Take card starts SubscribeWallet for a result; the result is later delivered back with
        // the same request intent.
        tab(s, 0).findViewById(R.id.takeCard).performClick();
        ShadowActivity.IntentForResult sub = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(SubscribeWallet.class.getName(), sub.intent.getComponent().getClassName());

        SubscribeWallet w = Robolectric.buildActivity(SubscribeWallet.class, sub.intent).setup().get();
        w.findViewById(R.id.btnReserve).performClick();
        waitUntil(w::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // The card for group 3 is now active on the server, shown by actif "1".
        assertEquals("1", card(3).getActif());

        // On the result the store screen closes and starts itself again, and the new screen offers
        // withdrawCard.
        shadowOf(s).receiveResult(sub.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idle();
        assertTrue(s.isFinishing());
        FragmentStoreMain again = start(shadowOf(s).getNextStartedActivity());
        assertEquals(a.getString(R.string.withdrawCard), text(tab(again, 0), R.id.takeCardText));
    }

    @Test
    public void takingACardNeedsTheNetwork() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        // The network is cut after the list has loaded, so only the store screen sees it.
        offline();
        FragmentStoreMain s = openStore(a, stores(a, 1), 1);
        View store = tab(s, 0);
        // Offline, the take-card button is disabled and shows no_connection, and the my-card tab
        // shows its no-connection block.
        assertEquals(a.getString(R.string.no_connection), text(store, R.id.takeCardText));
        assertFalse(store.findViewById(R.id.takeCard).isEnabled());
        assertEquals(View.VISIBLE, tab(s, 2).findViewById(R.id.include_no_connection).getVisibility());
    }

    // Take a card from the my-card tab, and see my card

    private static View subscribeForm(FragmentStoreMain s) {
        View myCard = tab(s, 2);
        // The reserve button gets its listener only after the tab has loaded, so that is the sign
        // that the form is ready.
        waitUntil(() -> myCard.findViewById(R.id.btnReserve).hasOnClickListeners());
        assertEquals(View.VISIBLE, myCard.findViewById(R.id.include_subscribe).getVisibility());
        return myCard;
    }

    @Test
    public void takesACardFromMyCardTab() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        FragmentStoreMain s = openStore(a, stores(a, 1), 1);
        // Reserving from the my-card tab closes the store screen, activates the card on the server
        // and posts one notification.
        subscribeForm(s).findViewById(R.id.btnReserve).performClick();
        waitUntil(s::isFinishing);

        assertEquals("1", card(3).getActif());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        FragmentStoreMain again = start(shadowOf(s).getNextStartedActivity());
        assertEquals(a.getString(R.string.withdrawCard), text(tab(again, 0), R.id.takeCardText));
    }

    @Test
    public void seesMyCardWithItsStampsAndCoupons() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        // Position 0 of the my-cards grid is the cafe, where the member already holds a card.
        FragmentStoreMain cafe = openStore(a, stores(a, 2), 0);
        View myCard = tab(cafe, 2);
        waitUntil(() -> myCard.findViewById(R.id.mainCard).getVisibility() == View.VISIBLE);
        assertEquals("10 stamps, one free coffee", text(myCard, R.id.card_description));
        assertNotNull(((ImageView) myCard.findViewById(R.id.card_logo)).getDrawable());

        GridView stamps = (GridView) myCard.findViewById(R.id.gridStamp);
        idle();
        // The card has 10 stamp cells; the third shows a stamp image, while the fourth shows its
        // number, position plus one, "4".
        assertEquals(10, stamps.getAdapter().getCount());
        assertEquals(View.VISIBLE, stamps.getChildAt(2).findViewById(R.id.stamp_img).getVisibility());
        assertEquals("4", text(stamps.getChildAt(3), R.id.stamp_number));

        GridView coupons = (GridView) myCard.findViewById(R.id.lvMyDeals);
        waitUntil(() -> coupons.getAdapter() != null);
        idle();
        assertEquals(1, coupons.getAdapter().getCount());
        // A click on the card's coupon opens the Coupon screen.
        coupons.performItemClick(coupons.getChildAt(0), 0, 0);
        assertEquals(Coupon.class.getName(), shadowOf(cafe).getNextStartedActivity().getComponent().getClassName());

        // a card taken elsewhere, not yet stored here as a favourite: the card, not the form
        put("FidelityMember", "{\"idAlpha\":1,\"group\":{\"id\":3},\"pseudo\":\"alice\",\"pass\":\"alice2024\",\"actif\":\"1\"}");
        // Once the server holds an active card for group 3, the bookshop's my-card tab shows the
        // card instead of the subscribe form.
        View book = tab(openStore(a, stores(a, 1), 1), 2);
        waitUntil(() -> book.findViewById(R.id.mainCard).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, book.findViewById(R.id.mainMyCard).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.include_subscribe).getVisibility());
    }

    @Test
    public void myCardWithoutItsImageStillShowsItsCoupons() throws Exception {
        // The card view's background points at a missing image file.
        put("CardView", "{\"id\":1,\"background\":\"/loyaltyoperator/ImageProducer.do?filename=gone.png\"}");
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        View myCard = tab(openStore(a, stores(a, 2), 0), 2);
        // The test waits for the load to end; the card itself stays hidden, yet the coupon list
        // still has its one coupon.
        waitUntil(() -> myCard.findViewById(R.id.pbLoadCard).getVisibility() == View.GONE);
        assertEquals(View.GONE, myCard.findViewById(R.id.mainCard).getVisibility());
        assertEquals(1, ((GridView) myCard.findViewById(R.id.lvMyDeals)).getAdapter().getCount());
    }

    // Remove a card

    @Test
    public void removesACardFromTheStoreTab() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        GridView mine = stores(a, 2);
        FragmentStoreMain cafe = openStore(a, mine, 0);
        // For a held card, take card asks to withdraw it; confirming deactivates the card on the
        // server and ends the screen with RESULT_OK.
        tab(cafe, 0).findViewById(R.id.takeCard).performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(cafe::isFinishing);
        assertEquals("0", card(2).getActif());
        assertEquals(Activity.RESULT_OK, shadowOf(cafe).getResultCode());

        // Delivering that result with lastStore makes the stores screen drop the card from the
        // my-cards grid.
        shadowOf(a).receiveResult(lastStore, Activity.RESULT_OK, null);
        idle();
        assertEquals("Loyalty Avenue", names(mine));

        // taking it again brings back the same card
        FragmentStoreMain again = openStore(a, stores(a, 1), 0);
        // Subscribing again reactivates the same card, still id "2", instead of creating a new
        // one.
        subscribeForm(again).findViewById(R.id.btnReserve).performClick();
        waitUntil(again::isFinishing);
        assertEquals("2", card(2).getId());
        assertEquals("1", card(2).getActif());
    }

    @Test
    public void removesAFavouriteByALongPress() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();
        GridView mine = stores(a, 2);

        // the association's card stays: no menu
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on the association's card opens no menu, so the latest dialog is still the
        // one from before.
        mine.getOnItemLongClickListener().onItemLongClick(mine, mine.getChildAt(1), 1, 1);
        assertEquals(before, ShadowDialog.getLatestDialog());

        mine.getOnItemLongClickListener().onItemLongClick(mine, mine.getChildAt(0), 0, 0);
        // The first item of the long-press menu asks for confirmation, and accepting it
        // deactivates the card and removes it from the grid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> names(mine).equals("Loyalty Avenue"));
        assertEquals("0", card(2).getActif());
    }

    // A store's deals

    private static View firstDeal(FragmentStoreMain s) {
        ListView deals = (ListView) tab(s, 1).findViewById(R.id.listViewDeals);
        // Deals load off the main thread; after the adapter is set, the test waits until the row's
        // reserve block is shown, because its state arrives later.
        waitUntil(() -> deals.getAdapter() != null);
        idle();
        assertEquals(1, deals.getAdapter().getCount());
        View row = deals.getChildAt(0);
        waitUntil(() -> row.findViewById(R.id.layoutReserve).getVisibility() == View.VISIBLE);
        return row;
    }

    @Test
    public void listsAStoresDealsAndWhetherTheyAreReserved() throws Exception {
        signIn("alice", "alice2024");
        FragmentStoresMain a = openStores();

        View book = firstDeal(openStore(a, stores(a, 1), 1));
        assertEquals("10% off all paperbacks", text(book, R.id.txtTitleDeal));
        // A deal not yet reserved has an enabled reserve block with a click listener.
        assertTrue(book.findViewById(R.id.layoutReserve).isEnabled());
        assertTrue(book.findViewById(R.id.layoutReserve).hasOnClickListeners());
        ImageView img = (ImageView) book.findViewById(R.id.ic_deal);
        waitUntil(() -> served(img));

        View coffee = firstDeal(openStore(a, stores(a, 1), 0));
        assertEquals("Free coffee with any pastry", text(coffee, R.id.txtTitleDeal));
        // The coffee deal is already reserved, so its button reads mot_alreadyTaken and is
        // disabled.
        assertEquals(a.getString(R.string.mot_alreadyTaken), text(coffee, R.id.txtBtnReserve));
        assertFalse(coffee.findViewById(R.id.layoutReserve).isEnabled());
    }
}
