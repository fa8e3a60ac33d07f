// Stand-in for the control systems a project's devices talk to: TCP listeners on this machine for
// the device types the sample project uses (a plain text device, iLight, Rako, Futronix) and a UDP
// listener for HDL. Each logs every command it receives and answers with feedback computed from
// it: the state change echoed back in that protocol's reply form. send() pushes feedback as the
// system does when its state changes by other means.
// The panel binds the UDP port it sends to, so the HDL listener has to run on another host than
// the panel: java -cp target/test-classes standin.ControlSystem
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlSystem {
    public static final int TEXT = 47801, ILIGHT = 47802, RAKO = 47804, FUTRONIX = 47805, HDL = 6000;
    static final Map<Integer, String> PROTOCOLS = Map.of(TEXT, "text", ILIGHT, "ilight", RAKO, "rako", FUTRONIX, "futronix");

    /** "protocol: command" for each command received, and "protocol: connected" or "closed". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final Map<Socket, String> clients = new ConcurrentHashMap<>();
    // what the systems are set to: iLight area/channel levels and scenes, Rako room scenes,
    // Futronix zone scenes and channel levels, HDL channel levels
    private final Map<String, Integer> state = new ConcurrentHashMap<>();

    public void start() throws IOException {
        for (Map.Entry<Integer, String> p : PROTOCOLS.entrySet()) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), p.getKey()));
            open.add(server);
            thread(() -> {
                while (!server.isClosed()) {
                    Socket client = server.accept();
                    clients.put(client, p.getValue());
                    open.add(client);
                    thread(() -> serve(client, p.getValue()));
                }
            });
        }
    }

    public void startHdl(int port) throws IOException {
        DatagramSocket udp = new DatagramSocket(port);
        open.add(udp);
        thread(() -> {
            byte[] buffer = new byte[1500];
            while (!udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String command = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                String reply = received("hdl", command);
                if (reply != null) {
                    byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
                    udp.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            }
        });
    }

    public void stop() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Sends feedback to every panel connected on that port. */
    public void send(int port, String data) throws IOException {
        for (Map.Entry<Socket, String> client : clients.entrySet()) {
            if (client.getKey().getLocalPort() == port && !client.getKey().isClosed()) {
                OutputStream out = client.getKey().getOutputStream();
                out.write(data.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    interface Task {
        void run() throws IOException;
    }

    static void thread(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the socket was closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket client, String protocol) throws IOException {
        log.add(protocol + ": connected");
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        try {
            for (String command; (command = next(in, protocol)) != null; ) {
                String reply = received(protocol, command);
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } finally {
            clients.remove(client);
            log.add(protocol + ": closed");
        }
    }

    private String received(String protocol, String command) {
        log.add(protocol + ": " + printable(command));
        System.out.println("control system " + protocol + ": " + printable(command));
        return reply(protocol, command);
    }

    /** One command as the protocol frames it, or null at the end of the stream. */
    static String next(InputStream in, String protocol) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = in.read();
        if (protocol.equals("rako")) {
            if (c == 'R') {
                int count = in.read();
                b.write(c);
                b.write(count);
                for (int i = 0; i < count; i++) {
                    b.write(in.read());
                }
                return b.toString(StandardCharsets.ISO_8859_1);
            }
            return c < 0 ? null : Character.toString((char) c);
        }
        int end = protocol.equals("futronix") ? ':' : '\r';
        while (c == '\r' || c == '\n') {
            c = in.read();
        }
        for (; c >= 0 && c != end && !(end == '\r' && c == '\n'); c = in.read()) {
            b.write(c);
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        if (c == ':') {
            b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static String printable(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            out.append(c >= 32 && c < 127 ? Character.toString(c) : String.format("\\x%02X", (int) c));
        }
        return out.toString();
    }

    static String hex(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /** The feedback a command brings, in the protocol's reply form; null when it brings none. */
    public String reply(String protocol, String command) {
        switch (protocol) {
            case "text": {
                // NAME VALUE is answered with NAME=VALUE
                int space = command.indexOf(' ');
                return space < 0 ? command + "=\r" : command.substring(0, space) + "=" + command.substring(space + 1) + "\r";
            }
            case "ilight":
                return iLight(command);
            case "rako":
                return rako(command);
            case "futronix":
                return futronix(command);
            case "hdl":
                return hdl(command);
            default:
                return null;
        }
    }

    private String iLight(String command) {
        Matcher m = Pattern.compile("@SS(\\d+):A(\\d+)").matcher(command);
        if (m.find()) {
            state.put("scene " + m.group(2), Integer.parseInt(m.group(1)));
            return "@SS" + m.group(1) + ":A" + m.group(2) + "\r";
        }
        m = Pattern.compile("@SC(\\d+):A(\\d+):L(\\d+)").matcher(command);
        if (m.find()) {
            state.put("level " + m.group(2) + "/" + m.group(1), Integer.parseInt(m.group(3)));
            return "@SC" + m.group(1) + ":A" + m.group(2) + ":L" + m.group(3) + "\r";
        }
        m = Pattern.compile("@RT(\\d+):A(\\d+)").matcher(command);
        if (m.find()) {
            return "@RL" + m.group(1) + ":A" + m.group(2) + ":L" + state.getOrDefault("level " + m.group(2) + "/" + m.group(1), 0) + "\r";
        }
        return null;
    }

    /**
     * Rako: 'R', count, 00, room, channel, command, data, checksum. Commands above 2 recall scene
     * command - 2 (0 is off), 0x34 sets a level; the answer is a 'C' status frame of room and scene
     * (scene in the top six bits), as is the answer to the query "Q".
     */
    private String rako(String command) {
        if (command.equals("Q")) {
            StringBuilder pairs = new StringBuilder();
            for (Map.Entry<String, Integer> e : state.entrySet()) {
                if (e.getKey().startsWith("room ")) {
                    pairs.append((char) (e.getValue() << 2)).append((char) Integer.parseInt(e.getKey().substring(5)));
                }
            }
            return status(pairs.toString());
        }
        if (command.length() < 7 || command.charAt(0) != 'R') {
            return null;
        }
        int room = command.charAt(3), code = command.charAt(5);
        if (code == 0x34) {
            state.put("rako level " + room + "/" + (int) command.charAt(4), (int) command.charAt(6));
            return null;
        }
        if (code == 1 || code == 2 || code == 0x0D || code == 0x0F) {
            return null;
        }
        int scene = code == 0 ? 0 : code - 2;
        state.put("room " + room, scene);
        return status("" + (char) (scene << 2) + (char) room);
    }

    private static String status(String pairs) {
        int sum = pairs.length() + 1;
        for (char c : pairs.toCharArray()) {
            sum += c;
        }
        return "C" + (char) (pairs.length() + 1) + pairs + (char) (-sum & 0xFF) + "\r";
    }

    /**
     * Futronix: "!" + address + operation + fields + ":". 13 recalls a zone's scene and 03 asks for
     * the scene report (17 zones); 11 sets a channel level and 01 asks for the level report of a
     * group of 16 channels (level and zone each).
     */
    private String futronix(String command) {
        if (!command.startsWith("!") || !command.endsWith(":") || command.length() < 6) {
            return null;
        }
        int address = Integer.parseInt(command.substring(1, 3), 16);
        String op = command.substring(3, 5);
        int[] f = new int[(command.length() - 6) / 2];
        for (int i = 0; i < f.length; i++) {
            f[i] = Integer.parseInt(command.substring(5 + 2 * i, 7 + 2 * i), 16);
        }
        if (op.equals("13") && f.length >= 2) {
            state.put("zone " + address + "/" + f[0], f[1]);
        } else if (op.equals("11") && f.length >= 2) {
            state.put("channel " + address + "/" + f[0], f[1]);
            return null;
        } else if (op.equals("01")) {
            int unit = address & 0x1F, first = (address >> 5) * 16 + 1;
            StringBuilder report = new StringBuilder("!" + hex(address) + "01");
            for (int channel = first; channel < first + 16; channel++) {
                report.append(hex(state.getOrDefault("channel " + unit + "/" + channel, 0))).append("00");
            }
            return report.append("00:").toString();
        } else if (!op.equals("03")) {
            return null;
        }
        StringBuilder report = new StringBuilder("!" + hex(address) + "03");
        for (int zone = 0; zone < 17; zone++) {
            report.append(hex(state.getOrDefault("zone " + address + "/" + zone, 0)));
        }
        return report.append(":").toString();
    }

    /**
     * HDL Buspro: single channel control (operation 0x0031) is answered with the channel status of
     * that subnet and device (0x0034: the number of channels, then their levels).
     */
    private String hdl(String command) {
        if (command.length() < 27 || !command.startsWith("HDLMIRACLE", 4) || command.charAt(21) != 0x00 || command.charAt(22) != 0x31) {
            return null;
        }
        int subnet = command.charAt(23), device = command.charAt(24), channel = command.charAt(25);
        String key = "hdl " + subnet + "-" + device + "/";
        state.put(key + channel, (int) command.charAt(26));
        int count = 0;
        for (String k : state.keySet()) {
            if (k.startsWith(key)) {
                count = Math.max(count, Integer.parseInt(k.substring(key.length())));
            }
        }
        int[] packet = new int[11 + 1 + count];
        int[] head = { packet.length, subnet, device, 0, 0, 0x00, 0x34, 0xFF, 0xFF, count };
        System.arraycopy(head, 0, packet, 0, head.length);
        for (int i = 1; i <= count; i++) {
            packet[head.length + i - 1] = state.getOrDefault(key + i, 0);
        }
        // Four zero bytes stand where an HDL packet carries the sender's IP address, and the last
        // two bytes of the packet stay 0 where HDL puts its CRC; the CRC of a command is not
        // checked either.
        StringBuilder out = new StringBuilder("\0\0\0\0HDLMIRACLE\u00AA\u00AA");
        for (int b : packet) {
            out.append((char) (b & 0xFF));
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        ControlSystem system = new ControlSystem();
        system.start();
        system.startHdl(HDL);
        System.out.println("control system listening on " + PROTOCOLS + " and UDP " + HDL);
    }
}
