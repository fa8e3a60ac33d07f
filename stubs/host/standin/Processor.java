// Stand-in for the processor a project's type 99 device talks to, on this machine: on connect it
// opens a session with "{PLN} {session} {0} {HLO 0}", then reads "{PLN} {session} {seq} {message}"
// lines, logs them, and answers each actuator request with the new state as a JSON message with
// its own sequence numbers. send() pushes a state change made elsewhere.
// Like a real processor, its messages authorise the panel: runs and tests that use it set the
// panel's authorised state first, as a licensed panel has it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Processor {
    public static final int PORT = 47803;
    public final String session = Integer.toString(100000 + new Random().nextInt(900000));
    /** Each line received. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private int seq = 0;

    public Processor() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        ControlSystem.thread(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                clients.add(client);
                ControlSystem.thread(() -> serve(client));
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void serve(Socket client) throws IOException {
        write(client, "{PLN} {" + session + "} {0} {HLO 0}\n");
        InputStream in = client.getInputStream();
        for (String line; (line = readLine(in)) != null; ) {
            log.add(line);
            System.out.println("processor: " + line);
            Matcher request = Pattern.compile("^\\{PLN\\} \\{" + session + "\\} \\{\\d+\\} .*MM_ACTUATOR_REQUEST.*\"key\"\\s*:\\s*\"([^\"]*)\".*\"value\"\\s*:\\s*\"([^\"]*)\"").matcher(line);
            if (request.find()) {
                send(request.group(1), request.group(2));
            }
        }
        clients.remove(client);
    }

    /** A message up to its "\n" (a command inside may hold other control characters). */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Tells every connected panel that key now has value. */
    public synchronized void send(String key, String value) throws IOException {
        seq++;
        for (Socket client : clients) {
            write(client, "{PLN} {" + session + "} {" + seq + "} {{\"msg\":{\"type\":\"MM_ACTUATOR_STATE\",\"key\":\"" + key
                    + "\",\"value_type\":\"VAL_STRING\",\"value\":\"" + value + "\"}}}\n");
        }
    }

    private static void write(Socket client, String message) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(message.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
