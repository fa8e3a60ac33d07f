package com.alterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelia.screens.Control;
import com.example.itunesmodule.AddLib;
import com.example.itunesmodule.BackendService;
import com.example.itunesmodule.Global;
import com.example.itunesmodule.ITunesModule;
import com.example.itunesmodule.Libraries;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.ITunesLibrary;

/**
 * The iTunes remote in the sample's Media page, with the library stand-in.
 */
public class ITunesTest extends PanelTest {
    static ITunesLibrary library;
    Global global = Global.getInstance();

    @Before
    public void startLibrary() throws Exception {
        if (library == null) {
            library = new ITunesLibrary();
            library.advertise();
        }
        global.uiStack.clear();
        global.storedKnown.clear();
    }

    @AfterClass
    public static void stopLibrary() {
        if (library != null) {
            library.stop();
            library = null;
        }
    }

    /** The panel on its Media page, whose itunes view holds the module. */
    ITunesModule openMediaPage() {
        startPanel();
        press(find(appState.pagesLandscape[1], EvroToButton.class, "Next page"));
        waitFor(() -> appState.currentPage == 2 && appState.iTunesModule != null);
        return appState.iTunesModule;
    }

    View shown() {
        waitFor(() -> !global.uiStack.isEmpty());
        return global.uiStack.peek();
    }

    static ListView list(View screen) {
        return (ListView) screen.findViewById(com.alterel.android.R.id.mediaChoice);
    }

    /** Picks the row with that text once the list shows it. */
    static void pick(View screen, String row) {
        ListView list = list(screen);
        waitFor(() -> position(list, row) >= 0);
        int at = position(list, row);
        list.performItemClick(null, at, at);
    }

    static int position(ListView list, String row) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (row.equals(item.toString())) {
                return i;
            }
        }
        return -1;
    }

    long pairings() {
        return library.log.stream().filter(l -> l.startsWith("paired ")).count();
    }

    /** Pairs with the stand-in from the Add screen, whose code it returns, and goes back to the list. */
    String pairWithLibrary() {
        View libraries = shown();
        waitFor(() -> position(list(libraries), ITunesLibrary.NAME) >= 0);
        long before = pairings();
        libraries.findViewById(com.alterel.android.R.id.edit).performClick();
        waitFor(() -> shown() instanceof AddLib);
        String code = ((TextView) shown().findViewById(com.alterel.android.R.id.pairing_code)).getText().toString();
        waitFor(() -> pairings() > before);
        shown().findViewById(com.alterel.android.R.id.cancel).performClick();
        waitFor(() -> shown() == libraries);
        return code;
    }

    /** Pairs if need be and logs in, ending on the media kinds. */
    Control connect() {
        openMediaPage();
        pairWithLibrary();
        pick(shown(), ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        return (Control) shown();
    }

    @Test
    public void theItunesElementShowsTheLibraryList() {
        ITunesModule module = openMediaPage();
        DemoPadiTunesView view = appState.projectiTunesViewsLandscape.get(0);
        assertSame(view, module.getParent());
        assertTrue(shown() instanceof Libraries);
        waitFor(() -> position(list(shown()), ITunesLibrary.NAME) >= 0);
    }

    @Test
    public void pairingAddsTheLibraryAndItsCodeIsKept() {
        openMediaPage();
        assertTrue(pairWithLibrary().matches("\\d \\d \\d \\d"));
        pick(shown(), ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        String saved = appState.getSharedPreferences(Global.preferencesName, 0).getString(ITunesLibrary.ID, null);
        assertTrue(library.paired.contains(saved));

        // next time: nothing paired in this run, the saved code logs in
        global.back();
        global.storedKnown.clear();
        library.log.clear();
        pick(shown(), ITunesLibrary.NAME);
        waitFor(() -> shown() instanceof Control);
        assertEquals("/login?pairing-guid=0x" + saved, library.log.get(0));
    }

    @Test
    public void loggingInShowsTheMediaKindsUnderTheLibrarysName() {
        Control control = connect();
        assertEquals(ITunesLibrary.NAME, ((TextView) control.findViewById(com.alterel.android.R.id.title)).getText().toString());
        ListView kinds = list(control);
        assertEquals(5, kinds.getAdapter().getCount());
        for (String kind : new String[] { "Music", "Movies", "TV Shows", "Podcasts", "Audiobooks" }) {
            assertTrue(kind, position(kinds, kind) >= 0);
        }
        assertTrue(library.log.contains("/databases/1/containers?session-id=1234&meta=dmap.itemname,dmap.itemcount,dmap.itemid,"
                + "dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist"));
    }

    @Test
    public void backReturnsAndThePageKeepsTheModule() {
        Control control = connect();
        pick(control, "Music");
        waitFor(() -> shown() != control);
        shown().findViewById(com.alterel.android.R.id.edit).performClick();
        waitFor(() -> shown() == control);

        ITunesModule module = appState.iTunesModule;
        press(find(appState.pagesLandscape[2], EvroToButton.class, "Back"));
        waitFor(() -> appState.currentPage == 1);
        press(find(appState.pagesLandscape[1], EvroToButton.class, "Next page"));
        waitFor(() -> appState.currentPage == 2);
        assertSame(module, appState.iTunesModule);
        assertSame(appState.projectiTunesViewsLandscape.get(0), module.getParent());
        assertSame(control, shown());
    }

    @Test
    public void aLibraryThatIsNotRunningIsReported() {
        openMediaPage();
        pairWithLibrary();
        library.stop();
        library = null;
        View libraries = shown();
        pick(libraries, ITunesLibrary.NAME);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not connect to " + ITunesLibrary.NAME, ShadowToast.getTextOfLatestToast());
        assertSame(libraries, shown());
    }
}
