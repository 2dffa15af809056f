/*
 * Robolectric tests of the check-in flows against the server that ServerTestCase runs. A member
 * signs in, and a check-in is then triggered by a scanned QR code, an NFC tag intent, a SIM
 * transaction intent or an IsoPcdA reader. Each test follows which screen Checkin or PresentMe
 * starts next and reads the member's points back through FidelityMemberController. Every test runs
 * with NFC reported present, and any card put into SEService is removed afterwards.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.views.Checkin;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.PresentMe;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.loyaltyavenue.views.checkin.Coupon;
import com.obrorix.loyaltyavenue.views.checkin.Default;
import com.obrorix.loyaltyavenue.views.checkin.Facebook;
import com.obrorix.loyaltyavenue.views.checkin.PlusOne;
import com.obrorix.loyaltyavenue.views.checkin.URLCheckin;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.simalliance.openmobileapi.SEService;

public class CheckinJobsTest extends ServerTestCase {

    /**
     * Reports the NFC system feature as present before each test, so every check-in path here runs
     * on a device that claims NFC.
     */
    @Before
    public void nfcDevice() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void removeSimCard() {
        // insertCard and removeCard are static, so a card inserted by a SIM test would outlive
        // that test; removing it here means no later test sees a card it did not insert.
        SEService.removeCard();
    }

    /** A tag with these technologies (TagTechnology numbers: 1 NfcA, 9 Mifare Ultralight). */
    private static Tag tag(int... techs) {
        // createMockTag is a hidden platform method, so it is reached by reflection. The tag gets
        // a fixed id and one null extras bundle per technology, which keeps the extras array the
        // same length as the tech list.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] { 4, 1, 2, 3, 4, 5, 6 }),
                ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, new Bundle[techs.length]),
                ClassParameter.from(long.class, 0L));
    }

    /** The intent the system sends for an NDEF tag holding this URL. */
    private static Intent tagIntent(String url) {
        // The URL goes in three places, matching what the system sends for an NDEF tag: as the
        // intent data for intent-filter matching, as a URI record in the NDEF messages, and with
        // the tag itself under EXTRA_TAG.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url));
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag(1, 9));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] { new NdefMessage(NdefRecord.createUri(url)) });
        return intent;
    }

    private static Checkin start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so Checkin handles the
        // intent as it would on a real launch.
        return Robolectric.buildActivity(Checkin.class, intent).setup().get();
    }

    /** Checks in by touching the shop's tag; returns the screen Checkin opens. */
    private static Intent checkInByTag(String tid) {
        // The TID in the query selects a seeded terminal; for example, TID-SHOP1 leads to the
        // PlusOne screen in nfcTagChecksIn.
        return nextStarted(start(tagIntent("http://tag.example/checkin?TID=" + tid)));
    }

    private static Intent nextStarted(Activity a) {
        // A one-element array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals. getNextStartedActivity removes the intent it returns,
        // so the poll keeps the first non-null one.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        // Only the class name is compared; the intent's extras and flags are not checked.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String infos(Intent intent, String key) throws Exception {
        // The infos extra is a JSON object held as a string; getString throws JSONException when
        // the key is missing, which fails the test.
        return new JSONObject(intent.getStringExtra("infos")).getString(key);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertErrorToastAndClosed(Activity a) {
        // Polls instead of asserting at once, because the toast appears only after the check-in
        // has been handled; the activity must be finishing by then.
        waitUntil(() -> context.getString(R.string.errorTag).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.isFinishing());
    }

    private int points(AlphaMember alice, int idGroup) {
        Group g = new Group();
        g.setId(idGroup);
        FidelityMember card = FidelityMemberController.getMemberFromAlpha(context, alice, g);
        // Returns -1 when the member holds no card for the group, which keeps that case apart from
        // a card with 0 points; cancelledSubscriptionTakesNoCard expects -1, while
        // subscriptionTakesTheCardAndChecksIn expects 0 and then 1.
        return card == null ? -1 : card.getNbPoint();
    }

    /** PresentMe's scan button with a scanner installed, then the scanner's answer. */
    private void scan(PresentMe me, String contents) {
        // Registers a scanner activity with a filter for the SCAN action in the default category,
        // so the scan intent resolves. The request PresentMe starts is then answered with
        // RESULT_OK and the contents under SCAN_RESULT.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        me.findViewById(R.id.imgFlashQrCode).performClick();
        Intent request = shadowOf(me).getNextStartedActivity();
        shadowOf(me).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    // Check in by scanning a shop's QR code.

    @Test
    public void qrCodeChecksInAndShowsTheNewPoints() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        PresentMe me = Robolectric.buildActivity(PresentMe.class).setup().get();
        // The member already holds a card at TID-SHOP1's group 2, so this check-in adds one point,
        // and points() reads back 4.
        scan(me, "http://qr.example/checkin?TID=TID-SHOP1");
        Intent result = nextStarted(me);
        assertScreen(PlusOne.class, result);
        assertTrue(me.isFinishing());
        assertEquals(4, points(alice, 2));

        PlusOne plusOne = Robolectric.buildActivity(PlusOne.class, result).setup().get();
        waitUntil(() -> "4".equals(text(plusOne, R.id.nbPoints)));
        assertEquals("+1 point, 4 in all", text(plusOne, R.id.message_plus_one));

        // without a stored member the message shows, with no points
        ObrorixUtil.removePreference(context, "member_connected");
        // The same result intent is replayed on a fresh PlusOne, and its group description must
        // match the one shown while a member was stored.
        PlusOne noMember = Robolectric.buildActivity(PlusOne.class, result).setup().get();
        waitUntil(() -> "+1 point, 4 in all".equals(text(noMember, R.id.message_plus_one)));
        assertEquals(text(plusOne, R.id.descrGroup), text(noMember, R.id.descrGroup));
    }

    @Test
    public void qrCodeOfAShopWithoutCardOpensSubscription() throws Exception {
        signIn("alice", "alice2024");
        PresentMe me = Robolectric.buildActivity(PresentMe.class).setup().get();
        scan(me, "http://qr.example/checkin?TID=TID-SHOP2");
        Intent subscribe = nextStarted(me);
        assertScreen(SubscribeWallet.class, subscribe);
        // TID-SHOP2 belongs to group 3, where the member has no card, so the scan leads to
        // SubscribeWallet with that group under "g".
        assertEquals(3, ((Group) subscribe.getSerializableExtra("g")).getId().intValue());
    }

    @Test
    public void qrCodeOfAStoreTerminalOpensTheStore() throws Exception {
        signIn("alice", "alice2024");
        PresentMe me = Robolectric.buildActivity(PresentMe.class).setup().get();
        scan(me, "http://qr.example/checkin?TID=TID-STORE");
        Intent store = nextStarted(me);
        assertScreen(FragmentStoreMain.class, store);
        Group g = (Group) store.getSerializableExtra("group");
        assertEquals(3, g.getId().intValue());
        // getFavorite() of 1 shows that the store screen receives the group marked as a favourite.
        assertEquals(1, g.getFavorite());
    }

    @Test
    public void qrCodeOfAnUnknownTerminalShowsError() throws Exception {
        signIn("alice", "alice2024");
        PresentMe me = Robolectric.buildActivity(PresentMe.class).setup().get();
        scan(me, "http://qr.example/checkin?TID=TID-NOWHERE");
        assertErrorToastAndClosed(me);
        // An unknown terminal starts no screen; the error toast and the closing activity end the
        // flow.
        assertNull(shadowOf(me).getNextStartedActivity());

        // without a stored member: no QR code, and the scan ends in the error
        ObrorixUtil.removePreference(context, "member_connected");
        PresentMe noMember = Robolectric.buildActivity(PresentMe.class).setup().get();
        // With no stored member, PresentMe reports errorQrCode as soon as it opens, before any
        // scan takes place.
        waitUntil(() -> context.getString(R.string.errorQrCode).equals(ShadowToast.getTextOfLatestToast()));
        scan(noMember, "http://qr.example/checkin?TID=TID-SHOP1");
        assertErrorToastAndClosed(noMember);
        // The latest dialog must already be dismissed when the screen closes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Check in by an NFC tag.

    @Test
    public void nfcTagChecksIn() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        Intent tag = tagIntent("http://tag.example/checkin?TID=TID-SHOP1");
        // resolveActivity checks that the manifest routes this NDEF intent to Checkin, not only
        // that Checkin works when it is started directly.
        assertEquals(Checkin.class.getName(), context.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog sync = ShadowDialog.getLatestDialog();
        // Main shows a dialog on start; the foreground-dispatch checks below run only once it has
        // closed.
        waitUntil(() -> !sync.isShowing());
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
        // Main enables NFC foreground dispatch for itself with a pending intent aimed at Checkin,
        // so a tag touched while Main is in front goes to Checkin.
        assertEquals(main, shadowOf(nfc).getEnabledActivity());
        assertEquals(Checkin.class.getName(),
                shadowOf(shadowOf(nfc).getIntent()).getSavedIntent().getComponent().getClassName());

        Intent result = nextStarted(start(tag));
        assertScreen(PlusOne.class, result);
        assertEquals("+1 point, 4 in all", infos(result, "display"));
        assertEquals(4, points(alice, 2));
    }

    @Test
    public void nfcTagWithoutTerminalShowsErrorAndCallsNoRule() throws Exception {
        signIn("alice", "alice2024");
        // A local socket with a backlog of 1 takes the rules server's address. Because accept
        // times out after one second, the test proves that a tag URL without a TID made no
        // request.
        try (ServerSocket rules = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:" + rules.getLocalPort());
            Checkin checkin = start(tagIntent("http://tag.example/c?x=1"));
            rules.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, rules::accept);
            // Idling the main looper lets pending posts run before the toast count is read. The
            // count is cumulative, so the second case below expects 2.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(context.getString(R.string.errorTag), ShadowToast.getTextOfLatestToast());
            assertTrue(checkin.isFinishing());

            // a tag without data
            Checkin noData = start(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(1, 9)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, ShadowToast.shownToastCount());
            assertTrue(noData.isFinishing());
        }
    }

    @Test
    public void noMemberAndNoCardletShowsError() throws Exception {
        signIn("alice", "alice2024");
        ObrorixUtil.removePreference(context, "member_connected");
        assertErrorToastAndClosed(start(tagIntent("http://tag.example/checkin?TID=TID-SHOP1")));
        // Both cases show the same errorTag text, so the toasts are reset in between; otherwise
        // the second wait would pass on the first toast.
        ShadowToast.reset();
        assertErrorToastAndClosed(start(new Intent("android.nfc.action.TRANSACTION_DETECTED")));
    }

    // Check in on a SIM transaction.

    @Test
    public void simTransactionWithShopSidChecksIn() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        // Here the sixth argument carries the shop TID, while
        // simTransactionWithShopCodeOpensTheStore passes a shop code as the fifth argument and
        // null here.
        SEService.insertCard("0123456789ABCDEF0123456789", true, true, null, null, "TID-SHOP1");
        Intent transaction = new Intent("android.nfc.action.TRANSACTION_DETECTED", Uri.parse("nfc://secure:0/SIM1/A000000000000001"));
        // resolveActivity confirms that the manifest sends the TRANSACTION_DETECTED action with
        // this data to Checkin.
        assertEquals(Checkin.class.getName(), context.getPackageManager().resolveActivity(transaction, 0).activityInfo.name);
        Intent result = nextStarted(start(transaction));
        assertScreen(PlusOne.class, result);
        assertEquals(4, points(alice, 2));
    }

    @Test
    public void simTransactionWithShopCodeOpensTheStore() throws Exception {
        signIn("alice", "alice2024");
        // Called only for its side effect, before the card is inserted, so that group 2 is in the
        // app's store list when the shop code is looked up.
        GroupController.getGroup(context, 2); // the stores the app has stored
        SEService.insertCard("0123456789ABCDEF0123456789", true, true, null, "SHOP1", null);
        Intent store = nextStarted(start(new Intent("android.nfc.action.TRANSACTION_DETECTED")));
        assertScreen(FragmentStoreMain.class, store);
        assertEquals(2, ((Group) store.getSerializableExtra("group")).getId().intValue());
    }

    // The result screens, by the rule's anim.

    @Test
    public void tenthPointShowsTheCouponToShare() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        for (int i = 0; i < 6; i++) { // points 4 to 9 at the counter
            // Each selfcheckin.do request adds one point on the server. The stream is read to the
            // end so that each request completes before the next one starts.
            try (InputStream in = new URL("http://127.0.0.1:" + server.port()
                    + "/loyaltyoperator/selfcheckin.do?tid=TID-SHOP1&alphaMemberUniqueId=" + alice.getUniqueId()).openStream()) {
                in.readAllBytes();
            }
        }
        // The member starts with 3 points, and six counter check-ins bring that to 9, so this tag
        // check-in is the tenth point; its rule's anim leads to the Coupon screen.
        Intent result = checkInByTag("TID-SHOP1");
        assertScreen(Coupon.class, result);
        Coupon coupon = Robolectric.buildActivity(Coupon.class, result).setup().get();
        String reward = infos(result, "display");
        assertEquals(reward, text(coupon, R.id.txtDealBrief));
        coupon.findViewById(R.id.ic_share).performClick();
        Intent chooser = shadowOf(coupon).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text shared through the chooser must contain the reward shown on the coupon.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(reward));
    }

    @Test
    public void terminalScreensFollowTheAnim() throws Exception {
        signIn("alice", "alice2024");
        // Each terminal is seeded with a different anim: TID-EVENT leads to Facebook, TID-URL to
        // URLCheckin and TID-INFO to Default.
        Intent fb = checkInByTag("TID-EVENT");
        assertScreen(Facebook.class, fb);
        Facebook facebook = Robolectric.buildActivity(Facebook.class, fb).setup().get();
        // Facebook starts its share chooser during setup and then finishes, without waiting for
        // any input.
        Intent chooser = shadowOf(facebook).getNextStartedActivity();
        assertEquals("Thanks for coming! Tell your friends.",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(facebook.isFinishing());

        Intent url = checkInByTag("TID-URL");
        assertScreen(URLCheckin.class, url);
        URLCheckin page = Robolectric.buildActivity(URLCheckin.class, url).setup().get();
        assertEquals("http://127.0.0.1/welcome.html",
                shadowOf((WebView) page.findViewById(R.id.webViewCheckin)).getLastLoadedUrl());

        Intent other = checkInByTag("TID-INFO");
        assertScreen(Default.class, other);
        Default message = Robolectric.buildActivity(Default.class, other).setup().get();
        assertEquals("Welcome to Cafe des Arts", text(message, R.id.message_coupon));
        // Unlike Facebook, the Default screen stays open after showing its message.
        assertFalse(message.isFinishing());
    }

    // Subscribe to a shop's card from a check-in.

    @Test
    public void subscriptionTakesTheCardAndChecksIn() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        // Called only for its side effect, so that group 3 is in the app's store list before the
        // check-in asks to subscribe.
        GroupController.getGroup(context, 3); // the stores the app has stored
        ActivityController<Checkin> screen = Robolectric.buildActivity(Checkin.class,
                tagIntent("http://tag.example/checkin?TID=TID-SHOP2")).setup();
        Checkin checkin = screen.get();
        Intent subscribe = nextStarted(checkin);
        assertScreen(SubscribeWallet.class, subscribe);
        // Pausing and stopping puts Checkin in the background behind SubscribeWallet; it must not
        // finish, because it still waits for the subscription result.
        screen.pause().stop();
        assertFalse(checkin.isFinishing());
        SubscribeWallet wallet = Robolectric.buildActivity(SubscribeWallet.class, subscribe).setup().get();
        assertTrue(text(wallet, R.id.tvSubEmail).contains("alice@mail.example"));
        assertTrue(((CheckBox) wallet.findViewById(R.id.checkMobile)).isEnabled());

        wallet.findViewById(R.id.btnReserve).performClick();
        waitUntil(wallet::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        // After subscribing, the member holds a card in group 3 with 0 points; the pending
        // check-in has not yet added its point.
        assertEquals(0, points(alice, 3));
        assertTrue(GroupController.isFavorite(context, 3));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.LA_card_wellAdded, ((Group) subscribe.getSerializableExtra("g")).getDescrGroup()),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        // Restart, result delivery and resume follow the order Android uses when an activity comes
        // back to the front. Only after RESULT_OK does the check-in go on, taking the points from
        // 0 to 1.
        screen.restart();
        shadowOf(checkin).receiveResult(subscribe, Activity.RESULT_OK, shadowOf(wallet).getResultIntent());
        screen.resume();
        Intent result = nextStarted(checkin);
        assertScreen(PlusOne.class, result);
        assertEquals(1, points(alice, 3));
    }

    @Test
    public void cancelledSubscriptionTakesNoCard() throws Exception {
        AlphaMember alice = signIn("alice", "alice2024");
        Checkin checkin = start(tagIntent("http://tag.example/checkin?TID=TID-SHOP2"));
        Intent subscribe = nextStarted(checkin);
        SubscribeWallet wallet = Robolectric.buildActivity(SubscribeWallet.class, subscribe).setup().get();
        wallet.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wallet).getResultCode());
        // A cancelled result ends the check-in without creating a card, so points() returns -1.
        shadowOf(checkin).receiveResult(subscribe, Activity.RESULT_CANCELED, null);
        assertTrue(checkin.isFinishing());
        assertEquals(-1, points(alice, 3));

        ObrorixUtil.removePreference(context, "member_connected");
        SubscribeWallet noMember = Robolectric.buildActivity(SubscribeWallet.class, subscribe).setup().get();
        // Without a stored member, SubscribeWallet cancels and finishes as soon as it is set up.
        assertTrue(noMember.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noMember).getResultCode());
    }

    // Card emulation towards an IsoPcdA reader.

    @Test
    public void cardEmulationStopsWhereThePlatformClassIsMissing() throws Exception {
        Tag reader = tag(1);
        // Replacing the tech list makes the tag report IsoPcdA, a class that the test platform
        // lacks, so loading it fails.
        ReflectionHelpers.setField(reader, "mTechStringList", new String[] { "android.nfc.tech.IsoPcdA" });
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, reader);
        Checkin checkin = start(intent);
        // The ClassNotFoundException is logged under SMART_LIB instead of crashing, and Checkin
        // stays open without starting another screen.
        assertTrue(ShadowLog.getLogsForTag("SMART_LIB").stream()
                .anyMatch(l -> l.throwable instanceof ClassNotFoundException));
        assertFalse(checkin.isFinishing());
        assertNull(shadowOf(checkin).getNextStartedActivity());
    }
}
