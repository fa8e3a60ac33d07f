/*
 * Drives the iTunes remote module inside the panel's Media page with Robolectric. It checks what
 * the screens on global.uiStack show against what the ITunesLibrary object `library` logs and
 * reports as playing. The helpers build on each other: openMediaPage starts the panel and turns to
 * page 2, and pairWithLibrary pairs through the Add screen. Then connect logs in to reach the
 * media kinds, and pick, open, play and backTo walk the list screens. Every step polls with
 * waitFor, because the module's screens and requests land asynchronously. The Global singleton
 * outlives each test, so startAfresh clears its screens and pairings before a test and endSession
 * stops the session's status polling after it.
 */
package com.alterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelia.screens.AirplaySpeakers;
import com.evdelia.screens.Control;
import com.evdelia.screens.Player;
import com.example.itunesmodule.AddLib;
import com.example.itunesmodule.BackendService;
import com.example.itunesmodule.Global;
import com.example.itunesmodule.ITunesModule;
import com.example.itunesmodule.Libraries;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.ITunesLibrary;

/**
 * The iTunes remote in the sample's Media page, with the library stand-in.
 */
public class ITunesTest extends PanelTest {
    Global global = Global.getInstance();

    @Before
    public void startAfresh() throws Exception {
        // Without this, a library paired in an earlier test would still count as paired and change
        // which screens a test reaches.
        forgetPairings();
    }

    /** The session of this test stops following the library, as the process would end. */
    @After
    public void endSession() {
        // Either can be null when a test never logged in, for example one that only opens the
        // Media page or whose connection failed.
        if (global.backend != null && global.backend.session != null) {
            // Destroying updateServer stops the play status polling, which would otherwise keep
            // sending requests into the library's log during the next test.
            global.backend.session.updateServer.destroy();
            global.backend.session.playerList.clear();
        }
    }

    /** What a new process knows: no screens, and no library paired in this run. */
    void forgetPairings() throws Exception {
        global.uiStack.clear();
        global.storedKnown.clear();
        // pairedLibraries has no public accessor, so reflection reaches it; the cast below relies
        // on the field holding a List.
        Field paired = Global.class.getDeclaredField("pairedLibraries");
        paired.setAccessible(true);
        ((List<?>) paired.get(global)).clear();
    }

    /** The panel on its Media page, whose itunes view holds the module. */
    ITunesModule openMediaPage() {
        startPanel();
        // pagesLandscape[1] is the home page, and its "Next page" button leads to page 2, the
        // Media page.
        press(find(appState.pagesLandscape[1], EvroToButton.class, "Next page"));
        // iTunesModule is set only once the page's itunes view takes the module, which can happen
        // after currentPage changes, hence both conditions.
        waitFor(() -> appState.currentPage == 2 && appState.iTunesModule != null);
        return appState.iTunesModule;
    }

    /**
     * The top of uiStack is the screen the module shows; waiting first avoids peeking at an empty
     * stack before the first screen is pushed.
     */
    View shown() {
        waitFor(() -> !global.uiStack.isEmpty());
        return global.uiStack.peek();
    }

    static ListView list(View screen) {
        return (ListView) screen.findViewById(com.alterel.android.R.id.mediaChoice);
    }

    /** Taps the row with that text once the list shows it, scrolled to it if need be. */
    static void pick(View screen, String row) {
        ListView list = list(screen);
        // The adapter may fill after the screen shows, and the list lays out its children only
        // later, so both must hold before a row can be tapped.
        waitFor(() -> position(list, row) >= 0 && list.getChildCount() > 0);
        int at = position(list, row);
        // Only laid-out rows exist as child views, so a row outside the visible range is scrolled
        // in with setSelection first.
        if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
            list.setSelection(at);
        }
        // The child index is the adapter position minus the first visible position; for example,
        // row 12 with rows 8 to 15 shown is child 4.
        waitFor(() -> list.getChildAt(at - list.getFirstVisiblePosition()) != null);
        View item = list.getChildAt(at - list.getFirstVisiblePosition());
        // A real DOWN and UP, 10 px inside the row, go through the ListView's own touch handling,
        // so its item click listener runs as it would on a device.
        touch(list, MotionEvent.ACTION_DOWN, item.getLeft() + 10, item.getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, item.getLeft() + 10, item.getTop() + 10);
    }

    /** The place of the row showing that text, or -1. */
    static int position(ListView list, String row) {
        // Each row view is built fresh from the adapter rather than read from laid-out children,
        // so rows scrolled out of sight are found too; a null adapter gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows whose layout has no android.R.id.text1 view are passed over by the null check
            // rather than failing.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            if (text != null && row.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the row of a list screen and returns the screen it leads to. */
    View open(View screen, String row) {
        pick(screen, row);
        // Screens are compared by reference, so any other screen coming to the top counts as the
        // row having led on.
        waitFor(() -> shown() != screen);
        return shown();
    }

    /** Plays the row of a list screen and waits for the library to play it. */
    void play(View screen, String row, String playing) {
        pick(screen, row);
        // library.nowPlaying() appends a state number to the title: " (4)" while playing and "
        // (3)" once the play button pauses, as the Now playing test waits for.
        waitFor(() -> library.nowPlaying().equals(playing + " (4)"));
    }

    /** Now playing, once it shows the item the library plays. */
    Player player(String playing) {
        waitFor(() -> shown() instanceof Player);
        Player player = (Player) shown();
        // The track name is filled from the status update, which can arrive after the Player
        // screen is pushed.
        waitFor(() -> playing.equals(player.trackName.getText().toString()));
        return player;
    }

    /** Goes back until that screen shows. */
    void backTo(View screen) {
        // The screen must lie below the current one on the stack for this loop to stop on it.
        while (shown() != screen) {
            View from = shown();
            // On the screens walked here the edit view goes back one screen; on the library list,
            // by contrast, it opens the Add screen.
            from.findViewById(com.alterel.android.R.id.edit).performClick();
            // Waiting for the pop before looking again keeps one screen from being pressed twice.
            waitFor(() -> shown() != from);
        }
    }

    /** The screen's content is as wide as the module. */
    void assertFills(View screen) {
        // The first child is the screen's content; its width matches the module only after layout
        // has run, hence the wait.
        waitFor(() -> ((ViewGroup) screen).getChildAt(0).getWidth() == appState.iTunesModule.getWidth());
    }

    /** The mini player at the foot of the screen shows whole, across the module. */
    void assertMiniPlayerShows(View screen) {
        View bottom = screen.findViewById(com.alterel.android.R.id.bottom_player);
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when none of the view shows; the height check rules
        // out a clipped foot, and the width check proves it spans the module.
        waitFor(() -> bottom.getGlobalVisibleRect(shown) && shown.height() == bottom.getHeight()
                && shown.width() == appState.iTunesModule.getWidth());
    }

    long pairings() {
        // Counts the log lines starting "paired ", so a new pairing shows up as this count rising.
        return library.log.stream().filter(l -> l.startsWith("paired ")).count();
    }

    /** Pairs with the stand-in from the Add screen, whose code it returns, and goes back to the list. */
    String pairWithLibrary() {
        View libraries = shown();
        // Waiting for the library's row means the list has loaded; the same screen object is
        // expected back after cancel.
        waitFor(() -> position(list(libraries), ITunesLibrary.NAME) >= 0);
        // Comparing against the count from before lets this work whether or not earlier pairings
        // are already in the log.
        long before = pairings();
        libraries.findViewById(com.alterel.android.R.id.edit).performClick();
        waitFor(() -> shown() instanceof AddLib);
        assertFills(shown());
        // The code is read while the Add screen shows; completion of the pairing is then awaited
        // through the library's log, not through any change on screen.
        String code = ((TextView) shown().findViewById(com.alterel.android.R.id.pairing_code)).getText().toString();
        waitFor(() -> pairings() > before);
        // Cancel must return to the very same Libraries screen object, which the next line checks
        // by reference.
        shown().findViewById(com.alterel.android.R.id.cancel).performClick();
        waitFor(() -> shown() == libraries);
        return code;
    }

    /** Pairs if need be and logs in, ending on the media kinds. */
    Control connect() {
        openMediaPage();
        pairWithLibrary();
        // Tapping the paired library logs in, and Control is the screen that lists the media
        // kinds.
        pick(shown(), ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        return (Control) shown();
    }

    @Test
    public void theItunesElementShowsTheLibraryList() {
        ITunesModule module = openMediaPage();
        DemoPadiTunesView view = appState.projectiTunesViewsLandscape.get(0);
        assertSame(view, module.getParent());
        // Libraries is the first screen the module pushes on the Media page.
        assertTrue(shown() instanceof Libraries);
        waitFor(() -> position(list(shown()), ITunesLibrary.NAME) >= 0);
    }

    @Test
    public void pairingAddsTheLibraryAndItsCodeIsKept() throws Exception {
        openMediaPage();
        // The pairing code is four single digits separated by spaces, for example "1 2 3 4".
        assertTrue(pairWithLibrary().matches("\\d \\d \\d \\d"));
        pick(shown(), ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        // After login the code is stored in the preferences under the library's ID, and the
        // library must know that same code as paired.
        String saved = appState.getSharedPreferences(Global.preferencesName, 0).getString(ITunesLibrary.ID, null);
        assertTrue(library.paired.contains(saved));

        // next time: nothing paired in this run, the saved code logs in
        global.back();
        View libraries = shown();
        // With this run's pairings cleared, only the saved code can log in; the log check below
        // shows it sent with a 0x prefix.
        forgetPairings();
        library.log.clear();
        pick(libraries, ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        assertTrue(library.log.contains("/login?pairing-guid=0x" + saved));
    }

    @Test
    public void loggingInShowsTheMediaKindsUnderTheLibrarysName() {
        Control control = connect();
        assertEquals(ITunesLibrary.NAME, ((TextView) control.findViewById(com.alterel.android.R.id.title)).getText().toString());
        ListView kinds = list(control);
        // Exactly five rows, so an extra or missing kind fails here before the names are checked
        // one by one.
        assertEquals(5, kinds.getAdapter().getCount());
        for (String kind : new String[] { "Music", "Movies", "TV Shows", "Podcasts", "Audiobooks" }) {
            assertTrue(kind, position(kinds, kind) >= 0);
        }
        // The containers request carries session 1234, showing that login obtained that session
        // from the library before listing.
        assertTrue(library.log.contains("/databases/1/containers?session-id=1234&meta=dmap.itemname,dmap.itemcount,dmap.itemid,"
                + "dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist"));
    }

    @Test
    public void backReturnsAndThePageKeepsTheModule() {
        Control control = connect();
        pick(control, "Music");
        waitFor(() -> shown() != control);
        // Going back from the Music screen returns to the same Control object.
        shown().findViewById(com.alterel.android.R.id.edit).performClick();
        waitFor(() -> shown() == control);

        // a tap on a row of a screen shown again opens it
        pick(control, "Music");
        waitFor(() -> shown() != control);
        shown().findViewById(com.alterel.android.R.id.edit).performClick();
        waitFor(() -> shown() == control);
        // The mini player must still show whole after screens were pushed and popped above
        // Control.
        assertMiniPlayerShows(control);

        // The reference is kept to prove that the same module instance moves between pages rather
        // than being rebuilt.
        ITunesModule module = appState.iTunesModule;
        // Leaving page 2 and coming back must keep the module, its parent view and the screen it
        // shows.
        press(find(appState.pagesLandscape[2], EvroToButton.class, "Back"));
        waitFor(() -> appState.currentPage == 1);
        press(find(appState.pagesLandscape[1], EvroToButton.class, "Next page"));
        waitFor(() -> appState.currentPage == 2);
        assertSame(module, appState.iTunesModule);
        assertSame(appState.projectiTunesViewsLandscape.get(0), module.getParent());
        assertSame(control, shown());

        // a page whose itunes view has another size takes the module, mini player and all
        press(find(appState.pagesLandscape[2], EvroToButton.class, "Library"));
        // Page 2's "Library" button leads to page 5, whose itunes view is
        // projectiTunesViewsLandscape.get(1).
        waitFor(() -> appState.currentPage == 5);
        assertSame(appState.projectiTunesViewsLandscape.get(1), module.getParent());
        // The module's layout params take the 700 px width of the second view it has moved into.
        assertEquals(700, module.getLayoutParams().width);
        assertMiniPlayerShows(control);
    }

    @Test
    public void aLibraryThatIsNotRunningIsReported() throws Exception {
        openMediaPage();
        pairWithLibrary();
        // stopServing makes the library unreachable; the finally block serves again so later tests
        // can connect.
        library.stopServing();
        try {
            View libraries = shown();
            pick(libraries, ITunesLibrary.NAME);
            // The failure surfaces only as a toast, and the screen stays on the library list.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Could not connect to " + ITunesLibrary.NAME, ShadowToast.getTextOfLatestToast());
            assertSame(libraries, shown());
        } finally {
            library.serve();
        }
    }

    @Test
    public void songsPlayAndOpenNowPlaying() {
        View music = open(connect(), "Music");
        View songs = open(music, "Songs");
        // Each song is waited for in turn because the list fills asynchronously; the count check
        // after the loop then rules out extra rows.
        for (String song : new String[] { "Blue Morning", "Salt Air", "Northern Road", "Long Way Home" }) {
            waitFor(() -> position(list(songs), song) >= 0);
        }
        assertEquals(4, list(songs).getAdapter().getCount());
        play(songs, "Salt Air", "Salt Air");
        player("Salt Air");
        // The cue command in the log shows the tap went out to the library as a play request for
        // that item, in session 1234.
        assertTrue(library.log.contains("/ctrl-int/1/cue?command=play&query='dmap.itemid:102'&index=0&sort=album&session-id=1234"));
        // Popping back to Music takes the Player and Songs screens off the stack before the test
        // ends.
        backTo(music);
    }

    @Test
    public void albumsArtistsPlaylistsAndGenresListAndPlay() {
        View music = open(connect(), "Music");
        View albums = open(music, "Albums");
        waitFor(() -> position(list(albums), "Coastline") >= 0);
        // The album "Open Country" lists "Long Way Home", which is played straight from the
        // album's screen.
        play(open(albums, "Open Country"), "Long Way Home", "Long Way Home");
        backTo(music);

        View artist = open(open(music, "Artists"), "Anna Vale");
        waitFor(() -> position(list(artist), "Open Country") >= 0);
        play(open(artist, "All Songs"), "Northern Road", "Northern Road");
        backTo(music);

        View playlist = open(open(music, "Playlists"), "Road Trip");
        // The playlist "Road Trip" holds exactly two items.
        waitFor(() -> list(playlist).getAdapter().getCount() == 2);
        play(playlist, "Blue Morning", "Blue Morning");
        backTo(music);

        View genre = open(open(music, "Genres"), "Smooth Jazz");
        waitFor(() -> position(list(genre), "Coastline") >= 0);
        // The genre shows only its own albums: "Coastline" appears, while "Open Country" does not.
        assertEquals(-1, position(list(genre), "Open Country"));
        play(open(genre, "All Songs"), "Salt Air", "Salt Air");
        backTo(music);
        // the screens left no longer follow the play status
        assertEquals(2, global.backend.session.playerList.size());
        assertTrue(global.backend.session.playerList.contains(music));
    }

    @Test
    public void moviesTvShowsPodcastsAndAudiobooksListAndPlay() {
        Control control = connect();
        play(open(control, "Movies"), "The Quiet Valley", "The Quiet Valley");
        backTo(control);

        View tv = open(control, "TV Shows");
        View unwatched = open(open(tv, "Unwatched"), "Harbor Street");
        // Unwatched shows one of Harbor Street's episodes, while All TV Shows shows both.
        waitFor(() -> list(unwatched).getAdapter().getCount() == 1);
        play(unwatched, "Second Tide", "Second Tide");
        backTo(tv);
        View all = open(open(tv, "All TV Shows"), "Harbor Street");
        waitFor(() -> list(all).getAdapter().getCount() == 2);
        play(all, "Pilot", "Pilot");
        backTo(control);

        View podcasts = open(control, "Podcasts");
        View unplayed = open(open(podcasts, "Unplayed"), "Sea Talk");
        waitFor(() -> list(unplayed).getAdapter().getCount() == 1);
        play(unplayed, "Episode 2: Winds", "Episode 2: Winds");
        backTo(podcasts);
        play(open(open(podcasts, "All Podcasts"), "Sea Talk"), "Episode 1: Tides", "Episode 1: Tides");
        backTo(control);

        View book = open(open(control, "Audiobooks"), "The Lighthouse Keeper");
        play(book, "Chapter 2", "Chapter 2");
        backTo(control);
        // Only one screen still follows the play status once the test is back at Control.
        assertEquals(1, global.backend.session.playerList.size());
        // the status updates go on after TV Shows and Podcasts were left
        library.log.clear();
        // Clearing the log first means only a new playstatusupdate request can satisfy the wait.
        waitFor(() -> library.log.stream().anyMatch(l -> l.startsWith("/ctrl-int/1/playstatusupdate")));
    }

    @Test
    public void nowPlayingControlsReachTheLibraryAndFollowItsStatus() {
        View album = open(open(open(connect(), "Music"), "Albums"), "Coastline");
        play(album, "Blue Morning", "Blue Morning");
        Player player = player("Blue Morning");
        assertFills(player);
        // The play button toggles: the first click pauses (state 3) and swaps the icon to play,
        // and the second resumes (state 4).
        player.play.performClick();
        waitFor(() -> library.nowPlaying().equals("Blue Morning (3)"));
        waitFor(() -> shadowOf(player.play.getDrawable()).getCreatedFromResId() == com.alterel.android.R.drawable.play);
        player.play.performClick();
        waitFor(() -> library.nowPlaying().equals("Blue Morning (4)"));

        // Forward skips from "Blue Morning" to the next track of the album, "Salt Air".
        player.forward.performClick();
        waitFor(() -> "Salt Air".equals(player.trackName.getText().toString()));
        // Calling the listener with fromUser true acts as a user drag; progress 60 is sent as
        // 60000, i.e. the progress times 1000.
        shadowOf(player.progressSeek).getOnSeekBarChangeListener().onProgressChanged(player.progressSeek, 60, true);
        waitFor(() -> library.log.contains("/ctrl-int/1/setproperty?dacp.playingtime=60000&session-id=1234"));
        // Volume 30 is sent unchanged as dmcp.volume=30, and the bar must still hold 30 after
        // status updates.
        shadowOf(player.volume).getOnSeekBarChangeListener().onProgressChanged(player.volume, 30, true);
        waitFor(() -> library.log.contains("/ctrl-int/1/setproperty?dmcp.volume=30&session-id=1234"));
        waitFor(() -> player.volume.getProgress() == 30);

        player.shuffle.performClick();
        // With shuffle on, the icon becomes the blue shuffle drawable.
        waitFor(() -> shadowOf(player.shuffle.getDrawable()).getCreatedFromResId() == com.alterel.android.R.drawable.shuffle_blue);
        player.repeat.performClick();
        // One click on repeat sends repeatstate 2 and turns the icon blue.
        waitFor(() -> library.log.contains("/ctrl-int/1/setproperty?dacp.repeatstate=2&session-id=1234"));
        waitFor(() -> shadowOf(player.repeat.getDrawable()).getCreatedFromResId() == com.alterel.android.R.drawable.repeat_blue);
    }

    @Test
    public void speakersAreListedTickedAndTheirVolumesSet() {
        View songs = open(open(connect(), "Music"), "Songs");
        play(songs, "Northern Road", "Northern Road");
        Player player = player("Northern Road");
        player.airplay.performClick();
        waitFor(() -> shown() instanceof AirplaySpeakers);
        AirplaySpeakers speakers = (AirplaySpeakers) shown();
        ListView rows = (ListView) speakers.findViewById(com.alterel.android.R.id.mediaChoice);
        // Two speakers are listed, "Computer" first and "Kitchen" second.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Computer", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(com.alterel.android.R.id.speakerNameTextView)).getText());
        View kitchen = rows.getAdapter().getView(1, null, rows);
        assertEquals("Kitchen", ((TextView) kitchen.findViewById(com.alterel.android.R.id.speakerNameTextView)).getText());

        // Ticking Kitchen sends both speaker ids, 0x0 first, and returns to the player with
        // AirPlay on.
        kitchen.findViewById(com.alterel.android.R.id.speakerActiveCheckBox).performClick();
        waitFor(() -> library.log.contains("/ctrl-int/1/setspeakers?speaker-id=0x0,0x1a2b3c4d5e&session-id=1234"));
        waitFor(() -> shown() == player);
        waitFor(() -> global.backend.session.isAirPlaying);
        waitFor(() -> shadowOf(player.airplay.getDrawable()).getCreatedFromResId() == com.alterel.android.R.drawable.airplayicon_blue);

        player.airplay.performClick();
        // A non-null speakersAdapter means the reopened screen has its rows.
        waitFor(() -> shown() instanceof AirplaySpeakers && ((AirplaySpeakers) shown()).speakersAdapter != null);
        ListView again = (ListView) shown().findViewById(com.alterel.android.R.id.mediaChoice);
        // A child count of 2 means both rows are laid out, so getChildAt(1) is Kitchen's row with
        // a real, sized slider.
        waitFor(() -> again.getChildCount() == 2);
        SeekBar slider = again.getChildAt(1).findViewById(com.alterel.android.R.id.speakerVolumeBar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // More than 100 px wide, so a tap at an eighth of the width lands inside the track.
        waitFor(() -> slider.getWidth() > 100);
        // The master volume is read now, because the speaker's volume is sent relative to it.
        int master = global.backend.session.currentVolume;
        // a tap low on the slider, below the master volume: the speaker gets its share of it
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 8f, 5);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 8f, 5);
        // The progress the tap set, which must fall between zero and the master volume.
        int set = slider.getProgress();
        assertTrue(set > 0 && set < master);
        // The speaker volume is sent as a percentage of the master volume with integer division;
        // for example, set 10 with master 30 sends 10 * 100 / 30 = 33.
        waitFor(() -> library.log.contains("/ctrl-int/1/setproperty?speaker-id=0x1a2b3c4d5e&dmcp.volume=" + (set * 100 / master) + "&session-id=1234"));
    }
}
