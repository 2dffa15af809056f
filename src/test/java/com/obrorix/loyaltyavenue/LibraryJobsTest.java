/*
 * Calls library controllers, DAOs and background tasks directly, the way their callers would, and
 * checks the results against the server's data. Each test signs in first so that the controllers
 * have credentials and a server address. The AFSCM calls are pointed at the local test server
 * through system properties, which are set before each test and cleared after it. Background tasks
 * report through callbacks into AtomicReference holders, and waitUntil polls those holders. Other
 * calls are synchronous and are asserted straight away.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorix.android.afscm.AfscmProcesses;
import com.obrorix.loyaltyavenue.listener.CampaignLocationListener;
import com.obrorix.loyaltyavenue.thread.InstallCityziService;
import com.obrorix.loyaltyavenue.thread.NotifyCardletInstalled;
import com.obrorix.loyaltyavenue.thread.NotifyCityziService;
import com.obrorix.loyaltyavenue.thread.SaveAlphaMember;
import com.obrorix.loyaltyavenue.views.stores.FragmentNews;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.SMS;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.BorneController;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.controller.CriteriaDefController;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.FidProgramController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.controller.ItemController;
import com.obrorix.smartLib.controller.LovController;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.controller.SmsController;
import com.obrorix.smartLib.controller.UserController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The library and background calls that no screen starts, called as their callers would. */
public class LibraryJobsTest extends ServerTestCase {

    @Before
    public void pointAfscmAtServer() {
        System.setProperty("afscm.scheme", "http");
        System.setProperty("afscm.server", "127.0.0.1:" + server.port());
    }

    @After
    public void clearAfscm() {
        System.clearProperty("afscm.scheme");
        System.clearProperty("afscm.server");
    }

    /**
     * Reads the member afresh from the server by id, so tests see what a task stored rather than a
     * copy held in memory.
     */
    private AlphaMember onServer(String id) {
        return AlphaMemberController.get(context, Integer.valueOf(id));
    }

    // --- Cityzi (AFSCM) steps

    @Test
    public void installCityziStartsTheCardletInstall() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        AtomicReference<AlphaMember> back = new AtomicReference<>();
        // The task runs in the background and hands the updated member to the callback; a non-null
        // value marks completion.
        new InstallCityziService(context, back::set).execute(alice);
        waitUntil(() -> back.get() != null);

        assertEquals(AfscmProcesses.CITYZI_STATE_IN_PROGRESS, AfscmProcesses.getCityziState(back.get()));
        AlphaMember stored = onServer(alice.getId());
        // Starting the install sets both the cardlet state and the midlet state to 1 on the
        // server.
        assertEquals(Integer.valueOf(1), stored.getCardletState());
        assertEquals(Integer.valueOf(1), stored.getMidletState());
    }

    @Test
    public void notifyCityziServiceReportsTheAppVersion() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        AtomicReference<AlphaMember> back = new AtomicReference<>();
        // Given no argument, the task works on the signed-in member.
        new NotifyCityziService(context, back::set).execute();
        waitUntil(() -> back.get() != null);

        assertEquals(Integer.valueOf(1), back.get().getMidletState());
        assertEquals(Integer.valueOf(1), onServer(alice.getId()).getMidletState());
    }

    @Test
    public void notifyCardletInstalledMarksTheCardletInstalled() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        new NotifyCardletInstalled(context).execute();
        // This task has no callback, so the test polls the server until the cardlet state is set.
        waitUntil(() -> onServer(alice.getId()).getCardletState() != null);

        assertEquals(AfscmProcesses.CITYZI_STATE_INSTALLED, AfscmProcesses.getCityziState(onServer(alice.getId())));
    }

    // --- SaveAlphaMember

    private ObrorixApiReturn saveAlpha(String pseudo) {
        // Only the pseudo changes between calls; the other fields are the same for each new
        // member.
        AlphaMember carol = new AlphaMember();
        carol.setPseudo(pseudo);
        carol.setPass("carol2024");
        carol.setName("Petit");
        carol.setEmail("carol@mail.example");
        AtomicReference<ObrorixApiReturn> back = new AtomicReference<>();
        // A separate flag is needed because a refused save calls back with null, which an empty
        // AtomicReference alone could not tell apart from no call yet.
        boolean[] called = {false};
        new SaveAlphaMember(context, r -> { back.set(r); called[0] = true; }).execute(carol);
        waitUntil(() -> called[0]);
        return back.get();
    }

    @Test
    public void saveAlphaMemberCreatesTheMember() throws Exception {
        signIn("alice", "alice2024");
        ObrorixApiReturn result = saveAlpha("carol");
        assertEquals("OK", result.getCode());
        // The returned id reads the new member back; the server assigns its unique id.
        AlphaMember carol = onServer(result.getId());
        assertEquals("carol", carol.getPseudo());
        assertNotNull(carol.getUniqueId());
    }

    @Test
    public void saveAlphaMemberRefusesATakenPseudo() throws Exception {
        signIn("alice", "alice2024");
        // A pseudo already in use gives a null result, and no member with id 3 is created.
        assertNull(saveAlpha("bob"));
        assertNull(onServer("3"));
    }

    // --- Points and events

    private FidelityMember member(String id) {
        return FidelityMemberController.get(context, id);
    }

    @Test
    public void pointAmountAndCreditEventsMoveTheCounters() throws Exception {
        signIn("alice", "alice2024");
        FidelityMember card = member("1");
        // Card 1 starts at 200 points: adding 5 gives 205, then setPoint overwrites the total with
        // 180.
        assertEquals("OK", FidelityMemberController.addPoint(context, card, 5d).getCode());
        assertEquals(205, member("1").getNbPoint());
        assertEquals("OK", FidelityMemberController.setPoint(context, card, 180d).getCode());
        assertEquals(180, member("1").getNbPoint());
        assertEquals("OK", FidelityMemberController.addCA(context, card, 12.5).getCode());
        assertEquals("OK", FidelityMemberController.addCredit(context, card, 2d).getCode());
        FidelityMember stored = member("1");
        // addCA and addCredit update counters separate from the points; they read back 12.5 and 2.
        assertEquals(12.5, stored.getMontantCA(), 0);
        assertEquals(2d, stored.getNbCredit(), 0);
    }

    @Test
    public void checkinEventIsFoundThenValidated() throws Exception {
        signIn("alice", "alice2024");
        User cafe = UserController.get(context, "login", "cafe");
        FidelityMember card = member("2");
        // The cut-off is one minute in the past so that the event created next falls after it.
        Date before = new Date(System.currentTimeMillis() - 60000);
        assertEquals("OK", AdEventController.addCheckinEvent(context, cafe, card).getCode());

        // The search filters by the card's group and the card, the BADGE type, the CHECKIN
        // universe and events after the cut-off.
        List<AdEvent> events = AdEventController.getEventByTypeAndUniversAndDate(context, card.getGroup(), card, "BADGE", "CHECKIN", before);
        assertEquals(1, events.size());
        assertEquals(1d, events.get(0).getFvalue(), 0);
        assertEquals("OK", AdEventController.validAdEvent(context, events.get(0)).getCode());
        // After validAdEvent the same search returns the event with status2 set.
        assertTrue(AdEventController.getEventByTypeAndUniversAndDate(context, card.getGroup(), card, "BADGE", "CHECKIN", before)
                .get(0).getStatus2());
    }

    @Test
    public void connectChecksTheUsersPassword() throws Exception {
        signIn("alice", "alice2024");
        User cafe = UserController.get(context, "login", "cafe");
        assertTrue(AdEventController.connect(context, cafe));
        // connect checks the password held in the User object, so changing it locally is enough to
        // make the check fail.
        cafe.setPassword("wrong");
        assertFalse(AdEventController.connect(context, cafe));
    }

    // --- Look-ups

    @Test
    public void terminalProgramAndUserLookups() throws Exception {
        signIn("alice", "alice2024");
        // With a null uuid the terminal is found by its tid alone; a uuid that does not match
        // returns null.
        assertEquals("BORNE-0001", BorneController.getBorne(context, "TID-SHOP1", null).getUuid());
        assertNull(BorneController.getBorne(context, "TID-SHOP1", "BORNE-0002"));
        assertEquals("Loyalty Avenue points", FidProgramController.getFidProgram(context, "LAFID").getDescr());
        assertEquals(Integer.valueOf(3), UserController.get(context, "login", "cafe").getId());
    }

    @Test
    public void criteriaDefsFallBackToTheGlobalGroupAndCacheTheirValues() throws Exception {
        signIn("alice", "alice2024");
        Group shop = GroupController.getFullGroup(context, 2);
        // Group 2 has no criteria definitions of its own, so the global group's definitions are
        // used; loadCriteriaDef then returns the same values.
        List<CriteriaDef> defs = CriteriaDefController.initCriteriaDef(context, shop);
        assertEquals("Favourite drink", defs.get(0).getCritereDescr());
        assertEquals("Favourite drink", CriteriaDefController.loadCriteriaDef(context, shop).get(0).getCritereDescr());
        assertEquals(Arrays.asList("Coffee", "Tea", "Juice"), LovController.getStrings(context, "DRINKS"));
    }

    @Test
    public void memberLookups() throws Exception {
        signIn("alice", "alice2024");
        assertEquals("3", FidelityMemberController.find(context, "LA0000000002").getId());
        // Offset 0 and limit 2 return ids 3 then 2, in descending id order.
        List<FidelityMember> page = FidelityMemberController.loadLimitedMembers(context, 0, 2);
        assertEquals(Arrays.asList("3", "2"), Arrays.asList(page.get(0).getId(), page.get(1).getId()));
        assertEquals(3, FidelityMemberController.countMembers(context));
        // The text filter matches part of a name; "Dur" matches one of the three members.
        assertEquals(1, FidelityMemberController.countMembers(context, "Dur"));
        // checkCardValidity answers whether a card number is still free: the number in use returns
        // false, and an unused one returns true.
        assertFalse(FidelityMemberController.checkCardValidity(context, "LA0000000001"));
        assertTrue(FidelityMemberController.checkCardValidity(context, "LA0000000099"));
    }

    @Test
    public void catalogLookupsAndGiftValidation() throws Exception {
        signIn("alice", "alice2024");
        Group avenue = GroupController.getFullGroup(context, 1);
        List<Item> items = CatalogController.getAllItems(context, avenue, "LAFID");
        assertEquals(3, items.size());
        assertEquals("LOYALTYAVENUE", items.get(0).getGroup().getCodeGroup());
        assertEquals(3, CatalogController.countAllItems(context, "LAFID"));

        FidelityMember card = member("1");
        // The reservation made here is what getAllMyGifts lists, and validFidResa then closes it.
        assertEquals("OK", ItemController.makeResa(context, items.get(0), card).getCode());
        List<FidResa> gifts = CatalogController.getAllMyGifts(context, card);
        assertEquals(items.get(0).getId(), gifts.get(0).getItem().getId());
        assertEquals("OK", CatalogController.validFidResa(context, gifts.get(0)).getCode());
    }

    @Test
    public void servletListsTheGroupsGiftItems() throws Exception {
        signIn("alice", "alice2024");
        User admin = UserController.getAdminUser(context, "LOYALTYAVENUE");
        // The group's admin user sees the group's three gift items, named by external id; a user
        // of a group without items gets an empty list.
        List<Item> items = CatalogController.getAllItemsByServlet(context, admin, member("1"));
        assertEquals(Arrays.asList("MUG", "BAG", "UMBRELLA"), items.stream().map(Item::getIdExternal).toList());
        User cafe = UserController.get(context, "login", "cafe");
        assertTrue(CatalogController.getAllItemsByServlet(context, cafe, member("2")).isEmpty());
    }

    @Test
    public void couponLookups() throws Exception {
        signIn("alice", "alice2024");
        Group shop = GroupController.getFullGroup(context, 2);
        List<SMS> gifts = SmsController.getValidCoupons(context, shop);
        assertEquals(1, gifts.size());
        assertEquals("SHOP1_GIFT", gifts.get(0).getIdExternal());

        FidelityMember card = member("2");
        Campaign reward = DealsController.getDealsOnServer(context, new Criteria("id", "4")).get(0);
        // Saving a sent coupon for campaign 4 makes it show up among the card's coupons.
        assertEquals("OK", SentController.save(context, card, shop, reward).getCode());
        List<Sent> coupons = SentController.getCoupons(context, card);
        assertEquals(1, coupons.size());
        assertEquals(Integer.valueOf(4), coupons.get(0).getCampaign().getId());
        // Card "2" with a null second argument lists two coupons: the one just saved and one
        // already on the server.
        List<Sent> all = SentController.getLOCoupons(context, "2", null);
        assertEquals(2, all.size());
        assertEquals("Free coffee with any pastry", all.get(0).getCampaign().getDescr());
    }

    @Test
    public void dealAndGroupLookups() throws Exception {
        signIn("alice", "alice2024");
        assertEquals("Librairie du Parc", GroupController.getFullGroup(context, 3).getSalesDescr());
        // No group 4 exists, so the lookup returns null instead of throwing.
        assertNull(GroupController.getFullGroup(context, 4));
        Campaign coffee = new Campaign();
        coffee.setIdGroup(2);
        // Only the campaign's group is set, so the result depends on it alone: group 2 passes and
        // group 3 does not.
        assertTrue(DealsController.checkDeal(context, coffee));
        Campaign book = new Campaign();
        book.setIdGroup(3);
        assertFalse(DealsController.checkDeal(context, book));
    }

    // --- CampaignLocationListener and FragmentNews

    @Test
    public void locationSortsTheDealsByDistance() throws Exception {
        signIn("alice", "alice2024");
        List<Campaign> deals = DealsController.getRealDeals(context);
        // Before a location is known, the bookstore deal comes first.
        assertEquals("DEAL-BOOK", deals.get(0).getIdExternal());
        ListView list = new ListView(context);
        TextView empty = new TextView(context);
        Location rivoli = new Location("gps");
        rivoli.setLatitude(48.8606);
        rivoli.setLongitude(2.3376);
        // A location fix sorts the deals by distance and fills the list. It also swaps the
        // visibility of the list and the empty view.
        new CampaignLocationListener(context, deals, list, empty).onLocationChanged(rivoli);

        View first = list.getAdapter().getView(0, null, list);
        // The coffee deal is the nearest to the given coordinates, so it now comes first.
        assertEquals("Free coffee with any pastry", ((TextView) first.findViewById(R.id.titleDeal)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void fragmentNewsShowsTheStore() throws Exception {
        signIn("alice", "alice2024");
        Intent open = new Intent(context, FragmentStoreMain.class).putExtra("group", new Group("3"));
        FragmentStoreMain store = Robolectric.buildActivity(FragmentStoreMain.class, open).setup().get();
        // The store screen builds its pager asynchronously; the fragment is added only after the
        // pager has an adapter.
        waitUntil(() -> store.getViewPager().getAdapter() != null);
        FragmentNews news = new FragmentNews();
        Bundle args = new Bundle();
        args.putInt("num", 1);
        news.setArguments(args);
        // executePendingTransactions runs the commit synchronously, so the fragment's view exists
        // for the reads below.
        store.getSupportFragmentManager().beginTransaction().add(R.id.pager, news).commit();
        store.getSupportFragmentManager().executePendingTransactions();

        View page = news.getView();
        assertEquals("Librairie du Parc", ((TextView) page.findViewById(R.id.txtDescr)).getText().toString());
        assertEquals("books", ((TextView) page.findViewById(R.id.txtActivity)).getText().toString());
        assertEquals("+33140000002", ((TextView) page.findViewById(R.id.txtTel)).getText().toString());
        // Each address line ends with a newline, including the last one.
        assertEquals("5 rue Guynemer\n75006 Paris\n", ((TextView) page.findViewById(R.id.txtAddress)).getText().toString());
        // Tapping the address starts a geo intent with the group's coordinates and its name as the
        // query, with spaces written as "+".
        page.findViewById(R.id.layoutAddress).performClick();
        assertEquals("geo:48.8462,2.3372?q=Librairie+du+Parc", shadowOf(store).getNextStartedActivity().getDataString());
    }

    // --- The API builder and handler

    @Test
    public void apiBuilderSendsFiltersAsGivenAndReportsErrors() throws Exception {
        signIn("alice", "alice2024");
        assertEquals("DEAL-BOOK", DealsController.getDealsOnServer(context, new Criteria("descr", "10% off all paperbacks"))
                .get(0).getIdExternal());
        ObrorixApiBuilder<FidelityMember> members = new ObrorixApiBuilder<>(FidelityMember.class, context);
        // addParam returns the builder, so filters can be chained; count and proceed agree at
        // three active members.
        members.addParam("actif", "1");
        assertEquals(3, members.count());
        assertEquals(3, members.proceed().size());
        ObrorixApiBuilder<User> users = new ObrorixApiBuilder<>(User.class, context);
        users.addParam("confirmed", "1").addParam("group", new JSONObject().put("id", 2));
        assertEquals(Arrays.asList("cafe"), users.proceed().stream().map(User::getLogin).toList());

        // A wrong stored password makes the next call fail, and the server's message reaches the
        // caller as an ObrorixException.
        ObrorixUtil.setPreferences(context, "password", "wrong");
        try {
            FidelityMemberController.loadFromUid(context, "04A1B2C3D4E5F6", null, false);
            fail("no error");
        } catch (ObrorixException e) {
            assertEquals("Wrong login or password", e.getMessage());
        }
    }

    // --- Deals of the day, favorites, server filters and local stores

    @Test
    public void dealsAndShopOfTheDayOutliveALostGroupAndAFailedCall() throws Exception {
        signIn("alice", "alice2024");
        // GROUP_CUSTO holds one key=value setting per line, naming the shop and the deal of the
        // day.
        ObrorixUtil.setPreferences(context, "GROUP_CUSTO", "LA.ShopOfTheDay=SHOP1\nLA.DealOfTheDay=DEAL-COFFEE\n");
        assertEquals("DEAL-COFFEE", DealsController.getDealsOfTheDay(context, true).get(0).getIdExternal());
        // The deal and the shop of the day are still found after the local groups have been
        // removed.
        GroupController.removeAllGroups(context);
        assertEquals("DEAL-COFFEE", DealsController.getDealsOfTheDay(context, true).get(0).getIdExternal());
        assertEquals("SHOP1", GroupController.findShopOfTheDay(context).get(0).getCodeGroup());

        ObrorixUtil.setPreferences(context, "password", "wrong");
        // With failing credentials, a forced refresh returns null. Without a refresh, the locally
        // stored deal of the day is returned, and group 2 stays marked as of the day in its DAO.
        assertNull(DealsController.getDealsOfTheDay(context, true));
        assertNull(GroupController.findShopOfTheDay(context));
        assertEquals(1, DealsController.getDealsOfTheDay(context, false).size());
        assertEquals(Integer.valueOf(1), DAOFactory.getGroupsDAO(context).find(2).getOfTheDay());
    }

    @Test
    public void favoritesFollowTheCardsAndGroupsMayLackAnAddress() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        // findFavoriteGroups rebuilds the local favourite flags from the member's cards, so it
        // must run again after a card is removed before isFavorite can change.
        GroupController.findFavoriteGroups(context, alice.getId());
        assertTrue(GroupController.isFavorite(context, 2));
        assertTrue(FidelityMemberController.removeFidMemberToAlphaMember(context, new Group("2"), alice));
        GroupController.findFavoriteGroups(context, alice.getId());
        assertFalse(GroupController.isFavorite(context, 2));
        assertTrue(GroupController.isFavorite(context, 1));

        Group kiosk = new Group("9");
        kiosk.setSalesDescr("Kiosk");
        GroupController.storeGivenGroups(context, Arrays.asList(kiosk));
        assertEquals("Kiosk", GroupController.getGroup(context, 9).getSalesDescr());
        // Groups compare by id: a new Group("9") matches the stored one even though its
        // description differs.
        assertTrue(new HashSet<>(Arrays.asList(new Group("9"))).contains(kiosk));
    }

    @Test
    public void serverFiltersPagesAndCounts() throws Exception {
        signIn("alice", "alice2024");
        List<Campaign> books = DealsController.getDealsOnServer(context, new Criteria("idGroup", "3"));
        assertEquals(Arrays.asList("DEAL-BOOK", "DEAL-OLD"), books.stream().map(Campaign::getIdExternal).toList());
        // Offset 0 with limit 2 returns only two of the three items.
        assertEquals(2, CatalogController.getAllItems(context, GroupController.getFullGroup(context, 1), "LAFID", 0, 2).size());
        Criteria dur = new Criteria("name", "Dur", Criteria.OP_CONTAINS);
        // Counting with the same criteria gives the size of the filtered list.
        assertEquals(FidelityMemberController.loadLimitedMembers(context, 0, 10, dur).size(), FidelityMemberController.countMembers(context, dur));
    }

    @Test
    public void localStoresKeepWhatTheyHold() throws Exception {
        signIn("alice", "alice2024");
        // Fetching the deals also stores them and their addresses locally, which the DAO counts
        // below read.
        DealsController.getRealDeals(context);
        assertEquals(1, DAOFactory.getDealsDAO(context).count(new Criteria("idGroup", "2"), new Criteria("ofTheDay", "true", Criteria.OP_IS_NULL)));
        assertEquals(2, DAOFactory.getAddressDAO(context).findAll().size());
        // After deleteAll, findByCrit with no criteria returns nothing.
        assertTrue(DAOFactory.getAddressDAO(context).deleteAll());
        assertTrue(DAOFactory.getAddressDAO(context).findByCrit().isEmpty());

        FidResa undated = new FidResa();
        undated.setId(7);
        // A reservation stored without dates reads back with all three date fields null.
        DAOFactory.getFidResaDAO(context).create(undated);
        FidResa back = DAOFactory.getFidResaDAO(context).find(7);
        assertNull(back.getDate());
        assertNull(back.getEndDate());
        assertNull(back.getDateUpdateStatus2());

        CriteriaDef inherited = new CriteriaDef();
        inherited.setInherit(1);
        // The clone carries over the inherit value.
        assertEquals(Integer.valueOf(1), ((CriteriaDef) inherited.cloneCriteriaDef()).getInherit());
    }
}
