/*
 * An abstract Robolectric base for tests that drive the Main panel against a local ProjectServer
 * serving stubs/project. Before each test it installs the key store provider, gives media players
 * a fixed duration, starts the server and ITunesLibrary once per JVM, resets the server's password
 * and log, binds BackendService into the application and stores the server URL and project "demo"
 * in default preferences. startPanel goes through OnLoad's save path, builds Main from the intent
 * that save started, and polls until a page is current. closePanel tears Main down afterwards, and
 * find, touch and press let subclasses locate and tap views.
 */
package com.alterel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.itunesmodule.BackendService;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AndroidKeyStoreStandIn;
import standin.ITunesLibrary;
import standin.ProjectServer;

/**
 * Runs the panel on the sample project in stubs/project, served by the project server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public abstract class PanelTest {
    /**
     * Static, so it outlives each test and is shared by every subclass in the JVM; it is created
     * once, when still null, and never stopped here.
     */
    static ProjectServer server;
    // advertised before the panel's zeroconf starts, as a library on the network is
    static ITunesLibrary library;
    GlobalVariables appState;
    /**
     * Set only by startPanel, so it stays null in a test that never opens the panel, which
     * closePanel checks for.
     */
    ActivityController<Main> controller;

    @Before
    public void startProjectServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Gives every data source a 500 ms duration and no preparation delay, so media the panel
        // plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        if (server == null) {
            server = new ProjectServer(new File("stubs/project"), ProjectServer.PORT, null);
            library = new ITunesLibrary();
            library.advertise();
        }
        // The server is shared across tests, so the password and request log are reset here;
        // otherwise one test would see another test's state and traffic.
        server.password = null;
        server.log.clear();
        appState = (GlobalVariables) RuntimeEnvironment.getApplication();
        // the host binds the iTunes module's service
        BackendService service = Robolectric.setupService(BackendService.class);
        // Routes the application's bindService for this component to the service's own binder, so
        // binding reaches the in-process service.
        shadowOf(appState).setComponentNameAndServiceForBindService(new ComponentName(appState, BackendService.class), service.onBind(null));
        // commit writes synchronously, so the values are in place before OnLoad reads them.
        PreferenceManager.getDefaultSharedPreferences(appState).edit()
                .putString("projectLoc", server.url()).putString("projectName", "demo").commit();
    }

    @After
    public void closePanel() {
        // Covers tests that never called startPanel and a Main that has already been destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts Main as the setup screen does and waits until a page shows (or it gives up). */
    Main startPanel() {
        // The "first" extra keeps OnLoad on its setup screen even though a project is stored.
        // Without extras it starts Main itself, as SetupScreensTest shows, so the explicit save
        // below is what starts Main here.
        OnLoad onLoad = Robolectric.buildActivity(OnLoad.class, new Intent().putExtra("first", "first")).setup().get();
        onLoad.showMainViewAndSave(null);
        // Robolectric records the started intent instead of launching it; reusing that intent
        // gives Main the same extras a real save passes.
        Intent intent = org.robolectric.Shadows.shadowOf(onLoad).getNextStartedActivity();
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        // A currentPage of -1 means no page yet. A finishing Main also ends the wait, so a panel
        // that quits does not run out the full timeout.
        waitFor(() -> appState.currentPage != -1 || controller.get().isFinishing());
        return controller.get();
    }

    /**
     * Runs up to 1500 rounds, each idling the main looper by 20 ms of clock time and sleeping 20
     * ms of real time so background threads can progress. That is about 30 s before the assert
     * fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last round posted before the condition is checked.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first view of that type with that text on the page, searching page links too. */
    static <T extends TextView> T find(ViewGroup page, Class<T> type, String text) {
        // The search is depth-first in child order, and each child is tested itself before its own
        // children. The text must match getText().toString() exactly, and null means no match.
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (type.isInstance(child) && text.equals(((TextView) child).getText().toString())) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Calling onTouch directly reaches a view's own handler even when the view never
        // registered itself with setOnTouchListener.
        if (view instanceof View.OnTouchListener) {
            ((View.OnTouchListener) view).onTouch(view, event);
        } else {
            view.dispatchTouchEvent(event);
        }
        // The event comes from the shared pool, so handlers must not keep it after this returns.
        event.recycle();
    }

    /**
     * Presses at (5, 5), which lands inside any view larger than 5 px each way.
     */
    static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }
}
