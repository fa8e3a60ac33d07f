package com.alterel.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.example.itunesmodule.ITunesModule;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVLC;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The application object: holds the loaded project (pages, widgets, variables, devices), the
 * settings copied from the setup screens, and the helpers the widgets share.
 */
public class GlobalVariables extends Application {

    // Build flavour: the standard build is neither the Eaton nor the hotel one.
    public static boolean DEBUGGING = false;
    /**
     * lockItIn makes Main keep its window full screen.
     */
    public static boolean lockItIn = false;
    public static boolean EATON_APP = false;
    public static int HOTEL_APP = 0;

    // The activity in front; dialogs and intents are built on it.
    public static Context context;
    // Drag actions handed from the dragged button to its drop target.
    public static LinkedList<EvroToAction> tempActions = new LinkedList<EvroToAction>();

    public Activity activity;
    public Main main;
    public AbsoluteLayout masterLayout;
    /**
     * A cached pool starts a new thread whenever all are busy. The project loader waits on page
     * loaders that run on this same pool.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    // Settings from the setup screens
    public String projectLoc = "", projectName = "", projectPass = "", startUpString = "";
    public boolean reloadNext, reloadImages, remoteAccess, multitasking = true, rememberLastPage, keyclicks,
            disablePinchZoom, AltTransEffect = true, preferOnboardCan = true;

    // Licence state: only a processor's reply or an accepted serial sets authorised.
    public boolean authorised = false;
    public boolean liteApp = false;
    public long appStartupTime;

    // Project content
    public ArrayList<EvroToColour> colors = new ArrayList<EvroToColour>();
    public ArrayList<EvroToFont> fonts = new ArrayList<EvroToFont>();
    /**
     * images and imagefilenames share their index and are replaced together.
     */
    public EvroToBitmap[] images = new EvroToBitmap[0];
    public String[] imagefilenames = new String[0];
    public ArrayList<EvroToSound> sounds = new ArrayList<EvroToSound>();
    public ArrayList<EvroToFlag> flags = new ArrayList<EvroToFlag>();
    public ArrayList<EvroToNumber> numbers = new ArrayList<EvroToNumber>();
    public ArrayList<EvroToStringLabel> labels = new ArrayList<EvroToStringLabel>();
    public ArrayList<EvroToDevice> devices = new ArrayList<EvroToDevice>();

    // Pages, indexed by page id
    public EvroToPage[] pagesLandscape = new EvroToPage[0];
    public EvroToPage[] pagesPortrait = new EvroToPage[0];
    public int[] pagesSizeLandscapeWidth = new int[0], pagesSizeLandscapeHeight = new int[0],
            pagesSizePortraitWidth = new int[0], pagesSizePortraitHeight = new int[0];
    public Stack<Integer> pageStack = new Stack<Integer>();
    /**
     * -1 means no page.
     */
    public int currentPage = -1, currentPageLoaded = -1, lastPageLoaded = -1;
    public int orientation, width, height;

    // Widgets of the project
    public ArrayList<EvroToButton> projectButtons = new ArrayList<EvroToButton>();
    public ArrayList<EvroToGaugeWrapper> projectGauges = new ArrayList<EvroToGaugeWrapper>();
    public ArrayList<EvroToImage> projectImages = new ArrayList<EvroToImage>();
    public ArrayList<EvroToTextView> projectLabels = new ArrayList<EvroToTextView>();
    public ArrayList<EvroToPageLink> projectPageLinks = new ArrayList<EvroToPageLink>();
    public ArrayList<EvroToWebView> projectWebViews = new ArrayList<EvroToWebView>();
    public ArrayList<EvroToColourWheelView> projectColorWheels = new ArrayList<EvroToColourWheelView>();
    public ArrayList<DemoPadiTunesView> projectiTunesViewsLandscape = new ArrayList<DemoPadiTunesView>();
    public ArrayList<DemoPadiTunesView> projectiTunesViewsPortrait = new ArrayList<DemoPadiTunesView>();
    public ArrayList<LibVLC> projectLibVLC = new ArrayList<LibVLC>();
    public ArrayList<org.videolan.libvlc.MediaPlayer> projectMediaPlayer = new ArrayList<org.videolan.libvlc.MediaPlayer>();

    // Drag and drop
    public ArrayList<android.view.View> dragView = new ArrayList<android.view.View>();
    public int isDragPerm = 0;
    public float dragWidth, dragHeight;
    public float MaxZ = 10;

    // Run state
    public boolean paused = false, shuttingDown = false, wakeLockAcquired = false, shouldSnooze = false;
    public MediaPlayer alarmPlayer, snoozePlayer;
    public boolean processorPresent = false, centroCheckNoLongerRequired = false;
    public long centroCommsTime;

    // Page timeout and night mode
    public long lastUserInteraction = System.currentTimeMillis() / 1000;
    public boolean pageTimeoutDealtWith = false, nightModeDealtWith = false;
    public int nightModeFlagID = -1, dayModeMaxLevel = 100, nightModeMaxLevel = 100;

    // Face detection
    public boolean globalfaceDetect = false, faceDetection = false;
    public int facesOnScreen = 0;
    public Camera camera;
    public SurfaceView surface;
    public SurfaceHolder.Callback mHolderCallback;

    // Log upload target, from the project's settings
    public String posdb = "", posdbscript = "", posdbusername = "", posdbpassword = "";

    // The iTunes remote, shown in the page being shown's itunes view
    ITunesModule iTunesModule;

    // iLight state per area
    public boolean iLightHVACFahrenheit = false;
    HashMap<Integer, iLightAreaData> iLightAreas = new HashMap<Integer, iLightAreaData>();

    /**
     * The pages' widgets are built with this context on a loader thread, so it takes the
     * application's theme (Holo), whose widgets start no animators while they are built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(getApplicationInfo().theme);
    }

    /**
     * The action elements of a widget, page, number or feedback: every child element named tag,
     * and for "gesta" only those whose gestureType matches. Attributes are named after the
     * EvroToAction constructor's parameters.
     */
    public LinkedList<EvroToAction> getActions(NodeList nodes, String tag, int gestureType) {
        LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || !tag.equalsIgnoreCase(node.getNodeName())) {
                continue;
            }
            Element e = (Element) node;
            // gestureType is compared as text, so an attribute of "03" never matches 3.
            if (tag.equalsIgnoreCase("gesta") && !Integer.toString(gestureType).equals(e.getAttribute("gestureType"))) {
                continue;
            }
            double facetime = 0;
            // A missing or non-numeric facetime counts as 0.
            if (isNumeric(e.getAttribute("facetime"))) {
                facetime = Double.parseDouble(e.getAttribute("facetime"));
            }
            // A missing or non-integer type throws NumberFormatException out of this method.
            actions.add(new EvroToAction(Integer.parseInt(e.getAttribute("type")), e.getAttribute("command"),
                    e.getAttribute("delay"), e.getAttribute("dev"), e.getAttribute("repeat"), e.getAttribute("df"),
                    e.getAttribute("dfv"), e.getAttribute("logtype"), facetime, -1, e.getAttribute("dropTarget"), 0, 0, 0, 0));
        }
        return actions;
    }

    /**
     * Puts current values into a text: [N0012] is number 12, [S0003] is label 3 (both 1-based, as
     * in the N and S commands), and [GAUGE], [WHEELR], [WHEELG], [WHEELB] are the action's gauge and
     * colour wheel values. Unknown or out-of-range placeholders stay as they are.
     */
    public String replaceVariables(String text, EvroToAction action) {
        if (text == null || text.indexOf('[') < 0) {
            return text;
        }
        // Exactly four digits must follow N or S, so [N12] is not matched and stays as it is.
        Matcher m = Pattern.compile("\\[([NS])(\\d{4})\\]|\\[(GAUGE|WHEELR|WHEELG|WHEELB)\\]").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group();
            try {
                if ("N".equals(m.group(1))) {
                    // The four digits are 1-based, so [N0001] is numbers.get(0). [N0000] asks for
                    // index -1, and the IndexOutOfBoundsException leaves that placeholder as it
                    // is.
                    EvroToNumber n = numbers.get(Integer.parseInt(m.group(2)) - 1);
                    // Hex numbers print in upper case (255 gives "FF"). Whole values drop the
                    // fraction (12.0 gives "12"), and others keep it (12.5 gives "12.5").
                    value = n.isHex ? Integer.toHexString(n.current.intValue()).toUpperCase()
                            : n.current % 1 == 0 ? Integer.toString(n.current.intValue()) : n.current.toString();
                } else if ("S".equals(m.group(1))) {
                    value = labels.get(Integer.parseInt(m.group(2)) - 1).content;
                } else if (action != null) {
                    String v = m.group(3);
                    int n = v.equals("GAUGE") ? action.GaugeValue : v.equals("WHEELR") ? action.WheelRValue
                            : v.equals("WHEELG") ? action.WheelGValue : action.WheelBValue;
                    value = Integer.toString(n);
                }
            } catch (IndexOutOfBoundsException e) {
                // no such number or label: the placeholder stays
            }
            // quoteReplacement keeps a $ or \ in a label's content literal; appendReplacement
            // would otherwise read it as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Turns each \xHH escape written as text into the character with that code, e.g. "A\x0D" into
     * "A\r".
     */
    public String convertCharData(String data) {
        if (data == null || !data.contains("\\x")) {
            return data;
        }
        // Exactly two hex digits must follow \x; "\x4" stays as it is.
        Matcher m = Pattern.compile("\\\\x([0-9a-fA-F]{2})").matcher(data);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // The character may itself be $ or \, hence quoteReplacement. Example: "\x41" becomes
            // "A".
            m.appendReplacement(out, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(out);
        return out.toString();
    }

    public boolean isNumeric(String s) {
        // Matches "5", "-0.5" and ".5", but not "", "5.", "+5" or "1e3".
        return s != null && s.matches("-?\\d*\\.?\\d+");
    }

    public boolean isHexadecimal(String s) {
        // Matches no empty string and no "0x" prefix.
        return s != null && s.matches("[0-9a-fA-F]+");
    }

    /**
     * A dotted quad of four numbers from 0 to 255, as the network settings take it.
     */
    public static boolean validIPAddress(String ip) {
        // "256" and leading zeros such as "01" do not match.
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least as large as
     * requested.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Example: a 4000x3000 image asked for at 1000x750 goes 1, 2, 4 and stops at 8. The
            // image decodes at 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * An image from a URL, decoded to about the given size; null when it cannot be had.
     */
    public Bitmap loadImageFromWeb(String url, int w, int h) {
        try {
            InputStream in = new FlushedInputStream(new URL(url).openStream());
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            // With no positive size the image comes back unscaled. Otherwise it is stretched to
            // exactly w by h, whatever its aspect ratio.
            return (b == null || w <= 0 || h <= 0) ? b : Bitmap.createScaledBitmap(b, w, h, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the loaded project so that the next load starts from nothing.
     */
    public void releaseMemory() {
        colors.clear();
        fonts.clear();
        sounds.clear();
        flags.clear();
        numbers.clear();
        labels.clear();
        devices.clear();
        images = new EvroToBitmap[0];
        imagefilenames = new String[0];
        pagesLandscape = new EvroToPage[0];
        pagesPortrait = new EvroToPage[0];
        pageStack.clear();
        projectButtons.clear();
        projectGauges.clear();
        projectImages.clear();
        projectLabels.clear();
        projectPageLinks.clear();
        projectWebViews.clear();
        projectColorWheels.clear();
        projectiTunesViewsLandscape.clear();
        projectiTunesViewsPortrait.clear();
        projectLibVLC.clear();
        projectMediaPlayer.clear();
        dragView.clear();
        // tempActions is static and would otherwise outlive the project.
        tempActions.clear();
        iLightAreas.clear();
        currentPage = -1;
        currentPageLoaded = -1;
        lastPageLoaded = -1;
        masterLayout = null;
        // Only a request; the collector may run later.
        System.gc();
    }

    /**
     * Stops what the running project holds open before the setup screens show: device
     * connections and their timers, video players, sounds and the camera.
     */
    public void prepareForSettingsScreen() {
        // This stays true until Main.onCreate sets it false again.
        shuttingDown = true;
        for (EvroToDevice device : devices) {
            device.closeSocket();
            device.rescheduleTimer.cancel();
        }
        for (org.videolan.libvlc.MediaPlayer player : projectMediaPlayer) {
            player.stop();
        }
        // Each player is released in its own try, so a failure on one still releases the other.
        for (MediaPlayer player : new MediaPlayer[] { alarmPlayer, snoozePlayer }) {
            try {
                if (player != null) {
                    player.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nulled so a second call releases nothing twice.
        alarmPlayer = null;
        snoozePlayer = null;
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Puts the iTunes module, made once, into the page's itunes view when it is not already there.
     */
    public void transferiTunesViewToPage(DemoPadiTunesView view, EvroToPage page) {
        // The module is made once and moved between pages, so its state follows from page to page.
        if (iTunesModule == null) {
            // The module takes these for its main window too, which is to fill what the header
            // leaves in whichever page's view the module is in.
            iTunesModule = new ITunesModule(activity, activity, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // A view can have only one parent, and addView throws IllegalStateException otherwise. The
        // module is taken out of its old page first.
        if (iTunesModule.getParent() != view) {
            if (iTunesModule.getParent() != null) {
                ((ViewGroup) iTunesModule.getParent()).removeView(iTunesModule);
            }
            view.addView(iTunesModule, new AbsoluteLayout.LayoutParams(view.w, view.h, 0, 0));
        }
    }

    /**
     * Never returns null: each area gets one shared object on first use.
     */
    public iLightAreaData getiLightAreaData(int area) {
        iLightAreaData data = iLightAreas.get(area);
        if (data == null) {
            data = new iLightAreaData();
            iLightAreas.put(area, data);
        }
        return data;
    }

    /**
     * Shows the set point and temperature labels of that server's areas again, in Fahrenheit or
     * Celsius. The unit is the panel's own: nothing is sent.
     */
    public void setiLightHVACTemperatureUnit(boolean fahrenheit, int server) {
        for (final EvroToTextView label : projectLabels) {
            // Function 17 shows the set point and 18 the current temperature.
            if (label.server == server && (label.iLightFunction == 17 || label.iLightFunction == 18)) {
                iLightAreaData a = getiLightAreaData(Utils.getiLightArea(label));
                double celsius = label.iLightFunction == 17 ? a.currentSetPoint : a.currentTemperature;
                // Example: 21.5 °C shows as 70.7 °F. String.format uses the default locale, which
                // may write a comma.
                final String text = String.format("%.1f", fahrenheit ? celsius * 9 / 5 + 32 : celsius);
                // Views may only be changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        label.setText(text);
                    }
                });
            }
        }
    }

    /**
     * iLight text commands: functions 1 and 12 recall a scene ("@SS<scene>:A<area>"), the others
     * set a channel level ("@SC<channel>:A<area>:L<level>"); a fade is added as ":F<seconds>".
     * The controller answers in the same forms, which EvroToFeedBack.handleiLight reads.
     */
    public String createiLightCommand(int function, int area, int sceneChannel, int level, int fade) {
        // A fade of 0 or less adds nothing. Example: function 2, area 3, channel 4, level 50, fade
        // 2 gives "@SC4:A3:L50:F2\r".
        String fadeTime = fade > 0 ? ":F" + fade : "";
        // A scene recall ignores level.
        if (function == 1 || function == 12) {
            return "@SS" + sceneChannel + ":A" + area + fadeTime + "\r";
        }
        return "@SC" + sceneChannel + ":A" + area + ":L" + level + fadeTime + "\r";
    }

    /**
     * iLight CAN frames "ID#hex": a scene recall (functions 1 and 12) 3E8#<area>0000 03 <scene>, a
     * channel level 3E8#<area><channel> 02 <level><fade>, HVAC mode (13) 342#<area> 84 <mode> and
     * fan speed (14) 342#<area> 83 <speed>. The frame goes to the server device as it is.
     */
    public String createiLightCANCommand(int function, int area, int sceneChannel, int level, int fade, int fanSpeed, int hvacMode, int server) {
        String a = Utils.toTwoHexBytes(area);
        if (function == 1 || function == 12) {
            return "3E8#" + a + "000003" + Utils.toHexByte(sceneChannel);
        } else if (function == 13) {
            return "342#" + a + "84" + Utils.toHexByte(hvacMode);
        } else if (function == 14) {
            return "342#" + a + "83" + Utils.toHexByte(fanSpeed);
        }
        // This frame always carries the fade byte, even when it is 0. The scene recall frame
        // carries none.
        return "3E8#" + a + Utils.toTwoHexBytes(sceneChannel) + "02" + Utils.toHexByte(level) + Utils.toHexByte(fade);
    }

    /**
     * An HDL Buspro UDP packet, written as \xHH text: sender address, "HDLMIRACLE", AA AA, then
     * length, this panel as subnet 254 device 254, device type, operation code, the target
     * "subnet-device", the content and a CRC-16/CCITT of length to content. Type 1 is single channel
     * control (0x0031: channel p1, level p2, running time p3), type 2 scene control (0x0002: area p1,
     * scene p2).
     */
    public String createHDLCommand(int type, byte p1, byte p2, byte p3, String destination) {
        // destination is "subnet-device", e.g. "1-12". Without a '-' or with a non-number, the
        // call throws.
        String[] target = destination.trim().split("-");
        // & 0xFF undoes sign extension, so (byte) 200 gives 200 and not -56. The zero before p3 is
        // the running time's high byte.
        int[] content = type == 2 ? new int[] { p1 & 0xFF, p2 & 0xFF } : new int[] { p1 & 0xFF, p2 & 0xFF, 0, p3 & 0xFF };
        int opCode = type == 2 ? 0x0002 : 0x0031;
        // 11 is the nine header values plus the two CRC bytes. The length field counts from itself
        // to the CRC: 15 for a channel command and 13 for a scene.
        int[] packet = new int[11 + content.length];
        int[] head = { packet.length, 254, 254, 0xFF, 0xFE, opCode >> 8, opCode & 0xFF,
                Integer.parseInt(target[0]), Integer.parseInt(target[1]) };
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(content, 0, packet, head.length, content.length);
        int crc = 0;
        // The CRC covers every value but the last two, where it is then stored high byte first.
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= packet[i] << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Polynomial 0x1021, start value 0, most significant bit first, masked to 16 bits
                // at every shift.
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        packet[packet.length - 2] = crc >> 8;
        packet[packet.length - 1] = crc & 0xFF;
        // Bytes are written as \xHH text, the form convertCharData turns into characters.
        StringBuilder out = new StringBuilder("\\x00\\x00\\x00\\x00HDLMIRACLE\\xAA\\xAA");
        for (int b : packet) {
            out.append("\\x").append(Utils.toHexByte(b));
        }
        return out.toString();
    }

    /**
     * A Rako level command in the framing of the scene commands: 'R', the count of bytes that
     * follow, 00, room, channel, command 0x34, the level and a checksum that brings the sum of
     * count to checksum to 0 modulo 256.
     */
    public String createRakoLevelCommand(byte level, byte room, byte channel) {
        int[] body = { 6, 0, room & 0xFF, channel & 0xFF, 0x34, level & 0xFF };
        int sum = 0;
        StringBuilder out = new StringBuilder("R");
        for (int b : body) {
            sum += b;
            out.append("\\x").append(Utils.toHexByte(b));
        }
        // Example: room 1, channel 0, level 255 gives body values summing to 314. The checksum is
        // -314 & 0xFF = 198, and 314 + 198 = 512 ≡ 0.
        return out.append("\\x").append(Utils.toHexByte(-sum & 0xFF)).toString();
    }

    /**
     * Futronix commands, each "!" + address + operation + hex fields + ":". Operations 01 and 03
     * request the level and scene reports that EvroToFeedBack.handleFutronix reads; 11 sets a
     * channel level, 13 recalls a zone's scene and 14 saves a level into a zone's scene.
     */
    public String createFutronixChannelLevelCommand(int address, int channel, int level) {
        return "!" + Utils.toHexByte(address) + "11" + Utils.toHexByte(channel) + Utils.toHexByte(level) + ":";
    }

    public String createFutronixLevelRequestCommand(int localAddress) {
        return "!" + Utils.toHexByte(localAddress) + "01:";
    }

    public String createFutronixSceneCommand(int address, int zone, int scene) {
        return "!" + Utils.toHexByte(address) + "13" + Utils.toHexByte(zone) + Utils.toHexByte(scene) + ":";
    }

    public String createFutronixSceneRequestCommand(int address) {
        return "!" + Utils.toHexByte(address) + "03:";
    }

    public String createFutronixSceneSaveCommand(int address, int zone, int scene, int value) {
        return "!" + Utils.toHexByte(address) + "14" + Utils.toHexByte(zone) + Utils.toHexByte(scene) + Utils.toHexByte(value) + ":";
    }

    /**
     * The address a level report comes from: the unit's address in the low five bits and the group
     * of sixteen channels (channel 1 is in group 0) in the top three.
     */
    public int getFutronixChannelLocalAddress(int address, int channel) {
        // Example: address 3, channel 20 gives group (20 - 1) / 16 = 1, so 3 | 32 = 35. Only the
        // low five bits of address survive, and channels 1 to 128 fit the three group bits.
        return (address & 0x1F) | (((channel - 1) / 16) << 5);
    }
}
