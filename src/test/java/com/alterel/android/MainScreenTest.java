/*
 * Exercises the panel's main screen with Robolectric against the project served by `server`. The
 * tests cover loading the demo project, page changes and back, actions on flags, numbers and
 * labels, setup settings and rotation, web view, video feed and colour wheel, drags, timeouts and
 * the hotel alarm. Each test starts the panel through the PanelTest helpers, then acts either by
 * pressing buttons or by running DoAction on hand-built action lists. It polls appState with
 * waitFor, since that work lands asynchronously. Settings are written to the default
 * SharedPreferences before startPanel so that they apply when the project loads.
 */
package com.alterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.evroto.KeyStore;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.superdry.util.colorpicker.lib.SuperdryColorPickerView;

public class MainScreenTest extends PanelTest {

    /**
     * Finds the button with that title on the landscape page of that number; pages are numbered
     * from 1 here, pagesLandscape[1] being the first page shown.
     */
    EvroToButton button(int page, String title) {
        return find(appState.pagesLandscape[page], EvroToButton.class, title);
    }

    @Test
    public void theProjectLoadsAndItsFirstPageShows() {
        startPanel();
        assertEquals(1, appState.currentPage);
        // masterLayout holds the shown page as its first child.
        assertSame(appState.pagesLandscape[1], appState.masterLayout.getChildAt(0));
        EvroToPage home = appState.pagesLandscape[1];
        // The home page is laid out 1024 px wide, and the Lights button sits at 40, 140 in
        // absolute coordinates.
        assertEquals(1024, home.getLayoutParams().width);
        EvroToButton lights = button(1, "Lights");
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) lights.getLayoutParams();
        assertEquals(40, at.x);
        assertEquals(140, at.y);
        // Comparing Bitmap references checks that the very image loaded as image 0 is the one the
        // button uses while off.
        assertSame(appState.images[0].useBitmap().getBitmap(), ((BitmapDrawable) lights.getBackground()).getBitmap());
        assertNotNull(find(home, EvroToTextView.class, "Welcome"));
        assertNotNull(find(home, EvroToTextView.class, "20"));
        assertEquals(20, appState.projectGauges.get(0).gauge.getProgress());
        assertEquals(1, appState.sounds.size());
        assertNotNull(appState.fonts.get(0).font);
        // The first request the server logs fetches the project file demo.xml.
        assertTrue(server.log.get(0).startsWith("GET /demo.xml"));
    }

    @Test
    public void buttonsChangePageAndGoBackAndPageLinksShowSubpages() {
        startPanel();
        EvroToPageLink link = find(appState.pagesLandscape[1], EvroToPageLink.class);
        // The home page's page link holds page 3 as its subpage child.
        assertSame(appState.pagesLandscape[3], link.getChildAt(0));
        assertNotNull(find(appState.pagesLandscape[3], EvroToButton.class, "All off"));

        press(button(1, "Next page"));
        waitFor(() -> appState.currentPage == 2);
        assertSame(appState.pagesLandscape[2], appState.masterLayout.getChildAt(0));

        press(button(2, "Back"));
        waitFor(() -> appState.currentPage == 1);
        assertSame(appState.pagesLandscape[1], appState.masterLayout.getChildAt(0));
        // Back pops the page stack, so returning to page 1 leaves it empty.
        assertTrue(appState.pageStack.isEmpty());

        // a second back has nowhere to go and changes nothing
        press(button(2, "Back"));
        // lastPageLoaded shows the press was handled before checking that currentPage stayed 1.
        waitFor(() -> appState.lastPageLoaded == 1);
        assertEquals(1, appState.currentPage);

        // a subpage that links back to its page: the page's images still load
        appState.pagesLandscape[3].addView(new EvroToPageLink(appState, 1, "1", "", "0", "0", "", "", "", "", "", "", ""));
        // Nothing is asserted here: the test fails only if this call throws or never returns.
        appState.pagesLandscape[1].addBitmapToChildren();
    }

    /**
     * Returns the first direct child of that type, or null; nested views are not searched.
     */
    static EvroToPageLink find(AbsoluteLayout page, Class<EvroToPageLink> type) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChildAt(i))) {
                return type.cast(page.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void flagNumberAndLabelActionsChangeTheWidgets() {
        startPanel();
        EvroToButton lights = button(1, "Lights");
        press(lights);
        // Lights toggles flag 0, and the highlighted button then shows image 1.
        waitFor(() -> appState.flags.get(0).state && lights.isHighlighted);
        assertSame(appState.images[1].useBitmap().getBitmap(), ((BitmapDrawable) lights.getBackground()).getBitmap());

        press(button(1, "Brighter"));
        // "Brighter" takes number 0 from 20 to 30, and label 1 and gauge 0 follow it.
        waitFor(() -> appState.numbers.get(0).current == 30);
        waitFor(() -> "30".equals(appState.labels.get(1).content));
        assertEquals(30, appState.projectGauges.get(0).gauge.getProgress());
        waitFor(() -> find(appState.pagesLandscape[1], EvroToTextView.class, "30") != null);

        press(button(1, "Hello"));
        waitFor(() -> find(appState.pagesLandscape[1], EvroToTextView.class, "Hello") != null);

        // the subpage's button switches the flag off again, and the flag's image leaves
        press(button(3, "All off"));
        waitFor(() -> !lights.isHighlighted);
        // With flag 0 off, image 1 on the page is hidden again.
        waitFor(() -> appState.projectImages.get(1).getVisibility() == View.INVISIBLE);
        assertSame(appState.images[0].useBitmap().getBitmap(), ((BitmapDrawable) lights.getBackground()).getBitmap());
    }

    @Test
    public void aProjectThatCannotBeHadReturnsToSetup() {
        PreferenceManager.getDefaultSharedPreferences(appState).edit().putString("projectName", "nosuchproject").commit();
        // An unknown project name makes Main finish, show a toast and start the OnLoad setup
        // screen.
        Main main = startPanel();
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nosuchproject could not be loaded"));
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(OnLoad.class.getName(), setup.getComponent().getClassName());

        // A known name at an address the server does not answer on fails the same way.
        PreferenceManager.getDefaultSharedPreferences(appState).edit().putString("projectName", "demo")
                .putString("projectLoc", "http://127.0.0.1:47899").commit();
        main = startPanel();
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("demo could not be loaded"));
    }

    @Test
    public void theStoredPasswordIsSentAndRotationSwapsThePage() {
        // The preference holds "[savedpassword]" while the KeyStore holds pw1; a request carrying
        // demo:pw1 shows the KeyStore value is what gets sent.
        KeyStore.put(appState, "projectPass", "pw1");
        PreferenceManager.getDefaultSharedPreferences(appState).edit().putString("projectPass", "[savedpassword]").commit();
        server.password = "pw1";
        startPanel();
        assertEquals(1, appState.currentPage);
        assertTrue(server.log.get(0), server.log.get(0).endsWith("user=demo:pw1"));

        // Rotation to portrait sets orientation 0, and the portrait copy of page 1 replaces the
        // landscape one.
        Configuration portrait = new Configuration(controller.get().getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(0, appState.orientation);
        assertSame(appState.pagesPortrait[1], appState.masterLayout.getChildAt(0));
    }

    @Test
    public void theSettingsActionOpensSetupAndTheProjectComesBack() {
        Main main = startPanel();
        EvroToPage home = appState.pagesLandscape[1];
        press(button(1, "Settings"));
        // Settings finishes Main and starts OnLoad with the extra "first" set to "first".
        waitFor(main::isFinishing);
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(OnLoad.class.getName(), setup.getComponent().getClassName());
        assertEquals("first", setup.getStringExtra("first"));
        // This Main is destroyed before the next one is built, as the activity would end.
        controller.destroy();

        OnLoad onLoad = Robolectric.buildActivity(OnLoad.class, setup).setup().get();
        onLoad.showMainViewAndSave(null);
        // showMainViewAndSave starts Main again, and the new Main is built from that intent.
        controller = Robolectric.buildActivity(Main.class, shadowOf(onLoad).getNextStartedActivity()).setup();
        waitFor(() -> appState.currentPage == 1);
        assertTrue(appState.pagesLandscape[1] != home);
        assertSame(appState.pagesLandscape[1], appState.masterLayout.getChildAt(0));
        // There is only one GET of demo.xml over the whole test, so the second start builds new
        // pages without fetching the project again.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("GET /demo.xml")).count());
    }

    @Test
    public void webViewVideoFeedAndColourWheelWork() {
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // The provider records each data source a MediaPlayer is given and reports a duration of
        // 500 ms, so the video feed's address can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        startPanel();
        EvroToWebView web = appState.projectWebViews.get(0);
        assertEquals("http://127.0.0.1:47800/page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(played.contains(DataSource.toDataSource("rtsp://127.0.0.1:47854/camera")));

        EvroToColourWheelView wheel = appState.projectColorWheels.get(0);
        SuperdryColorPickerView picker = wheel.colorPicker;
        float r = 88; // the picker is four fifths of the 220 px widget
        // the right-hand edge of the wheel is pure red
        touch(picker, MotionEvent.ACTION_DOWN, 2 * r, r);
        touch(picker, MotionEvent.ACTION_UP, 2 * r, r);
        // Numbers 1 to 3 take the colour's red, green and blue on a 0 to 100 scale: full red, no
        // green, no blue.
        waitFor(() -> appState.numbers.get(1).current == 100);
        assertEquals(0, appState.numbers.get(2).current, 0);
        assertEquals(0, appState.numbers.get(3).current, 0);
        assertEquals(Color.RED, Color.rgb(wheel.currentRed, wheel.currentGreen, wheel.currentBlue));

        // a web view following a label opens its new address once; a blocked link with no host is refused
        web.label = 2;
        LinkedList<EvroToAction> address = new LinkedList<>();
        address.add(new EvroToAction(2, "S0003http://127.0.0.1:47800/hook", "", "", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        new DoAction(address, appState);
        waitFor(() -> "http://127.0.0.1:47800/hook".equals(shadowOf(web).getLastLoadedUrl()));
        // The new address is loaded once, with no reload on top of it.
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertTrue(new EvrotoWebViewClient(true).shouldOverrideUrlLoading(web, "tel:5551234"));
    }

    @Test
    public void setupAddressesTakeThePlaceOfTheDevicesAddresses() {
        // Setup addresses replace the project's: device one's main address and device two's remote
        // address.
        PreferenceManager.getDefaultSharedPreferences(appState).edit().putString("deviceOneMainAddress", "127.0.0.2")
                .putString("deviceTwoRemoteAddress", "127.0.0.3").commit();
        startPanel();
        assertEquals("127.0.0.2", appState.devices.get(0).ip);
        // Device two keeps its project address while remote access is off, since only its remote
        // address was set.
        assertEquals("127.0.0.1", appState.devices.get(1).ip);
        closePanel();

        PreferenceManager.getDefaultSharedPreferences(appState).edit().putBoolean("remoteaccess", true).commit();
        startPanel();
        // With remote access on, remote addresses are used; device one has none set, so its ip is
        // empty.
        assertEquals("", appState.devices.get(0).ip);
        assertEquals("127.0.0.3", appState.devices.get(1).ip);
    }

    @Test
    public void theLastPageShowsAgainWhenRemembered() {
        // With rememberlastpage on, the page shown at close is shown again on the next start.
        PreferenceManager.getDefaultSharedPreferences(appState).edit().putBoolean("rememberlastpage", true).commit();
        startPanel();
        press(button(1, "Next page"));
        waitFor(() -> appState.currentPage == 2);
        closePanel();
        startPanel();
        assertEquals(2, appState.currentPage);
        assertSame(appState.pagesLandscape[2], appState.masterLayout.getChildAt(0));
    }

    @Test
    public void stopAlarmStopsTheHotelAlarmThatSounds() {
        // HOTEL_APP is static, so the finally block resets it for the tests that follow.
        GlobalVariables.HOTEL_APP = 1;
        try {
            startPanel();
            // Alarm.mp3 reuses the uri of the project's first sound, so the player has data to
            // play.
            appState.sounds.add(new EvroToSound("Alarm.mp3", appState.sounds.get(0).uri));
            LinkedList<EvroToAction> alarm = new LinkedList<>();
            alarm.add(new EvroToAction(10, "", "", "1", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
            new DoAction(alarm, appState);
            waitFor(() -> appState.alarmPlayer != null && appState.alarmPlayer.isPlaying());
            MediaPlayer first = appState.alarmPlayer;
            new DoAction(alarm, appState);
            // A second alarm action replaces the player, and the first one reaches the END state.
            waitFor(() -> appState.alarmPlayer != first && appState.alarmPlayer.isPlaying());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

            LinkedList<EvroToAction> stop = new LinkedList<>();
            // Action type 4 with the text STOPALARM stops the alarm player that is sounding.
            stop.add(new EvroToAction(4, "STOPALARM", "", "", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
            new DoAction(stop, appState);
            waitFor(() -> shadowOf(appState.alarmPlayer).getState() == ShadowMediaPlayer.State.STOPPED);
        } finally {
            GlobalVariables.HOTEL_APP = 0;
        }
    }

    /** Shows the page as a page action does. */
    void showPage(int page) {
        LinkedList<EvroToAction> go = new LinkedList<>();
        // Action type 5 with the page number in its fourth field shows that page.
        go.add(new EvroToAction(5, "", "", Integer.toString(page), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        new DoAction(go, appState);
        waitFor(() -> appState.currentPage == page);
    }

    /** Drags the button and lets it go at x, y of the page, as the window manager drives a drag. */
    static void drag(EvroToPage page, EvroToButton button, float x, float y) {
        // The touch DOWN lets the button start its drag; the three drag events then go straight to
        // the page.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            // Only the DROP event reports a result of true, through the last argument.
            page.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, action == DragEvent.ACTION_DROP));
        }
    }

    @Test
    public void dropsRunTheDraggedButtonsActionsAndSubpagesScrollBothWays() throws Exception {
        startPanel();
        showPage(6);
        EvroToPage page = appState.pagesLandscape[6];

        // let go on the page, the dragged button shows again at once
        drag(page, button(6, "Plum"), 700, 300);
        assertEquals(View.VISIBLE, button(6, "Plum").getVisibility());
        // a button with no drag actions runs none; a drop runs the dragged button's, not a target's
        drag(page, button(6, "Stone"), 110, 260);
        // Only Plum carries drag actions, so number 1 must rise and then hold at exactly 1.
        drag(page, button(6, "Plum"), 110, 260);
        waitFor(() -> appState.numbers.get(1).current > 0);
        // Sleeping and then idling the main looper lets any extra action run, so a value of 1
        // shows the drop acted once.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, appState.numbers.get(1).current, 0);

        // a sideways drag that starts on a button scrolls the subpage; a tap reaches the button
        EvroToScrollView scroller = find(page, EvroToPageLink.class).scroller;
        // The moves from x = 350 down to 170 in 20 px steps make a 200 px sideways drag that
        // begins over a button.
        touch(scroller, MotionEvent.ACTION_DOWN, 370, 60);
        for (int x = 350; x >= 170; x -= 20) {
            touch(scroller, MotionEvent.ACTION_MOVE, x, 60);
        }
        touch(scroller, MotionEvent.ACTION_UP, 170, 60);
        waitFor(() -> scroller.horScroll.getScrollX() > 0);
        // Label 2 stays empty, so the drag did not also tap the button under it.
        assertEquals("", appState.labels.get(2).content);
        // The scroll is reset so the tap at x = 290 lands on the button.
        scroller.horScroll.scrollTo(0, 0);
        touch(scroller, MotionEvent.ACTION_DOWN, 290, 60);
        touch(scroller, MotionEvent.ACTION_UP, 290, 60);
        waitFor(() -> "tapped".equals(appState.labels.get(2).content));

        // away and back: each orientation's link holds its one scroller again
        showPage(1);
        LinkedList<EvroToAction> back = new LinkedList<>();
        // Action type 5 with "back" and -1 returns to the previous page, which is page 6.
        back.add(new EvroToAction(5, "back", "", "-1", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        new DoAction(back, appState);
        waitFor(() -> appState.currentPage == 6);
        // Each orientation's link must hold exactly one child, so coming back does not add a
        // second scroller.
        assertEquals(1, find(appState.pagesPortrait[6], EvroToPageLink.class).getChildCount());
        assertEquals(1, find(page, EvroToPageLink.class).getChildCount());
    }

    @Test
    public void aDependentButtonActsOnlyWhileItsFlagIsOn() throws Exception {
        startPanel();
        showPage(6);
        // flag 2 is off: a tap, which waits for a second one, runs nothing
        press(button(6, "Guarded"));
        // Sleeping and then idling lets that wait run out, so an empty label shows the tap ran
        // nothing.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("", appState.labels.get(2).content);
        // With flag 2 switched on directly, the same press now runs its action.
        appState.flags.get(1).state = true;
        press(button(6, "Guarded"));
        waitFor(() -> "guarded".equals(appState.labels.get(2).content));
    }

    @Test
    public void anIdlePanelTimesOutAndDimsUntilTouched() {
        Main main = startPanel();
        // Both timeouts are set to 1 second: the page timeout goes to page 2, and night mode dims
        // to level 10, a brightness of 0.1.
        main.pageTimeout = 1;
        main.pageTimeoutPage = 2;
        main.nightModeTimeout = 1;
        main.nightModeLevel = 10;
        // Setting the last interaction five seconds back makes both timeouts due at once.
        appState.lastUserInteraction = System.currentTimeMillis() / 1000 - 5;
        waitFor(() -> appState.currentPage == 2 && main.getWindow().getAttributes().screenBrightness == 0.1f);

        // Any press counts as a touch: full brightness returns, and both dealt-with flags are
        // cleared.
        press(button(2, "Back"));
        waitFor(() -> main.getWindow().getAttributes().screenBrightness == 1f);
        assertFalse(appState.nightModeDealtWith);
        assertFalse(appState.pageTimeoutDealtWith);
    }
}
