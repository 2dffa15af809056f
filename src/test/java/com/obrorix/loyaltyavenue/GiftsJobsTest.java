/*
 * Drives the gift catalogue end to end under Robolectric. Each test signs in and opens
 * FragmentGiftsMain through Main's gift button, then waits until both ViewPager tabs are built.
 * From there it reads the catalogue grid, opens Gift screens from it, or reserves a gift and
 * checks the outcome on the server through find and persist. giftsScreen keeps the controller of
 * the last opened gift screen so a test can drive its lifecycle. The static
 * FragmentGiftsMain.RESERVE_GIFT flag is shared by every test in the JVM.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.adapter.GiftResasAdapter;
import com.obrorix.loyaltyavenue.adapter.SectionsPagerAdapter;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.gifts.FragmentAllGifts;
import com.obrorix.loyaltyavenue.views.gifts.FragmentGiftsMain;
import com.obrorix.loyaltyavenue.views.gifts.FragmentMyGifts;
import com.obrorix.loyaltyavenue.views.gifts.Gift;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gift catalogue and gift reservations, from Main's gift button, against the stand-in. */
public class GiftsJobsTest extends ServerTestCase {

    /**
     * Set only by openGifts. Tests use it to pause, stop, restart and resume that same screen, so
     * it must not be used before openGifts has run in the test.
     */
    private ActivityController<FragmentGiftsMain> giftsScreen;

    /**
     * RESERVE_GIFT is static and outlives the test that set it. Without this reset, a later test's
     * first resume could start an unexpected catalogue reload.
     */
    @After
    public void clearReserveFlag() {
        FragmentGiftsMain.RESERVE_GIFT = false;
    }

    // List the gifts

    @Test
    public void listsGiftsByPointsWithMemberPointsColoursAndImages() throws Exception {
        // This login's card holds 200 points; every catalogue item costs no more than that, which
        // decides the badge colour checked below.
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        GridView grid = allGifts(gifts).getLv();
        assertEquals("200", text(allGifts(gifts).getView(), R.id.txtMemberPoints));
        // Rows are built and images saved in the background, so the test polls for both. Each
        // saved file name is the image name with ".png" appended again, which is why the name ends
        // in two extensions.
        waitUntil(() -> grid.getChildCount() == 3 && context.getFileStreamPath("gift_umbrella.png.png").exists());
        String[] titles = { "Avenue mug", "Tote bag", "Umbrella" };
        int appColour = context.getResources().getColor(R.color.APP_COLOR);
        for (int i = 0; i < 3; i++) {
            View row = grid.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.titleGift));
            // Every gift is affordable at 200 points, so each points badge has the app colour;
            // compare the 10-point login further down, who sees grey.
            assertEquals(appColour, ((ColorDrawable) row.findViewById(R.id.layoutPointsGift).getBackground()).getColor());
        }
        // LoadImage fetched the item images from the stand-in and keeps them as files.
        assertTrue(context.getFileStreamPath("gift_mug.png.png").exists());
        // The drawable is set only after the image file is written, so the file check above does
        // not yet prove that the third row shows its image.
        waitUntil(() -> ((ImageView) grid.getChildAt(2).findViewById(R.id.imageViewGift)).getDrawable() != null);
    }

    @Test
    public void offlineWithoutAKnownMemberTellsAndCloses() throws Exception {
        signIn("alice", "alice2024");
        // Removing the stored member, dropping the network and pointing the server URL at a port
        // with no listener leaves the screen with neither a known member nor a reachable server.
        ObrorixUtil.removePreference(context, "member_la_connected");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:1"); // nothing answers
        FragmentGiftsMain gifts = Robolectric.buildActivity(FragmentGiftsMain.class).setup().get();
        // The screen finishes from a background result, so the test waits instead of checking at
        // once.
        waitUntil(gifts::isFinishing);
        assertEquals(context.getString(R.string.errorConnect), ShadowToast.getTextOfLatestToast());
    }

    // Page through the gifts

    @Test
    public void scrollingLoadsTheNextPageUntilMaxGifts() throws Exception {
        signIn("alice", "alice2024");
        for (int i = 1; i <= 10; i++) {
            // Ten items priced 301 to 310 points join the three seeded ones, making 13 items in
            // total, all priced above the existing three.
            persist(Item.class, "com.obrorix.cat.Item", new JSONObject().put("descr", "Extra " + i).put("point", 300 + i)
                    .put("stock", 1).put("startDate", "2024-01-01 00:00:00").put("idCatalog", 1)
                    .put("catalog", new JSONObject().put("id", 1)).put("group", new JSONObject().put("id", 1)));
        }
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        GridView grid = allGifts(gifts).getLv();
        // MAX_GIFTS holds the total count, 13, while the first page holds 10, so exactly one more
        // page of 3 remains.
        assertEquals("13", ObrorixUtil.getPreferences(context, "MAX_GIFTS"));
        assertEquals(10, grid.getAdapter().getCount());

        // Reaching the last row makes the grid ask for the next page.
        scrollToEnd(grid);
        waitUntil(() -> grid.getAdapter().getCount() == 13);
        // The grid is in points order, so "Extra 10", at 310 points, is last, at index 12.
        assertEquals("Extra 10", ((Item) grid.getAdapter().getItem(12)).getDescr());

        // At MAX_GIFTS no further page is asked for.
        Dialog loading = ShadowDialog.getLatestDialog();
        // With 13 of 13 loaded, the scroll must not open a new loading dialog; an unchanged latest
        // dialog instance proves no request was made.
        scrollToEnd(grid);
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals(13, grid.getAdapter().getCount());
    }

    // Open a gift

    @Test
    public void giftShowsDetailsAndReserveButtonFollowsStockAndNetwork() throws Exception {
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        Gift mug = openGift(gifts, 0);
        assertEquals("Avenue mug", text(mug, R.id.titleItem));
        assertEquals("A white mug with the avenue's logo", text(mug, R.id.descrItem));
        assertEquals("50", text(mug, R.id.pointsGift));
        // Stock is shown as a decimal value, so a stock of 10 reads "10.0".
        assertEquals("10.0", text(mug, R.id.txtGiftStockNb));
        assertEquals("200", text(mug, R.id.txtMemberPointsNb));
        assertTrue(mug.findViewById(R.id.btnReserveGift).isEnabled());

        // The third catalogue item has no stock, so its stock label and its disabled button both
        // carry the no-stock text.
        Gift umbrella = openGift(gifts, 2);
        assertEquals(context.getString(R.string.LA_catalog_noStock), text(umbrella, R.id.txtGiftStockTxt));
        assertNoReserve(umbrella, R.string.LA_catalog_noStock);

        // Even the mug, which is in stock and affordable, cannot be reserved once the network is
        // gone; the button then shows the no-connection text.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNoReserve(openGift(gifts, 0), R.string.no_connection);
    }

    @Test
    public void giftBeyondTheMembersPointsIsGreyAndCannotBeReserved() throws Exception {
        // This login's card holds 10 points, below the mug's 50.
        FragmentGiftsMain gifts = openGifts("bob", "bob2024");
        GridView grid = allGifts(gifts).getLv();
        assertEquals("10", text(allGifts(gifts).getView(), R.id.txtMemberPoints));
        waitUntil(() -> grid.getChildCount() == 3);
        // The grey badge colour marks a gift costing more than the member's points.
        assertEquals(0xFFA4A4A4, ((ColorDrawable) grid.getChildAt(0).findViewById(R.id.layoutPointsGift).getBackground()).getColor());
        Gift mug = openGift(gifts, 0);
        assertEquals("10", text(mug, R.id.txtMemberPointsNb));
        assertFalse(mug.findViewById(R.id.btnReserveGift).isEnabled());
    }

    // Reserve a gift

    @Test
    public void reservingSpendsPointsAndStockNotifiesAndReloadsTheCatalogue() throws Exception {
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        Gift mug = openGift(gifts, 0);
        // Pausing and stopping the gift screen puts it in the state it has behind the Gift
        // activity, so the reload can be observed when it comes back.
        giftsScreen.pause().stop();
        // Reserving the 50-point mug should leave 200 - 50 = 150 points and lower its stock from
        // 10 to 9.
        mug.findViewById(R.id.btnReserveGift).performClick();
        waitUntil(mug::isFinishing);

        List<FidResa> resas = find(FidResa.class, "com.obrorix.cat.FidResa", new JSONObject().put("type", "RESA"));
        assertEquals(1, resas.size());
        assertEquals(Integer.valueOf(1), resas.get(0).getItem().getId());
        assertEquals(150, cardPoints());
        assertEquals(9.0, find(Item.class, "com.obrorix.cat.Item", new JSONObject().put("id", 1)).get(0).getStock(), 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(context.getString(R.string.LA_catalog_validCmd),
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());

        // Returning to the screen with RESERVE_GIFT set reloads the member's points and the
        // catalogue, then clears the flag.
        giftsScreen.restart().start().resume();
        waitUntil(() -> "150".equals(text(allGifts(gifts).getView(), R.id.txtMemberPoints)));
        assertFalse(FragmentGiftsMain.RESERVE_GIFT);
    }

    @Test
    public void reservationRefusedByTheServerShowsTheError() throws Exception {
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        Gift bag = openGift(gifts, 1);
        // Meanwhile the card was spent elsewhere: the stand-in refuses ("Not enough points").
        persist(FidelityMember.class, "com.obrorix.member.FidelityMember", new JSONObject().put("id", 1).put("nbPoint", 10));
        bag.findViewById(R.id.btnReserveGift).performClick();
        waitUntil(() -> context.getString(R.string.LA_error).equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the Gift screen stays open, no reservation is written and the bag's stock is
        // left at 2.
        assertFalse(bag.isFinishing());
        assertTrue(find(FidResa.class, "com.obrorix.cat.FidResa", new JSONObject().put("type", "RESA")).isEmpty());
        assertEquals(2.0, find(Item.class, "com.obrorix.cat.Item", new JSONObject().put("id", 2)).get(0).getStock(), 0);
    }

    @Test
    public void reloadAfterAReservationRunsOnce() throws Exception {
        // Set before opening, so the test checks that the first start of a new screen consumes the
        // flag.
        FragmentGiftsMain.RESERVE_GIFT = true; // left set by a reservation of an earlier gifts screen
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        assertFalse(FragmentGiftsMain.RESERVE_GIFT);
        FragmentGiftsMain.RESERVE_GIFT = true;
        // The first resume with the flag set shows a loading dialog and starts a reload. The
        // second resume, during that reload, must not start another one, so the latest dialog
        // stays the same instance.
        giftsScreen.pause().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        giftsScreen.pause().resume();
        assertSame(loading, ShadowDialog.getLatestDialog());
        waitUntil(() -> !loading.isShowing());
        assertFalse(FragmentGiftsMain.RESERVE_GIFT);
        assertEquals("200", text(allGifts(gifts).getView(), R.id.txtMemberPoints));
    }

    // List my gifts

    @Test
    public void myGiftsListsOpenReservationsAndOpensThemAsReserved() throws Exception {
        signIn("alice", "alice2024");
        // One open reservation of item 1 for card 1, stored directly on the server without going
        // through the screens.
        persist(FidResa.class, "com.obrorix.cat.FidResa", new JSONObject().put("type", "RESA").put("quantite", 1)
                .put("date", "2024-06-01 10:00:00").put("member", new JSONObject().put("id", 1))
                .put("group", new JSONObject().put("id", 1)).put("item", new JSONObject().put("id", 1)));
        FragmentGiftsMain gifts = openGifts("alice", "alice2024");
        FragmentMyGifts mine = page(gifts, FragmentMyGifts.class);
        GridView grid = (GridView) mine.getView().findViewById(R.id.listViewGifts);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Avenue mug", ((FidResa) grid.getAdapter().getItem(0)).getItem().getDescr());
        // With this reservation on the server, the catalogue tab shows 150 points instead of the
        // 200 seen in tests without one.
        assertEquals("150", text(allGifts(gifts).getView(), R.id.txtMemberPoints));

        grid.performItemClick(null, 0, 0);
        Gift mug = startGift(gifts);
        assertEquals("Avenue mug", text(mug, R.id.titleItem));
        // A gift opened from the reservations tab is marked as already reserved, so it cannot be
        // reserved again.
        assertNoReserve(mug, R.string.LA_catalog_itemReserved);

        // A row kept for its position, offered as convertView while another row is built, keeps its image.
        FidResa resa = (FidResa) grid.getAdapter().getItem(0);
        // The same reservation is used twice so that both rows want the same image; this is the
        // case where a recycled row could lose its picture.
        GiftResasAdapter rows = new GiftResasAdapter(gifts, R.layout.gift_item, Arrays.asList(resa, resa));
        View row = rows.getView(0, null, grid);
        ImageView img = (ImageView) row.findViewById(R.id.imageViewGift);
        waitUntil(() -> img.getDrawable() != null);
        // Passing the first row as convertView for position 1 reuses its views; the image view
        // must keep its drawable.
        rows.getView(1, row, grid);
        assertNotNull(img.getDrawable());
    }

    // Helpers

    /** Main's gift button, then the gift screen once its two tabs are built. */
    private FragmentGiftsMain openGifts(String login, String pass) throws Exception {
        // openGifts signs in, then follows Main's started intents to the gift screen, then waits
        // for both tabs; tests read points and rows only after this returns.
        signIn(login, pass);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btngift).performClick();
        // Main can start other activities before the gift screen, so started intents are taken in
        // order until the gift screen's intent appears.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!FragmentGiftsMain.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // Built with the intent Main sent, so the screen receives the same extras; setup runs
        // create, start and resume.
        giftsScreen = Robolectric.buildActivity(FragmentGiftsMain.class, next).setup();
        FragmentGiftsMain gifts = giftsScreen.get();
        // The pager creates its fragments and their views asynchronously; both tabs need a view
        // before any text or grid can be read.
        waitUntil(() -> page(gifts, FragmentAllGifts.class) != null && page(gifts, FragmentMyGifts.class) != null
                && page(gifts, FragmentAllGifts.class).getView() != null && page(gifts, FragmentMyGifts.class).getView() != null);
        return gifts;
    }

    private static <F extends Fragment> F page(FragmentGiftsMain gifts, Class<F> type) {
        // The pager's adapter is null until the screen has built it, and the loop condition then
        // makes page return null. The waitUntil in openGifts relies on that null.
        PagerAdapter pager = ((ViewPager) gifts.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; pager != null && i < pager.getCount(); i++) {
            // The pager is expected to hold a SectionsPagerAdapter; the first fragment of the
            // requested type is returned.
            Fragment f = ((SectionsPagerAdapter) pager).getItem(i);
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static FragmentAllGifts allGifts(FragmentGiftsMain gifts) {
        return page(gifts, FragmentAllGifts.class);
    }

    /** A tap on the gift at this position of the catalogue, and the Gift screen it starts. */
    private Gift openGift(FragmentGiftsMain gifts, int position) {
        // The click passes a null view and uses the position as the row id too, which is all the
        // grid's click listener needs to start Gift.
        allGifts(gifts).getLv().performItemClick(null, position, position);
        return startGift(gifts);
    }

    private static Gift startGift(Activity from) {
        // The intent is checked to target Gift before the activity is built from it, so a wrong
        // navigation fails here rather than later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Gift.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Gift.class, intent).setup().get();
    }

    private void assertNoReserve(Gift gift, int label) {
        // A blocked reservation shows up twice, as a disabled button and as its label, so both are
        // checked against the expected string.
        Button button = (Button) gift.findViewById(R.id.btnReserveGift);
        assertFalse(button.isEnabled());
        assertEquals(context.getString(label), button.getText().toString());
    }

    private static void scrollToEnd(GridView grid) {
        // setSelection alone only records the target row. Measuring and laying out the grid again
        // at its current size applies the new position, so the grid sees that the last row is on
        // screen.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Alice's points on her LOYALTYAVENUE card as the stand-in holds them. */
    private int cardPoints() throws Exception {
        // Reads card 1's points from the server, not from the screen, so a reservation's cost can
        // be checked where it was applied.
        return find(FidelityMember.class, "com.obrorix.member.FidelityMember", new JSONObject().put("id", 1)).get(0).getNbPoint();
    }

    private <T> List<T> find(Class<T> type, String entity, JSONObject filter) throws Exception {
        // The filter is wrapped under the entity name and sent as the query; proceed returns every
        // matching object as type.
        ObrorixApiBuilder<T> api = new ObrorixApiBuilder<T>(type, context);
        api.setObject(new JSONObject().put(entity, filter));
        return api.proceed();
    }

    private <T> void persist(Class<T> type, String entity, JSONObject data) throws Exception {
        ObrorixApiBuilder<T> api = new ObrorixApiBuilder<T>(type, context);
        api.setObject(new JSONObject().put(entity, data));
        // persist creates or updates by the data given (with an id it updates, as the refusal test
        // does). A refused write fails the test at once instead of leaving the data unseeded.
        assertEquals("OK", api.persist().getCode());
    }
}
