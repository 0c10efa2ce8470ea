/*
 * Stand-in for the IoT platform at iot.url, the outside server this gateway reports to; it is not
 * part of the gateway. It serves the three calls the gateway makes, from a data file of nodes
 * (stubs/nodes.json), keeps which nodes are online, and prints each call and reading it gets.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=platform.PlatformStub
 *        [-Dexec.args="<port> <nodes file>"], by default 8089 and stubs/nodes.json.
 */
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrifen.iot.common.Code;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformStub {
    public static final Map<String, JSONObject> nodes = new ConcurrentHashMap<>();
    // device_code -> Code.IOT_NODE_STATUS
    public static final Map<String, Integer> status = new ConcurrentHashMap<>();
    // readings taken from nodes that are online
    public static final List<JSONObject> readings = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "stubs/nodes.json");
    }

    public static HttpServer start(int port, String nodesFile) throws IOException {
        for (Object node : JSON.parseArray(new String(Files.readAllBytes(Paths.get(nodesFile)), StandardCharsets.UTF_8))) {
            String code = ((JSONObject) node).getString("device_code");
            // the platform answers each sensor with the code of its node
            for (Object sensor : ((JSONObject) node).getJSONArray("iotSensorList")) {
                ((JSONObject) sensor).put("device_code", code);
            }
            nodes.put(code, (JSONObject) node);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/service/node/status.json", exchange -> {
            JSONObject node = JSON.parseObject(body(exchange));
            String code = node.getString("device_code");
            if (Code.IOT_NODE_STATUS.online.equals(node.getInteger("iot_node_status"))) {
                if (nodes.containsKey(code)) {
                    status.put(code, Code.IOT_NODE_STATUS.online);
                }
                reply(exchange, nodeReply(code));
            } else {
                status.put(code, Code.IOT_NODE_STATUS.offline);
                reply(exchange, new JSONObject().fluentPut("status", Code.ResponseCode.OK));
            }
        });
        server.createContext("/service/node/data/sync.json", exchange -> reply(exchange, nodeReply(JSON.parseObject(body(exchange)).getString("device_code"))));
        server.createContext("/service/sensors/realtime/update.json", exchange -> {
            int answer = Code.ResponseCode.OK;
            for (Object reading : JSON.parseArray(body(exchange))) {
                JSONObject sensor = (JSONObject) reading;
                System.out.println("reading: " + sensor);
                if (Code.IOT_NODE_STATUS.online.equals(status.get(String.valueOf(sensor.getString("device_code"))))) {
                    readings.add(sensor);
                } else {
                    answer = Code.DEVICE_STATUS.OFFLINE;
                }
            }
            reply(exchange, new JSONObject().fluentPut("status", answer));
        });
        server.start();
        System.out.println("platform stand-in listening on port " + port + " with " + nodes.size() + " nodes");
        return server;
    }

    private static JSONObject nodeReply(String code) {
        JSONObject reply = new JSONObject().fluentPut("status", nodes.containsKey(code) ? Code.ResponseCode.OK : 404);
        return reply.fluentPut("data", nodes.get(code));
    }

    private static String body(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    private static void reply(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
