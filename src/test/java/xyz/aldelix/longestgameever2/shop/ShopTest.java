/*
 * Tests the shop tab for a new player: coin packs, removing ads and the special offer, daily
 * rewards and streaks, rewarded videos and surveys, with coins checked both in the game state and
 * in the saved record. A local SNTP responder, started once on a loopback port, answers with this
 * machine's time moved by sOffset; clockAt sets that offset for today's hour:minute CET and makes
 * TimeHelper fetch the time again. Players are made with newPlayer and restarted with changed
 * records through PlayerState.restart. The time servers are switched back and the billing flag
 * cleared after each test.
 */
package xyz.aldelix.longestgameever2.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.OtherUtilityFunctions.getStringID;
import static xyz.aldelix.longestgameever2.TestSupport.idle;
import static xyz.aldelix.longestgameever2.TestSupport.showingDialog;
import static xyz.aldelix.longestgameever2.TestSupport.waitFor;
import static xyz.aldelix.longestgameever2.shop.PlayerState.read;
import static xyz.aldelix.longestgameever2.shop.PlayerState.restart;
import static xyz.aldelix.longestgameever2.shop.PlayerState.shown;
import static xyz.aldelix.longestgameever2.shop.PlayerState.tabHighlighted;
import static xyz.aldelix.longestgameever2.shop.PlayerState.text;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.pollfish.Pollfish;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimeZone;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/**
 * The shop tab (Home page 0) as a new player uses it. The game's network time comes from an SNTP
 * responder here, set to noon CET of today, or to 23:55 where a test lets the main looper's clock
 * run past the game's midnight: the day the game sees never depends on when the tests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShopTest {

    /**
     * One day in milliseconds, for claim dates relative to the game's now.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Created by the first test and kept for all the others, with its responder thread.
     */
    private static DatagramSocket sClock;
    /**
     * Written by the test thread and read by the responder thread, hence volatile.
     */
    private static volatile long sOffset;

    @Before
    public void gameClockAtNoon() throws Exception {
        // Services are started before every test, while the socket is created only once.
        TestSupport.startServices();
        if (sClock == null) {
            // Port 0 takes any free port on loopback, read back with getLocalPort.
            sClock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread responder = new Thread(ShopTest::answerTime);
            // A daemon thread does not keep the JVM alive once the tests end.
            responder.setDaemon(true);
            responder.start();
        }
        // Both time servers point at this responder, so no fallback reaches another clock.
        System.setProperty("ntp.server1", "127.0.0.1:" + sClock.getLocalPort());
        System.setProperty("ntp.server2", "127.0.0.1:" + sClock.getLocalPort());
        // Noon CET leaves the game's date the same however long a test runs.
        clockAt(12, 0);
    }

    @After
    public void machineClock() throws Exception {
        BillingClient.setNoProductsForTests(false);
        // The servers go back to TestSupport's port and the cached time is dropped, so later tests
        // get that clock again.
        System.setProperty("ntp.server1", "127.0.0.1:" + TestSupport.NTP_PORT);
        System.setProperty("ntp.server2", "127.0.0.1:" + TestSupport.NTP_PORT);
        forgetNetworkTime();
    }

    @Test
    public void coinPacksArePaidOnlyByACompletedPurchase() throws Exception {
        Home home = shop(newPlayer());
        int[] prices = {R.id.buy_80_coins_price, R.id.buy_500_coins_price, R.id.buy_1200_coins_price,
                R.id.buy_2500_coins_price, R.id.buy_6500_coins_price, R.id.buy_14000_coins_price};
        String[] expected = {"USD 0.99", "USD 4.99", "USD 9.99", "USD 19.99", "USD 49.99", "USD 99.99"};
        for (int i = 0; i < prices.length; i++) {
            assertEquals(expected[i], text(home, prices[i]));
        }

        // Clicking a pack only opens the purchase: the loading image goes away after idling and
        // nothing is credited.
        home.findViewById(R.id.buy_1200_coins).performClick();
        assertTrue(home.getLoadingImage());
        idle();
        assertFalse(home.getLoadingImage());
        assertEquals(0, state().getCoins());
        assertEquals(0L, read("coins"));

        // Only a completed purchase credits the 1200 coins, both in the state and in the record.
        BillingClient.addPurchaseForTests("jcoins_1200");
        idle();
        assertEquals(1200, state().getCoins());
        assertEquals(1200L, read("coins"));
        assertEquals(-1L, read("itempurchased"));
        // Fetching again after the purchase was consumed must not pay it a second time.
        state().getBillingManager().fetchAndConsume();
        idle();
        assertEquals("consumed: credited once", 1200, state().getCoins());
    }

    @Test
    public void withoutProductDetailsTheShopShowsItsError() throws Exception {
        newPlayer();
        // Set before the restart, so the new process gets an empty product list.
        BillingClient.setNoProductsForTests(true);
        Home home = shop(restart(Map.of()));
        waitFor(() -> shown(home, R.id.shop_error_message));
        assertEquals(getStringID(home, "shop_error"), text(home, R.id.shop_error_message));
        assertNull(home.findViewById(R.id.buy_80_coins));
        assertTrue(shown(home, R.id.shop_rewarded_video));

        // its view made again after the store's empty answer, as when Android rebuilds it
        Fragment shopFragment = home.getPagerAdapter().getItem(Home.SHOP_TAB);
        home.getSupportFragmentManager().beginTransaction().detach(shopFragment).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(shopFragment).commitNow();
        idle();
        assertTrue(shown(home, R.id.shop_error_message));
    }

    @Test
    public void removeAdsAndTheOfferStayUnpaidUntilAdsAreOff() throws Exception {
        Home home = shop(newPlayer());
        waitFor(() -> shown(home, R.id.special_offer1_button));
        // A new player's offer is seen at once, so just under 48 h is left, shown as 1d 23h.
        assertEquals("1d 23h" + getStringID(home, "time_left"), text(home, R.id.special_offer1_timer));
        assertEquals("USD 3.99", text(home, R.id.special_offer1_actual_price));
        TextView normalPrice = home.findViewById(R.id.special_offer1_normal_price);
        // The normal price is 2 x 3.99 = 7.98, struck through.
        assertEquals("7.98USD", normalPrice.getText().toString());
        assertTrue((normalPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("USD 2.99", text(home, R.id.remove_ads_text_price));

        // Clicking either purchase without completing it changes nothing: ads stay on and no coins
        // are paid.
        for (int button : new int[]{R.id.remove_ads, R.id.special_offer1_button}) {
            home.findViewById(button).performClick();
            assertTrue(home.getLoadingImage());
            idle();
            assertFalse(home.getLoadingImage());
        }
        assertTrue(state().getAdsManager().hasAds());
        assertEquals(true, read("hasads"));
        assertEquals(0, state().getCoins());

        // A record with ads off shows remove-ads as owned and drops the offer.
        Home adsOff = shop(restart(Map.of("hasads", false)));
        assertEquals(getStringID(adsOff, "owned"), text(adsOff, R.id.remove_ads_text_price));
        assertNull(adsOff.findViewById(R.id.special_offer1_button));

        // With gamestarted 49 h back, 49 x 3 600 000 ms, the offer window is over, so the offer
        // goes while remove-ads keeps its price.
        Home offerOver = shop(restart(Map.of("hasads", true, "gamestarted", gameNow() - 49 * 3_600_000L)));
        waitFor(() -> offerOver.findViewById(R.id.special_offer1_button) == null);
        assertEquals("USD 2.99", text(offerOver, R.id.remove_ads_text_price));
    }

    @Test
    public void eachCompletedPurchaseCreditsItsCoins() throws Exception {
        Home home = shop(newPlayer());
        waitFor(() -> shown(home, R.id.special_offer1_button));
        // The remove_ads purchase turns ads off and pays no coins, and it also hides the offer.
        BillingClient.addPurchaseForTests("remove_ads");
        idle();
        assertEquals(0, state().getCoins());
        assertFalse(state().getAdsManager().hasAds());
        assertEquals(false, read("hasads"));
        assertEquals(getStringID(home, "owned"), text(home, R.id.remove_ads_text_price));
        assertNull(home.findViewById(R.id.special_offer1_button));

        String[] products = {"jcoins_80", "jcoins_500", "jcoins_2500", "jcoins_6500", "jcoins_14000", "special_offer1"};
        // The offer pays 500 coins here; the running total ends at 80 + 500 + 2500 + 6500 + 14000
        // + 500 = 24080.
        int[] coins = {80, 500, 2500, 6500, 14000, 500};
        int total = 0;
        for (int i = 0; i < products.length; i++) {
            BillingClient.addPurchaseForTests(products[i]);
            idle();
            total += coins[i];
            // The product name is the assertion message, so a failure names the purchase that was
            // credited wrongly.
            assertEquals(products[i], total, state().getCoins());
        }
        assertEquals((long) total, read("coins"));
    }

    @Test
    public void todaysDailyRewardIsClaimedOnce() throws Exception {
        Home home = shop(newPlayer());
        waitFor(() -> shown(home, R.id.daily_1_bottom_text));
        assertEquals(getStringID(home, "collect_daily_bonus"), text(home, R.id.daily_1_bottom_text));
        assertTrue(tabHighlighted(home, Home.SHOP_TAB));

        // The first click claims day 1; once day 2 shows, a second click on day 1 must not pay
        // again, so coins stay 10.
        home.findViewById(R.id.daily_1).performClick();
        waitFor(() -> shown(home, R.id.daily_2_bottom_text));
        home.findViewById(R.id.daily_1).performClick();
        idle();
        assertEquals(10, state().getCoins());
        assertEquals(10L, read("coins"));
        assertEquals(1L, read("day_streak"));
        assertEquals((long) TimeHelper.getDate(gameNow()), read("date_last_streak"));
        assertFalse(tabHighlighted(home, Home.SHOP_TAB));
        assertTrue(shown(home, R.id.daily_1_tick));
        // At noon CET the next claim opens at midnight, 12 h away: 12h 00m, or 11h and some
        // minutes once time has moved on.
        assertTrue(text(home, R.id.daily_2_bottom_text).matches("11h \\d\\dm|12h 00m"));
    }

    @Test
    public void daySixSetsTheDaySevenAlarmAndDaySevenEndsTheWeek() throws Exception {
        newPlayer();
        // The clock is set before the restart so the game starts at 23:55, five minutes before
        // midnight.
        clockAt(23, 55);
        // Day 5 claimed yesterday means day 6 is offered now.
        Home home = shop(restart(streak(5, gameNow() - DAY)));
        waitFor(() -> shown(home, R.id.daily_6_bottom_text));
        assertTrue(shown(home, R.id.daily_5_tick));
        home.findViewById(R.id.daily_6).performClick();
        waitFor(() -> shown(home, R.id.daily_7_bottom_text));
        assertEquals(10, state().getCoins());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("seven_day_streak", shadowOf(alarm.operation).getSavedIntent().getStringExtra("type_id"));
        String delay = PreferenceManager.getDefaultSharedPreferences(home).getString("seven_day_streak", null);
        // At 23:55 the day-7 reminder is at most 5 minutes away, 300 000 ms.
        assertTrue(Integer.parseInt(delay) <= 300_000);

        // Six minutes past 23:55 is 00:01, so day 7 can now be claimed.
        pastMidnight();
        assertEquals(getStringID(home, "collect_daily_bonus"), text(home, R.id.daily_7_bottom_text));
        home.findViewById(R.id.daily_7).performClick();
        waitFor(() -> weekDialog(home) != null);
        // Day 6 paid 10 and day 7 pays 40 more, 50 in all.
        assertEquals(50, state().getCoins());
        assertEquals(7L, read("day_streak"));
        TestSupport.clickText(weekDialog(home).getWindow().getDecorView(), getStringID(home, "ok"));
        assertTrue(shown(home, R.id.daily_7_tick));
        // After the week dialog, day 7 is ticked and day 1 is offered again.
        assertTrue(shown(home, R.id.daily_1_bottom_text));
    }

    @Test
    public void streakGoesOnFromYesterdayAndRestartsWhenADayIsMissed() throws Exception {
        newPlayer();
        // A claim today keeps the streak: day 3 ticked, day 4 next, and nothing to collect, so the
        // tab dot is off.
        Home claimed = shop(restart(streak(3, gameNow())));
        waitFor(() -> shown(claimed, R.id.daily_4_bottom_text));
        assertTrue(shown(claimed, R.id.daily_3_tick));
        assertFalse(tabHighlighted(claimed, Home.SHOP_TAB));

        // The last claim two days ago breaks the streak, so day 1 is offered without a tick.
        Home broken = shop(restart(streak(4, gameNow() - 2 * DAY)));
        waitFor(() -> shown(broken, R.id.daily_1_bottom_text));
        assertFalse(shown(broken, R.id.daily_1_tick));
        assertEquals(getStringID(broken, "collect_daily_bonus"), text(broken, R.id.daily_1_bottom_text));

        // day 3 offered and left unclaimed until midnight: the streak is reset and day 1 offered
        clockAt(23, 55);
        Home missed = shop(restart(streak(2, gameNow() - DAY)));
        waitFor(() -> shown(missed, R.id.daily_3_bottom_text));
        pastMidnight();
        // The reset is written after midnight, so the record is waited on instead of read once.
        waitFor(() -> Long.valueOf(0).equals(read("day_streak")));
        assertEquals(getStringID(missed, "collect_daily_bonus"), text(missed, R.id.daily_1_bottom_text));
        assertFalse(shown(missed, R.id.daily_1_tick));
        assertTrue(tabHighlighted(missed, Home.SHOP_TAB));
    }

    @Test
    public void aRewardedVideoPaysFiveCoins() throws Exception {
        Home home = shop(newPlayer());
        assertEquals("Watch a video (0/5)", text(home, R.id.shop_rewarded_video_title));
        home.findViewById(R.id.shop_rewarded_video).performClick();
        idle();
        assertEquals(5, state().getCoins());
        assertEquals(5L, read("coins"));
        assertEquals(1L, read("rewarded_videos_watched"));
        assertEquals("Watch a video (1/5)", text(home, R.id.shop_rewarded_video_title));
    }

    @Test
    public void rewardedVideosStopAtFiveADayAndStartAgainTheNextDay() throws Exception {
        newPlayer();
        clockAt(23, 55);
        // Four videos already watched today, with the clock near midnight for the reset below.
        Home home = shop(restart(Map.of("rewarded_videos_watched", 4, "date_last_connexion", TimeHelper.getDate(gameNow()))));
        assertEquals("Watch a video (4/5)", text(home, R.id.shop_rewarded_video_title));
        // Of the two clicks only the first pays, which brings the count to the limit of 5.
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.shop_rewarded_video).performClick();
            idle();
        }
        assertEquals(5, state().getCoins());
        assertEquals("Watch a video (5/5)", text(home, R.id.shop_rewarded_video_title));
        assertEquals(getStringID(home, "shop_rewarded_video_description_daily_limit"),
                text(home, R.id.shop_rewarded_video_no_video));

        // Past midnight the counter starts again at 0, both shown and saved.
        pastMidnight();
        assertEquals("Watch a video (0/5)", text(home, R.id.shop_rewarded_video_title));
        assertEquals(0L, read("rewarded_videos_watched"));
    }

    @Test
    public void anOfferedSurveyIsShownAndItsRewardCollected() throws Exception {
        Home home = shop(newPlayer());
        assertEquals(getStringID(home, "shop_surveys_no_surveys"), text(home, R.id.shop_surveys_description));

        // A 30-coin survey is offered and its collect button names that amount.
        Pollfish.offerSurveyForTests(30);
        idle();
        assertEquals(getStringID(home, "shop_surveys_available"), text(home, R.id.shop_surveys_description));
        home.findViewById(R.id.shop_rewarded_survey).performClick();
        idle();
        // The first dialog is confirmed with the understood button, and the finished-survey dialog
        // follows it.
        TestSupport.clickText(showingDialog().getWindow().getDecorView(), getStringID(home, "understood"));
        idle();
        Dialog collect = showingDialog();
        assertTrue(TestSupport.screenText(home).contains(getStringID(home, "finished_survey")));
        TestSupport.clickText(collect.getWindow().getDecorView(), "Collect 30 J-coins");
        // Collecting closes the dialog, pays 30 and leaves no survey to offer.
        assertFalse(collect.isShowing());
        assertEquals(30, state().getCoins());
        assertEquals(30L, read("coins"));
        assertEquals(getStringID(home, "shop_surveys_no_surveys"), text(home, R.id.shop_surveys_description));
    }

    /** From now on the game's network time is today's hour:minute CET, moving on with this machine's clock. */
    private static void clockAt(int hour, int minute) throws Exception {
        // The calendar starts at now in CET, so only the time of day changes and the date stays
        // today's.
        Calendar at = new GregorianCalendar(TimeZone.getTimeZone("CET"));
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // For example, at 09:30 CET the offset is +2.5 h.
        sOffset = at.getTimeInMillis() - System.currentTimeMillis();
        // Without this, TimeHelper would keep the time it fetched before the offset changed.
        forgetNetworkTime();
    }

    /** The main looper's clock moves past the game's midnight, when the game was started at 23:55. */
    private static void pastMidnight() {
        // Six minutes take a game started at 23:55 to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
    }

    private static GameState state() {
        return GameManager.getInstance().getGameState();
    }

    private static Map<String, Object> streak(int day, long claimedAt) {
        // Stores the streak day with the date of the claim, as TimeHelper.getDate gives it.
        return Map.of("day_streak", day, "date_last_streak", TimeHelper.getDate(claimedAt));
    }

    private static Dialog weekDialog(Home home) {
        Dialog dialog = showingDialog();
        // Returns the shown dialog only when the screen has the week-completed text, else null.
        return dialog != null && TestSupport.screenText(home).contains(
                getStringID(home, "week_streak_completed")) ? dialog : null;
    }

    private static Home shop(Home home) {
        // Switching tabs alone is not enough; the idle lets the shop fragment show its views
        // before the caller reads them.
        home.getViewPager().setCurrentItem(Home.SHOP_TAB);
        idle();
        return home;
    }

    /** TestSupport.newPlayerHome, with this class's clock kept. */
    private static Home newPlayer() throws Exception {
        // The record is reset and the process is new, so the player has no coins, streak or
        // purchases.
        TestSupport.resetStandIns();
        TestSupport.freshProcess();
        android.app.Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        TestSupport.choosePseudo(startup, "Shopper");
        TestSupport.acceptTerms(startup, false);
        Home home = TestSupport.openHome(startup);
        Dialog ads = showingDialog();
        // The ads consent dialog may or may not appear; when it does, the personalised choice
        // closes it.
        if (ads != null) {
            TestSupport.clickText(ads.getWindow().getDecorView(), getStringID(home, "ads_message_personalized"));
        }
        return home;
    }

    private static long gameNow() {
        // The game's now is this machine's time moved by the offset set in clockAt.
        return System.currentTimeMillis() + sOffset;
    }

    /** TimeHelper asks the network again on its next use. */
    private static void forgetNetworkTime() throws Exception {
        // ONLINE_DATE is TimeHelper's static instance; cancelling its timer and clearing it makes
        // TimeHelper build a new one.
        Field instance = TimeHelper.class.getDeclaredField("ONLINE_DATE");
        instance.setAccessible(true);
        Object helper = instance.get(null);
        if (helper != null) {
            Field timer = TimeHelper.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            if (timer.get(helper) != null) {
                ((Timer) timer.get(helper)).cancel();
            }
            instance.set(null, null);
        }
    }

    /** SNTP server: this machine's time moved by sOffset. */
    private static void answerTime() {
        // A 48-byte buffer, the size of an SNTP packet, is reused for every request and answer.
        byte[] packet = new byte[48];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(packet, packet.length);
                sClock.receive(request);
                // The client's transmit timestamp, bytes 40-47, is copied to the originate
                // timestamp, bytes 24-31, as SNTP replies require.
                System.arraycopy(packet, 40, packet, 24, 8);
                packet[0] = 0x24;
                packet[1] = 1;
                long now = gameNow();
                // SNTP counts seconds from 1900, 2 208 988 800 seconds before the Unix epoch.
                long seconds = now / 1000 + 2_208_988_800L;
                // The fraction is the milliseconds scaled to 2^32 parts of a second, so 500 ms
                // gives 0x80000000.
                long fraction = (now % 1000) * 0x100000000L / 1000;
                // The receive timestamp at 32 and the transmit timestamp at 40 get the same time,
                // each as 4 bytes of seconds and then 4 of fraction, big-endian.
                for (int offset : new int[]{32, 40}) {
                    for (int i = 0; i < 4; i++) {
                        packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
                        packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
                    }
                }
                sClock.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
            } catch (Exception e) {
                // Any error ends the thread, and there is no answer after that.
                return;
            }
        }
    }
}
