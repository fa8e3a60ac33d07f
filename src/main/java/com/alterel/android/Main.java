/*
 * Runs a loaded control-panel project on screen. onCreate records this activity in the shared
 * GlobalVariables object, sets up the platform helpers, works out screen size and orientation,
 * shows a loading text and starts LoadProject on the shared executor. LoadProject downloads the
 * project XML if needed, strips it to elements and real text, and build fills appState in order:
 * colours, fonts, images, sounds, flags, numbers, labels, devices, settings, then pages, and
 * finally opens the device sockets. On success showFirstPage puts a page into masterLayout and
 * starts idleCheck, which posts itself again every second to drive the page timeout and night
 * mode. onConfigurationChanged then swaps between the landscape and portrait versions of the page
 * shown.
 */
package com.alterel.android;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.KeyStore;
import com.evroto.can.CanBus;
import com.evroto.platform.Platform;
import com.evroto.platform.PowerButtonManager;
import com.evroto.platform.events.KeyDownEvent;
import com.evroto.platform.events.KeyUpEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The panel: loads the project named in the settings, shows its pages and runs them. The project
 * is projectLoc/projectName.xml, kept in files/Evroto/projectName/ with its images and sounds (see
 * the README for its format).
 */
public class Main extends Activity {

    /**
     * Runs on the main looper; idleCheck reposts itself here and onDestroy removes it.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Handler snoozeHandler = new Handler(Looper.getMainLooper());

    GlobalVariables appState;
    File projectDir;
    /**
     * Stays -1 until build meets a page without a pagelink attribute; showFirstPage shows nothing
     * while it is still -1 and no remembered page applies.
     */
    int firstPage = -1;
    // Page timeout and dimming after a time without touches, in seconds; 0 is off.
    int pageTimeout, pageTimeoutPage = -1, nightModeTimeout, nightModeLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GlobalVariables methods such as transferiTunesViewToPage and
        // setiLightHVACTemperatureUnit use appState.activity, so these are set before any loading
        // starts.
        appState = (GlobalVariables) getApplication();
        appState.main = this;
        appState.activity = this;
        GlobalVariables.context = this;
        // prepareForSettingsScreen sets this to true when an earlier Main is destroyed, so it is
        // cleared again here.
        appState.shuttingDown = false;

        Utils.init(appState);
        Platform.init(this, false);
        PowerButtonManager.init();
        // CanBus.init runs on the shared executor, off the main thread, and only on platforms that
        // report a CAN interface.
        if (Platform.hasCanInterface()) {
            appState.executor.execute(new Runnable() {
                public void run() {
                    CanBus.init();
                }
            });
        }

        if (GlobalVariables.lockItIn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Portrait pages are width by height and landscape ones height by width.
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // Width is the shorter side and height the longer, whatever the orientation at start: a
        // 1280 by 800 display gives width 800 and height 1280.
        appState.width = Math.min(widthPixels, heightPixels);
        appState.height = Math.max(widthPixels, heightPixels);
        // 1 means landscape and anything else 0; page() uses it to choose between pagesLandscape
        // and pagesPortrait.
        appState.orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;

        appState.masterLayout = new AbsoluteLayout(this);
        TextView loading = new TextView(this);
        String message = appState.startUpString;
        // An empty start-up string, or the "notfound" marker, falls back to "Loading
        // <projectName>...".
        loading.setText(message == null || message.isEmpty() || message.equals("notfound") ? "Loading " + appState.projectName + "..." : message);
        appState.masterLayout.addView(loading);
        // masterLayout stays the content view for the whole run; pages are later swapped inside it
        // rather than set as new content views.
        setContentView(appState.masterLayout);

        projectDir = new File(getFilesDir(), "Evroto/" + appState.projectName);
        // executeOnExecutor puts the load on the cached thread pool instead of AsyncTask's default
        // serial executor.
        new LoadProject().executeOnExecutor(appState.executor);
    }

    /**
     * Downloads what is missing, builds the project in the order the widgets need it, then shows
     * the first page; on any failure it says why and goes back to the setup screens.
     */
    class LoadProject extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                File file = new File(projectDir, appState.projectName + ".xml");
                // reloadNext forces a fresh copy of the XML; otherwise a copy already on disk is
                // reused.
                if (appState.reloadNext || !file.exists()) {
                    download(file.getName(), file);
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                Element project = doc.getDocumentElement();
                // Stripping comments and blank text leaves child lists that the widget
                // constructors can walk as elements and meaningful text only.
                removeWhitespace(project);
                build(project);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's text becomes the error message; a null result means the project
                // loaded.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                // The toast uses the application context because this activity finishes right
                // after.
                Toast.makeText(appState, "The project " + appState.projectName + " could not be loaded: " + error, Toast.LENGTH_LONG).show();
                Intent setup = new Intent(Main.this, OnLoad.class);
                setup.putExtra("first", "first");
                startActivity(setup);
                // finish keeps the failed Main out of the back stack behind the setup screen.
                finish();
                return;
            }
            showFirstPage();
        }
    }

    /**
     * Fetches projectLoc/name into file, with the stored project password as Basic credentials.
     */
    void download(String name, File file) throws IOException {
        // Uri.encode percent-encodes the file name, so a name with spaces still forms a valid URL.
        HttpURLConnection c = (HttpURLConnection) new URL(appState.projectLoc + "/" + Uri.encode(name)).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        // The marker "[savedpassword]" means the real password is read from KeyStore under
        // "projectPass".
        String password = appState.projectPass.equals("[savedpassword]") ? KeyStore.pull(this, "projectPass") : appState.projectPass;
        // No Authorization header is sent for an empty password or the "notfound" and
        // "[clearedpassword]" markers.
        if (!password.isEmpty() && !password.equals("notfound") && !password.equals("[clearedpassword]")) {
            String credentials = appState.projectName + ":" + password;
            // The user name is the project name, so project "Villa" with password "pw" sends
            // Base64 of "Villa:pw".
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // Creates files/Evroto/<projectName> before the first file is written into it.
        file.getParentFile().mkdirs();
        InputStream in = c.getInputStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read reports the end of the stream with -1.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        c.disconnect();
    }

    /**
     * Keeps elements, recursing into them, and text nodes with non-blank content; every other
     * child node is removed, blank text included.
     */
    static void removeWhitespace(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            // The next sibling is read first because removing child detaches it, and its own
            // getNextSibling would then return null.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespace(child);
            } else if (child.getNodeType() != Node.TEXT_NODE || child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            }
            child = next;
        }
    }

    /**
     * Returns the tag elements under the first listTag element in the project; when there is none,
     * the child list of a fresh empty element, so callers loop zero times.
     */
    static NodeList list(Element project, String listTag, String tag) {
        NodeList lists = project.getElementsByTagName(listTag);
        return lists.getLength() == 0 ? project.getOwnerDocument().createElement(listTag).getChildNodes()
                : ((Element) lists.item(0)).getElementsByTagName(tag);
    }

    /**
     * Pages come last, after colours, fonts, images, numbers, labels and devices are already in
     * appState; the sockets open only after all pages are built.
     */
    void build(Element project) throws Exception {
        NodeList n = list(project, "colors", "color");
        for (int i = 0; i < n.getLength(); i++) {
            appState.colors.add(new EvroToColour(((Element) n.item(i)).getAttribute("value")));
        }
        n = list(project, "fonts", "font");
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            appState.fonts.add(new EvroToFont(getAssets(), e.getAttribute("name"), e.getAttribute("size")));
        }
        n = list(project, "images", "image");
        // The position in these arrays is the image id given to EvroToBitmap.
        EvroToBitmap[] images = new EvroToBitmap[n.getLength()];
        String[] names = new String[n.getLength()];
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            names[i] = e.getAttribute("name");
            File file = new File(projectDir, names[i]);
            // Images are fetched again when reloadImages is set, sounds when reloadNext is set.
            if (appState.reloadImages || !file.exists()) {
                download(names[i], file);
            }
            // A missing w or h attribute is passed as 0.
            images[i] = new EvroToBitmap(appState, i, number(e, "w", 0), number(e, "h", 0), names[i]);
        }
        appState.images = images;
        appState.imagefilenames = names;
        n = list(project, "sounds", "sound");
        for (int i = 0; i < n.getLength(); i++) {
            String name = ((Element) n.item(i)).getAttribute("name");
            File file = new File(projectDir, name);
            if (appState.reloadNext || !file.exists()) {
                download(name, file);
            }
            appState.sounds.add(new EvroToSound(name, Uri.fromFile(file)));
        }
        n = list(project, "flags", "flag");
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            // A missing device attribute becomes "-1"; a networkNode attribute selects the other
            // constructor.
            appState.flags.add(e.hasAttribute("networkNode") ? new EvroToFlag(attribute(e, "device", "-1"), e.getAttribute("startState"), e.getAttribute("networkNode"))
                    : new EvroToFlag(attribute(e, "device", "-1"), e.getAttribute("startState")));
        }
        n = list(project, "numbers", "number");
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            // A missing current attribute takes the min value, so min="0" with no current starts
            // at "0".
            String[] a = { e.getAttribute("min"), e.getAttribute("max"), attribute(e, "current", e.getAttribute("min")),
                    e.getAttribute("device"), e.getAttribute("id"), e.getAttribute("hex"), e.getAttribute("longHex") };
            appState.numbers.add(e.hasAttribute("networkNode")
                    ? new EvroToNumber(appState, e.getChildNodes(), a[0], a[1], a[2], a[3], a[4], a[5], a[6], e.getAttribute("networkNode"))
                    : new EvroToNumber(appState, e.getChildNodes(), a[0], a[1], a[2], a[3], a[4], a[5], a[6]));
        }
        n = list(project, "labels", "label");
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            appState.labels.add(e.hasAttribute("networkNode")
                    ? new EvroToStringLabel(e.getAttribute("content"), e.getAttribute("dev"), e.getAttribute("id"), e.getAttribute("networkNode"))
                    : new EvroToStringLabel(e.getAttribute("content"), e.getAttribute("dev"), e.getAttribute("id")));
        }
        buildDevices(list(project, "devices", "device"));

        NodeList settings = project.getElementsByTagName("settings");
        if (settings.getLength() > 0) {
            Element s = (Element) settings.item(0);
            // Each setting keeps its default when absent: timeouts 0 (off), timeout page -1, night
            // level 10, maximum levels 100. A present but non-integer value throws and fails the
            // whole load.
            pageTimeout = number(s, "pageTimeout", 0);
            pageTimeoutPage = number(s, "pageTimeoutPage", -1);
            nightModeTimeout = number(s, "nightModeTimeout", 0);
            nightModeLevel = number(s, "nightModeLevel", 10);
            appState.nightModeFlagID = number(s, "nightModeFlagID", -1);
            appState.dayModeMaxLevel = number(s, "dayModeMaxLevel", 100);
            appState.nightModeMaxLevel = number(s, "nightModeMaxLevel", 100);
            // Only the exact value "1" turns face detection on.
            appState.globalfaceDetect = s.getAttribute("globalfaceDetect").equals("1");
            appState.posdb = s.getAttribute("posdb");
            appState.posdbscript = s.getAttribute("posdbscript");
            appState.posdbusername = s.getAttribute("posdbusername");
            appState.posdbpassword = s.getAttribute("posdbpassword");
        }

        NodeList pages = list(project, "pages", "page");
        // The arrays are sized by the highest id plus one: ids 0, 3 and 7 give 8 slots, and slots
        // without a page stay null.
        int size = 0;
        for (int i = 0; i < pages.getLength(); i++) {
            size = Math.max(size, Integer.parseInt(((Element) pages.item(i)).getAttribute("id")) + 1);
        }
        appState.pagesLandscape = new EvroToPage[size];
        appState.pagesPortrait = new EvroToPage[size];
        appState.pagesSizeLandscapeWidth = new int[size];
        appState.pagesSizeLandscapeHeight = new int[size];
        appState.pagesSizePortraitWidth = new int[size];
        appState.pagesSizePortraitHeight = new int[size];
        for (int i = 0; i < pages.getLength(); i++) {
            Element page = (Element) pages.item(i);
            boolean subPage = !page.getAttribute("pagelink").isEmpty();
            // Each page is built on the executor and waited for with get(), so pages are built one
            // at a time in document order; pages with a pagelink attribute are built in mode 1,
            // and a failure comes back as an exception that fails the load.
            new LoadPages(appState, pages, i, subPage ? 1 : 0, null).executeOnExecutor(appState.executor).get();
            // The first page is the first non-subpage in document order, not the lowest id.
            if (!subPage && firstPage == -1) {
                firstPage = Integer.parseInt(page.getAttribute("id"));
            }
        }
        for (EvroToDevice device : appState.devices) {
            device.openSocket("project start");
        }
    }

    /**
     * The devices, with device 1 to 3 at the addresses the setup screens give, when given.
     */
    void buildDevices(NodeList n) {
        // Rows match devices 0 to 2; column 0 is the main address and column 1 the remote one,
        // chosen by remoteAccess.
        String[][] addresses = { { "deviceOneMainAddress", "deviceOneRemoteAddress" },
                { "deviceTwoMainAddress", "deviceTwoRemoteAddress" }, { "deviceThreeMainAddress", "deviceThreeRemoteAddress" } };
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            // Each device's id string is its position in the device list.
            EvroToDevice device = new EvroToDevice(appState, e.getChildNodes(), Integer.toString(i), e.getAttribute("rev"),
                    e.getAttribute("ipAddress"), e.getAttribute("tcpPort"), e.getAttribute("ipAddressRemote"), e.getAttribute("tcpPortRemote"),
                    e.getAttribute("udpEnabled"), e.getAttribute("disconnectEnabled"), e.getAttribute("maintainConnectionEnabled"),
                    e.getAttribute("initialCommand"), e.getAttribute("lineTerm"), e.getAttribute("readDelay"), e.getAttribute("indirectServer"),
                    e.getAttribute("indirectserverrouteCommand"), e.getAttribute("idProcessor"));
            device.encryptionKey = e.getAttribute("encryptionKey");
            if (i < addresses.length) {
                String address = PreferenceManager.getDefaultSharedPreferences(this).getString(addresses[i][appState.remoteAccess ? 1 : 0], "");
                // A non-empty stored address overrides the project's ipAddress attribute.
                if (!address.isEmpty()) {
                    device.ip = address;
                }
            }
            // Once any device of type 99 is seen, the |= keeps processorPresent true.
            appState.processorPresent |= device.type == 99;
            appState.devices.add(device);
        }
    }

    static String attribute(Element e, String name, String otherwise) {
        return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
    }

    static int number(Element e, String name, int otherwise) {
        // A present but non-integer attribute throws NumberFormatException.
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : otherwise;
    }

    EvroToPage page(int id) {
        // May give null for an id with no page in the project.
        return (appState.orientation == 1 ? appState.pagesLandscape : appState.pagesPortrait)[id];
    }

    /**
     * Moves the iTunes module into the shown orientation's itunes view of that page, if it has one.
     */
    void showiTunes(int id) {
        for (DemoPadiTunesView view : appState.orientation == 1 ? appState.projectiTunesViewsLandscape : appState.projectiTunesViewsPortrait) {
            // An itunes view belongs to the page whose id matches its parentID.
            if (view.parentID == id) {
                appState.transferiTunesViewToPage(view, page(id));
            }
        }
    }

    /**
     * Shows the first page, or the remembered one, as a page change does: images, page link
     * content, then the page's actions.
     */
    void showFirstPage() {
        int id = firstPage;
        // onPause stores currentPage under "lastPage".
        int remembered = PreferenceManager.getDefaultSharedPreferences(this).getInt("lastPage", -1);
        // The remembered page is used only when remembering is on, it is above 0, in range, exists
        // and is not a page link; a stored 0 or -1 falls back to firstPage.
        if (appState.rememberLastPage && remembered > 0 && remembered < appState.pagesPortrait.length
                && appState.pagesPortrait[remembered] != null && appState.pagesPortrait[remembered].pageLinkNum == 0) {
            id = remembered;
        }
        // With no page to show, the loading text stays on screen.
        if (id < 0) {
            return;
        }
        appState.currentPage = id;
        // Both orientations get their bitmaps so a later rotation can swap pages without loading
        // anything.
        appState.pagesPortrait[id].addBitmapToChildren();
        appState.pagesLandscape[id].addBitmapToChildren();
        // The page's drActions run before the page is shown and its releaseActions after it,
        // camera included.
        if (page(id).drActions.size() != 0) {
            new DoAction(page(id).drActions, appState);
        }
        for (EvroToPage p : new EvroToPage[] { appState.pagesLandscape[id], appState.pagesPortrait[id] }) {
            for (int i = 0; i < p.getChildCount(); i++) {
                if (p.getChildAt(i) instanceof EvroToPageLink) {
                    ((EvroToPageLink) p.getChildAt(i)).addContent();
                }
            }
        }
        // Removes the loading text before the page is added.
        appState.masterLayout.removeAllViews();
        appState.masterLayout.addView(page(id));
        showiTunes(id);
        if (appState.globalfaceDetect) {
            // The camera surface is added above the page only when faceDetection is set by the
            // time SetupCamera returns.
            new SetupCamera(this, appState, appState);
            if (appState.faceDetection) {
                appState.masterLayout.addView(appState.surface);
            }
        }
        if (page(id).releaseActions.size() != 0) {
            new DoAction(page(id).releaseActions, appState);
        }
        // The idle time counts from now; idleCheck first runs a second later.
        appState.lastUserInteraction = System.currentTimeMillis() / 1000;
        uiHandler.postDelayed(idleCheck, 1000);
    }

    /**
     * Once a second: after pageTimeout seconds without a touch the timeout page shows, after
     * nightModeTimeout seconds the screen dims to nightModeLevel. A touch undoes both (the widgets
     * clear the flags and restore the brightness).
     */
    Runnable idleCheck = new Runnable() {
        public void run() {
            // Whole seconds since the last touch, since both values are in seconds.
            long idle = System.currentTimeMillis() / 1000 - appState.lastUserInteraction;
            LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
            // pageTimeoutDealtWith makes this fire once per idle spell: with pageTimeout 60 and
            // the last touch at second 1000, it fires at second 1060 and not again until the flag
            // is cleared.
            if (pageTimeout > 0 && idle >= pageTimeout && !appState.pageTimeoutDealtWith) {
                appState.pageTimeoutDealtWith = true;
                if (appState.currentPage != pageTimeoutPage) {
                    // Action type 5 with the timeout page's id in its device argument; nothing is
                    // queued when that page is already shown, though the flag is still set.
                    actions.add(new EvroToAction(5, "", "", Integer.toString(pageTimeoutPage), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
                }
            }
            if (nightModeTimeout > 0 && idle >= nightModeTimeout && !appState.nightModeDealtWith) {
                appState.nightModeDealtWith = true;
                // Action type 13 carries the night-mode level as its command text.
                actions.add(new EvroToAction(13, Integer.toString(nightModeLevel), "", "", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
            }
            if (actions.size() != 0) {
                new DoAction(actions, appState);
            }
            // Stops rescheduling once the activity is finishing; onDestroy also removes any
            // pending run.
            if (!isFinishing()) {
                uiHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The other orientation's version of the same page takes the place of the one shown; the pages
     * themselves are not built again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        // A change that keeps the orientation, such as a keyboard or size change, leaves the page
        // alone.
        if (orientation == appState.orientation) {
            return;
        }
        appState.orientation = orientation;
        if (appState.currentPage >= 0 && page(appState.currentPage) != null) {
            appState.masterLayout.removeView(appState.pagesLandscape[appState.currentPage]);
            appState.masterLayout.removeView(appState.pagesPortrait[appState.currentPage]);
            // Both versions are removed first so that only one is ever in masterLayout; adding at
            // index 0 keeps views added later, such as the camera surface, above the page.
            appState.masterLayout.addView(page(appState.currentPage), 0);
            // The iTunes module moves into the new version's itunes view of the same page.
            showiTunes(appState.currentPage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The panel counts as paused only when multitasking is off.
        appState.paused = !appState.multitasking;
        // Stores -1 when no page has been shown yet, which showFirstPage then ignores.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("lastPage", appState.currentPage).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appState.paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacks(idleCheck);
        // Only when appState still points at this activity, so an older Main being destroyed does
        // not stop what a newer one has opened.
        if (appState.activity == this) {
            appState.prepareForSettingsScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses are posted on the EventBus, then get the default handling.
        EventBus.getDefault().post(new KeyDownEvent(keyCode));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        EventBus.getDefault().post(new KeyUpEvent(keyCode));
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Turns the screen on for the hotel build's wake-up call.
     */
    public void wakeDevice() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Window flags are changed on the UI thread, since this method may be called from
                // another thread.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the timed acquire
        // releases the lock by itself after 5 seconds.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:WakeDevice");
        wl.acquire(5000);
    }

    /**
     * Locks the screen, when HotelAdmin has been made a device administrator.
     */
    public void lockDevice() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without HotelAdmin active as a device administrator, nothing happens.
        if (dpm.isAdminActive(new ComponentName(this, HotelAdmin.class))) {
            dpm.lockNow();
        }
    }
}
