/*
 * Runs the panel under the PanelTest harness against a local ControlSystem and Processor that log
 * what reaches them and can send replies. Each test starts the panel, presses buttons or touches
 * gauges and the colour wheel, then waits for a log line, a flag, a label or a gauge to show the
 * result. Some tests change device fields or join numbers in place to reach other protocol paths.
 * Both endpoints are started before and stopped after each test, so no state is carried between
 * them.
 */
package com.alterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.w3c.dom.NodeList;

import standin.ControlSystem;
import standin.Processor;

public class DevicesTest extends PanelTest {
    ControlSystem system;
    Processor processor;

    @Before
    public void startControlSystems() throws Exception {
        // Fresh endpoints for each test, so each log starts empty.
        system = new ControlSystem();
        system.start();
        processor = new Processor();
    }

    @After
    public void stopControlSystems() throws Exception {
        system.stop();
        processor.stop();
    }

    /** The panel of a licensed installation, on its Devices page, once its devices have connected. */
    void startLicensedPanel() {
        // Must be set before startPanel, as anUnlicensedPanelSendsNothing shows nothing is sent
        // without it.
        appState.authorised = true;
        startPanel();
        // Waits for both the lighting and the text connection before any test presses a button.
        waitFor(() -> system.log.contains("ilight: connected") && system.log.contains("text: connected"));
    }

    EvroToButton button(String title) {
        // Page 4 is the Devices page; find looks a widget up by its type and title.
        return find(appState.pagesLandscape[4], EvroToButton.class, title);
    }

    EvroToTextView label(String text) {
        return find(appState.pagesLandscape[4], EvroToTextView.class, text);
    }

    EvroToGaugeWrapper levelGauge() {
        // The first gauge placed on the Devices page.
        return appState.projectGauges.stream().filter(g -> g.gauge.getParent() == appState.pagesLandscape[4]).findFirst().get();
    }

    /** The colour wheel of the Devices page, turned to red. */
    void touchWheelRed() {
        // The first colour wheel placed on the Devices page.
        EvroToColourWheelView wheel = appState.projectColorWheels.stream().filter(w -> w.getParent() == appState.pagesLandscape[4]).findFirst().get();
        // the wheel is four fifths of the 180 px widget; its right-hand edge is red
        touch(wheel.colorPicker, MotionEvent.ACTION_DOWN, 144, 72);
        touch(wheel.colorPicker, MotionEvent.ACTION_UP, 144, 72);
    }

    @Test
    public void aPressSendsItsPressAndReleaseCommands() {
        startLicensedPanel();
        press(button("Lamp"));
        waitFor(() -> system.log.contains("text: LIGHT ON"));
        // The press command reaches the system before the release command.
        assertTrue(system.log.indexOf("text: PRESS LAMP") < system.log.indexOf("text: LIGHT ON"));
    }

    @Test
    public void repliesSetFlagsAndLabels() throws Exception {
        startLicensedPanel();
        EvroToButton lamp = button("Lamp");
        press(lamp);
        // Waits for flag 1 to be set and the button to be highlighted.
        waitFor(() -> appState.flags.get(1).state && lamp.isHighlighted);
        // Compared by identity: the background must be image 1's own bitmap.
        assertTrue(((BitmapDrawable) lamp.getBackground()).getBitmap() == appState.images[1].useBitmap().getBitmap());

        press(button("Say hi"));
        waitFor(() -> label("Hi there") != null);
        assertEquals("Hi there", appState.labels.get(2).content);

        press(button("Lamp off"));
        waitFor(() -> !appState.flags.get(1).state && !lamp.isHighlighted);

        // a Crestron device's replies, each with its terminator, light and put out a digital
        // join's button and set an analog join's gauge
        appState.devices.get(0).feedback.add(0, new EvroToFeedBack(appState, "0", "1", "", "", "", "", "\r"));
        // Join 2 makes the X2 and Y2 replies below reach this button.
        lamp.join = 2;
        system.send(ControlSystem.TEXT, "X2\r");
        waitFor(() -> lamp.isHighlighted);
        press(button("Fan"));
        waitFor(() -> appState.flags.get(2).state);
        system.send(ControlSystem.TEXT, "Y2\r");
        waitFor(() -> !lamp.isHighlighted);
        // a join with no flag of its number is passed over
        lamp.join = 7;
        // Called directly and must return without throwing.
        appState.devices.get(0).feedback.get(0).checkFeedBack("Y7\r", 0, null);
        levelGauge().join = 6;
        // The gauge follows each reply: 64 first, then 30.
        system.send(ControlSystem.TEXT, "A000764\r");
        waitFor(() -> levelGauge().gauge.getProgress() == 64);
        system.send(ControlSystem.TEXT, "A000730\r");
        waitFor(() -> levelGauge().gauge.getProgress() == 30);
    }

    @Test
    public void aGaugeSendsItsLevelAndFeedbackMovesIt() throws Exception {
        startLicensedPanel();
        press(find(appState.pagesLandscape[1], EvroToButton.class, "Devices"));
        waitFor(() -> appState.currentPage == 4);
        EvroToGaugeWrapper level = levelGauge();
        // let go half way along: that level goes out, though the bar posts its progress callback
        touch(level.gauge, MotionEvent.ACTION_DOWN, 190, 30);
        touch(level.gauge, MotionEvent.ACTION_UP, 190, 30);
        waitFor(() -> system.log.contains("text: LEVEL 50"));
        // No 0 level goes out in between.
        assertFalse(system.log.contains("text: LEVEL 0"));

        // A level reply sets number 4 and, through it, the gauge.
        system.send(ControlSystem.TEXT, "LEVEL=77\r");
        waitFor(() -> appState.numbers.get(4).current == 77);
        waitFor(() -> level.gauge.getProgress() == 77);

        // a Lutron level is the one the finger left, with a number or without
        level.laddress = "[1:1:1]";
        touch(level.gauge, MotionEvent.ACTION_DOWN, 190, 30);
        touch(level.gauge, MotionEvent.ACTION_UP, 190, 30);
        waitFor(() -> system.log.contains("text: FADEDIM, 50.0, 1, 0,[1:1:1]"));
        // vnum -1 unlinks the number; at x 95, half of 190, the level sent halves from 50 to 25.
        level.vnum = -1;
        touch(level.gauge, MotionEvent.ACTION_DOWN, 95, 30);
        touch(level.gauge, MotionEvent.ACTION_UP, 95, 30);
        waitFor(() -> system.log.contains("text: FADEDIM, 25.0, 1, 0,[1:1:1]"));

        // a step gauge moves its channel gauge by its step and sends that gauge's new level
        EvroToGaugeWrapper channel = appState.projectGauges.get(0);
        channel.futronixAddress = 0;
        channel.futronixZone = 1;
        channel.server = 4;
        level.laddress = "";
        level.futronixAddress = 0;
        level.futronixGaugeType = 1;
        level.futronixParam1 = 1;
        level.server = 4;
        touch(level.gauge, MotionEvent.ACTION_DOWN, 38, 30);
        touch(level.gauge, MotionEvent.ACTION_UP, 38, 30);
        waitFor(() -> system.log.contains("futronix: !0011011E:"));
        // The channel gauge has moved to 30 by the time its command is logged.
        assertEquals(30, channel.gauge.getProgress());

        // a flipped gauge of a number from 10 to 50 (at 20) sends and shows the inverse of its bar
        EvroToGaugeWrapper flipped = appState.projectGauges.stream().filter(g -> g.vnum == 5).findFirst().get();
        assertEquals(20, flipped.gauge.getProgress());
        touch(flipped.gauge, MotionEvent.ACTION_DOWN, 300, 30);
        touch(flipped.gauge, MotionEvent.ACTION_UP, 300, 30);
        // Touching the flipped bar at 300 sets its number to 10.
        waitFor(() -> appState.numbers.get(5).current == 10);
        LinkedList<EvroToAction> number = new LinkedList<>();
        number.add(new EvroToAction(2, "N000615", "", "", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        // An action of type 2 carried out on its own moves the flipped gauge to 25.
        new DoAction(number, appState);
        waitFor(() -> flipped.gauge.getProgress() == 25);
    }

    @Test
    public void theColourWheelSendsItsThreeLevels() {
        startLicensedPanel();
        touchWheelRed();
        // Red sends full on the first channel and zero on the other two.
        waitFor(() -> system.log.contains("ilight: @SC1:A1:L100") && system.log.contains("ilight: @SC2:A1:L0")
                && system.log.contains("ilight: @SC3:A1:L0"));
        waitFor(() -> label("100%") != null);
        // The area data keeps the level sent for channel 1.
        assertEquals(100, appState.getiLightAreaData(1).getChannelLevel(1));
    }

    @Test
    public void theProcessorSessionCarriesCommandsAndReplies() throws Exception {
        startLicensedPanel();
        EvroToDevice device = appState.devices.get(2);
        // Commands are pressed only once the processor's session id matches the one the device
        // holds.
        waitFor(() -> processor.session.equals(device.processorSessionID));

        EvroToButton fan = button("Fan");
        press(fan);
        waitFor(() -> processor.log.size() > 0);
        String sent = processor.log.get(0);
        // The assertion's message is the sent text, so a mismatch shows what went out.
        assertTrue(sent, sent.matches("\\{PLN\\} \\{" + processor.session + "\\} \\{1\\} \\{\\{ \"msg\": \\{ \"type\": \"MM_ACTUATOR_REQUEST\", \"key\": \"10_10365_3\".*\"value\" : \"1\".*\\}\\}"));
        waitFor(() -> fan.isHighlighted);

        // A reply with value 0 clears flag 2 and the highlight.
        processor.send("10_10365_3", "0");
        waitFor(() -> !appState.flags.get(2).state && !fan.isHighlighted);
        // The reply makes the panel send nothing more.
        assertEquals(1, processor.log.size());
    }

    @Test
    public void commandsGoByTheirDevicesRoute() {
        startLicensedPanel();
        waitFor(() -> processor.session.equals(appState.devices.get(2).processorSessionID));
        LinkedList<EvroToAction> frame = new LinkedList<>();
        frame.add(new EvroToAction(1, "3E8#0001000102640A\\x0D", "", "0", "", "", "", "", 0, -1, "", 0, 0, 0, 0));
        new DoAction(frame, appState);
        // no onboard CAN bus here: a CAN frame goes out through its device's connection
        waitFor(() -> system.log.contains("text: 3E8#0001000102640A"));

        EvroToDevice text = appState.devices.get(0);
        // Device 0's commands now go by server 2 to processor id 1005 instead of over its own
        // connection.
        text.indirectserver = 2;
        text.indirectserverroutecommands = 1;
        text.indirectProcessorID = "1005";
        press(button("Lamp off"));
        waitFor(() -> processor.log.size() > 0);
        // The command arrives as a string value addressed to device_1005, terminator included.
        assertTrue(processor.log.get(0), processor.log.get(0).contains("\"key\": \"1005_0_0\",\"value_type\": \"VAL_STRING\",\"value\": \"LIGHT OFF\r\", \"dst\":\"device_1005\""));
        assertFalse(system.log.contains("text: LIGHT OFF"));
    }

    @Test
    public void webCallsAndLogUploadsReachTheHttpStandIn() throws Exception {
        startLicensedPanel();
        press(button("Web call"));
        // The press must produce exactly this request line in the server's log.
        waitFor(() -> server.log.stream().anyMatch(l -> l.equals("GET /hook?light=on user=panel:secret")));

        press(button("Log"));
        waitFor(() -> server.log.stream().anyMatch(l -> l.startsWith("POST /log ")));
        String upload = server.log.stream().filter(l -> l.startsWith("POST /log ")).findFirst().get();
        // The upload is URL-encoded: a log file name of digits and the logged event as an XML
        // element.
        assertTrue(upload, upload.matches(".*filename=log\\d+\\.log&data=%3Clog\\+w%3D%22.*%22\\+t%3D%22event%22\\+d%3D%22door\\+opened%22%2F%3E%0A&posdb=panels.*"));
        File logs = new File(appState.getFilesDir(), "Evroto/demo/logs");
        // The log folder is emptied once the upload is done.
        waitFor(() -> logs.list().length == 0);

        // a face seen, then gone for more than a second, logs the session's length
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera so SetupCamera finds one.
        ShadowCamera.addCameraInfo(0, front);
        Camera.FaceDetectionListener faces = new SetupCamera(controller.get(), appState, appState).loadFaceListener();
        faces.onFaceDetection(new Camera.Face[] { new Camera.Face() }, null);
        // 1.1 s, just over the second that ends a session.
        Thread.sleep(1100);
        faces.onFaceDetection(new Camera.Face[0], null);
        // The logged length starts with 1, the seconds the face was seen.
        waitFor(() -> server.log.stream().anyMatch(l -> l.matches("POST /log .*\\+l%3D%221\\.\\d+%22.*")));
    }

    @Test
    public void disconnectAndConnectCloseAndReopenTheConnection() {
        startLicensedPanel();
        press(button("Disconnect"));
        waitFor(() -> system.log.contains("ilight: closed"));
        // Disconnect closes device 1's connection and clears its connected flag.
        assertFalse(appState.devices.get(1).connected);

        press(button("Connect"));
        // Connect opens it again, giving a second connected line.
        waitFor(() -> system.log.stream().filter("ilight: connected"::equals).count() == 2);
        touchWheelRed();
        // Commands flow again over the reopened connection.
        waitFor(() -> system.log.contains("ilight: @SC1:A1:L100"));
    }

    @Test
    public void aUdpDeviceSendsAgainAfterAFailedSend() throws Exception {
        startLicensedPanel();
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            // Binding port 0 finds a free port; closing the socket leaves it for the device.
            port = free.getLocalPort();
        }
        // the device binds the port it sends to, so on one host it hears what it sends
        NodeList replies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<device><fb data=\"PING\" ft=\"0\"><a type=\"2\" command=\"S0003pong\"/></fb></device>".getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getChildNodes();
        EvroToDevice udp = new EvroToDevice(appState, replies, "5", "0", "127.0.0.1", "" + port, "", "", "1", "", "", "", "", "", "", "", "");
        appState.devices.add(udp);
        udp.openSocket("start");
        waitFor(() -> udp.connected);

        // a send while the panel is paused marks the device disconnected; the next one reopens it
        appState.paused = true;
        udp.addToQueue(new EvroToQueueItem(new EvroToAction(1, "PING", "", "5", "", "", "", "", 0, -1, "", 0, 0, 0, 0), System.currentTimeMillis() / 1000));
        // The send made while paused marks the device disconnected.
        waitFor(() -> !udp.connected);
        appState.paused = false;
        // After unpausing, the queued PING is sent again, heard back and answered with pong in
        // label 2.
        waitFor(() -> "pong".equals(appState.labels.get(2).content));
    }

    @Test
    public void theKeepAliveStartsAgainWithTheConnection() throws Exception {
        startLicensedPanel();
        EvroToDevice text = appState.devices.get(0);
        // Closed by hand, so the keep-alive sees a stopped device.
        text.closeSocket();
        // the keep-alive's next round finds the device stopped
        Thread.sleep(10500);
        text.openSocket("again");
        // Waits for the second connect and for a reply recorded after it.
        waitFor(() -> system.log.stream().filter("text: connected"::equals).count() == 2
                && text.lastSuccess > System.currentTimeMillis() / 1000);
        // no reply for a while: the keep-alive opens the connection again
        text.lastSuccess = 0;
        waitFor(() -> system.log.stream().filter("text: connected"::equals).count() == 3);
    }

    @Test
    public void anUnlicensedPanelSendsNothing() throws Exception {
        // With the processor stopped the licence check can't pass.
        processor.stop();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output to see the "Not Verified" line.
        System.setOut(new PrintStream(printed, true));
        try {
            startPanel();
            waitFor(() -> system.log.contains("text: connected"));
            press(button("Lamp"));
            waitFor(() -> printed.toString().contains("Not Verified"));
            // Leaves time for any send the press might still make.
            Thread.sleep(300);
        } finally {
            // Restores standard output even if a wait fails.
            System.setOut(out);
        }
        assertFalse(appState.authorised);
        // The only text line logged is the connection itself; the press sent nothing.
        assertEquals("[text: connected]", system.log.stream().filter(l -> l.startsWith("text:")).toList().toString());
    }

    @Test
    public void eachProtocolFamilyIsReadBackByItsParser() {
        startLicensedPanel();
        // iLight: a scene recall
        EvroToFeedBack iLight = appState.devices.get(1).feedback.get(0);
        iLight.checkFeedBack(system.reply("ilight", appState.createiLightCommand(1, 7, 4, 0, 0)), 0, null);
        assertEquals(4, appState.getiLightAreaData(7).currentScene);
        // a toggle without its time puts the channel full on
        iLight.checkFeedBack("@TL2:A7:L40\r", 0, null);
        assertEquals(100, appState.getiLightAreaData(7).getChannelLevel(2));

        // a processor line too short to be a message is dropped
        appState.devices.get(2).feedback.get(0).checkFeedBack("{PLN} {1}\n", 0, null);

        // Rako and Futronix: the sample's buttons light up when the system reports their scene
        EvroToButton rako = button("Rako scene 1");
        EvroToButton futronix = button("Futronix 2");
        press(rako);
        press(futronix);
        waitFor(() -> system.log.stream().anyMatch(l -> l.startsWith("rako: R")) && system.log.contains("futronix: !0003:"));
        waitFor(() -> rako.pressedImage && futronix.pressedImage);
        String rakoLevel = appState.convertCharData(appState.createRakoLevelCommand((byte) 60, (byte) 1, (byte) 2));
        // The command's bytes after the first sum to 0 modulo 256.
        assertEquals(0, rakoLevel.substring(1).chars().sum() & 0xFF);

        // HDL over UDP: channel 2 of subnet 1 device 9 set to 55, then its status read back
        EvroToGaugeWrapper gauge = levelGauge();
        gauge.hdlFunctionType = 1;
        gauge.hdlDestinations = "1-9";
        gauge.hdlParam1 = 2;
        // ISO-8859-1 maps each character to one byte, so the binary command survives the round
        // trip through String.
        byte[] command = appState.convertCharData(appState.createHDLCommand(1, (byte) 2, (byte) 55, (byte) 0, "1-9")).getBytes(StandardCharsets.ISO_8859_1);
        String reply = system.reply("hdl", new String(command, StandardCharsets.ISO_8859_1));
        EvroToFeedBack hdl = new EvroToFeedBack(appState, "5", "14", "", "", "", "", "");
        // The reply is passed as text and as raw bytes.
        hdl.checkFeedBack(reply, 0, reply.getBytes(StandardCharsets.ISO_8859_1));
        // The gauge takes the level 55 the reply reports.
        assertEquals(55, gauge.getValue());
    }

    @Test
    public void screenBrightnessMessageAndUrlActions() {
        startLicensedPanel();
        press(button("Screen on"));
        // The wake lock is both flagged and held.
        waitFor(() -> appState.wakeLockAcquired);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        press(button("Screen off"));
        waitFor(() -> !appState.wakeLockAcquired);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        press(button("Dim"));
        // Dim sets the window brightness to 0.4.
        waitFor(() -> controller.get().getWindow().getAttributes().screenBrightness == 0.4f);

        appState.numbers.get(4).current = 12f;
        press(button("Message"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message fills in number 4's current value, 12.
        assertEquals("Level is 12", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        press(button("Open"));
        waitFor(() -> shadowOf(appState).peekNextStartedActivity() != null);
        Intent open = shadowOf(appState).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Open starts a view intent for this address.
        assertEquals("http://127.0.0.1:47800/page.html", open.getDataString());
    }

    @Test
    public void aStoppedRepeatingActionRunsAgain() {
        startLicensedPanel();
        LinkedList<EvroToAction> repeating = new LinkedList<>();
        // The fifth argument, "0.2", makes the action repeat.
        repeating.add(new EvroToAction(1, "PING\\x0D", "", "0", "0.2", "", "", "", 0, -1, "", 0, 0, 0, 0));
        DoAction first = new DoAction(repeating, appState);
        waitFor(() -> system.log.stream().filter("text: PING"::equals).count() >= 1);
        first.stop();
        // The count when the first run stopped; the second run must go past it, so the same list
        // runs again after a stop.
        long sent = system.log.stream().filter("text: PING"::equals).count();
        DoAction second = new DoAction(repeating, appState);
        waitFor(() -> system.log.stream().filter("text: PING"::equals).count() > sent);
        second.stop();
    }
}
