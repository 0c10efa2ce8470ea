/*
 * Shared harness for the gateway tests. start brings up the embedded MQTT broker, the platform
 * stub and the gateway in that order, at most once per JVM. The static helpers act as devices over
 * plain sockets and wait for conditions. Tests read results straight from PlatformStub's static
 * maps and list, which persist across test classes.
 */
package com.alrifen.iot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alrifen.iot.server.MinaServer;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import platform.PlatformStub;

/**
 * Starts, once per test JVM, an embedded MQTT broker, the platform stand-in with
 * src/test/resources/nodes.json and MinaServer.main with src/test/resources/test.properties;
 * and plays devices over TCP.
 */
public class TestServer {
    /**
     * Must equal iot.port in test.properties, which ServerStartTest checks reads as 19000.
     */
    public static final int PORT = 19000;
    public static final int UDP_PORT = 19001;
    public static Server broker;
    private static boolean started;

    /**
     * Synchronized, so test classes starting at the same time cannot both pass the flag check. The
     * flag is set only after all three steps have returned.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            // The broker comes first, because the gateway's MQTT client is expected to be
            // connected once main returns.
            startBroker();
            // The stub must be listening before any device logs in, since logins are reported to
            // it.
            PlatformStub.start(18089, "src/test/resources/nodes.json");
            MinaServer.main(new String[]{"src/test/resources/test.properties"});
            started = true;
        }
    }

    public static void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", "11883");
        p.setProperty("allow_anonymous", "true");
        // Moquette then keeps no session store on disk between runs.
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(p);
    }

    /** A device connection that has sent its login, if one is given. */
    public static Socket device(String login) throws IOException {
        Socket socket = new Socket("localhost", PORT);
        // A read waiting longer than 8 s throws SocketTimeoutException, which read does not catch,
        // so a missing reply fails the test instead of hanging it.
        socket.setSoTimeout(8000);
        if (login != null) {
            send(socket, login.getBytes());
        }
        return socket;
    }

    public static void send(Socket socket, byte[] data) throws IOException {
        socket.getOutputStream().write(data);
    }

    /** What the server sent next, or null once it closed the connection. */
    public static byte[] read(Socket socket) throws IOException {
        byte[] buf = new byte[1024];
        try {
            // A single read takes whatever has arrived, up to 1024 bytes, so a reply is expected
            // to come in one chunk.
            int n = socket.getInputStream().read(buf);
            return n < 0 ? null : Arrays.copyOf(buf, n);
        } catch (SocketException e) {
            return null;
        }
    }

    public static String readStr(Socket socket) throws IOException {
        // When the server has closed the connection, read gives null and this throws
        // NullPointerException.
        return new String(read(socket));
    }

    public static byte[] hex(String hex) {
        // Spaces are only for readability; for example, "0a 1b" gives two bytes.
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks every 100 ms until the deadline. The final assert evaluates once more, so a
        // condition that turns true right at the deadline still passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for count readings of the device at the platform; gives the latest by "sensor:port". */
    public static Map<String, JSONObject> readings(String code, int count) throws InterruptedException {
        await(() -> PlatformStub.readings.stream().filter(r -> code.equals(r.getString("device_code"))).count() >= count, 10);
        Map<String, JSONObject> latest = new HashMap<>();
        // Readings arrive in order, so a later reading for the same sensor and port overwrites an
        // earlier one and the map keeps the latest.
        PlatformStub.readings.stream().filter(r -> code.equals(r.getString("device_code")))
                .forEach(r -> latest.put(r.getString("sensor_device_id") + ":" + r.getInteger("port_id"), r));
        return latest;
    }
}
