/*
 * Stand-in for a gate-controller device on the LAN: not the device's own software. It announces
 * itself once a second by UDP to 127.0.0.1 port 8002 and serves HTTP on 127.0.0.1 port 80:
 * /blank.html, the fast-info request POST /fastinfo.php (login, pass) and the page /index.php.
 *
 * java stubs/device/gate/GateDevice.java UDI NAME LOGIN PASSWORD SERIAL RESTRICTED(yes|no)
 */
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GateDevice {

    private final String udi, name, login, password, serial;
    private final boolean restricted;
    private HttpServer server;
    private volatile boolean running;

    public GateDevice(String udi, String name, String login, String password, String serial, boolean restricted) {
        this.udi = udi;
        this.name = name;
        this.login = login;
        this.password = password;
        this.serial = serial;
        this.restricted = restricted;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: GateDevice UDI NAME LOGIN PASSWORD SERIAL RESTRICTED(yes|no)");
            System.exit(2);
        }
        new GateDevice(args[0], args[1], args[2], args[3], args[4], args[5].equals("yes")).start();
        System.out.println("Device " + args[1] + " (" + args[0] + ") on 127.0.0.1: HTTP port 80, UDP to 8002");
    }

    /**
     * 0xAA, a length byte L, the name, the serial's three digits at L-2..L, one byte, the UDI at
     * L+2..L+11, and a last byte that makes the XOR of all bytes zero.
     */
    public static byte[] announcement(String name, String serial, String udi) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        int l = n.length + 4;
        byte[] packet = new byte[l + 13];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) l;
        System.arraycopy(n, 0, packet, 2, n.length);
        System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, packet, l - 2, 3);
        System.arraycopy(udi.getBytes(StandardCharsets.US_ASCII), 0, packet, l + 2, 10);
        byte checksum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            checksum ^= packet[i];
        }
        packet[packet.length - 1] = checksum;
        return packet;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/blank.html", exchange -> reply(exchange, "text/html", "<html></html>"));
        server.createContext("/index.php", exchange ->
                reply(exchange, "text/html", "<html><body><h1>" + name + "</h1></body></html>"));
        server.createContext("/fastinfo.php", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = login.equals(form.get("login")) && password.equals(form.get("pass"))
                    ? "<name>" + name + "</name><restricted>" + (restricted ? "yes" : "no") + "</restricted>"
                    : "<errorcode>LOGIN_ERROR</errorcode>";
            reply(exchange, "text/xml", "<fastinfo>" + answer + "</fastinfo>");
        });
        server.start();
        running = true;
        Thread announcer = new Thread(() -> {
            byte[] packet = announcement(name, serial, udi);
            try (DatagramSocket socket = new DatagramSocket()) {
                while (running) {
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 8002));
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                running = false;
            }
        });
        announcer.setDaemon(true);
        announcer.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
