/*
 * Stand-in for the SDK's stats server, its backend, which can't be had here. It records every
 * request (its path and decoded query parameters) and prints a line for each; it answers
 * campaigns/o?...&method=get_content&pid=P with [{"content": C}], where C is the content object in
 * CAMPAIGN_DIR/P.json (an empty array for an unknown pid), and 200 to everything else.
 *
 * Run: java stubs/src/main/java/stats/StatsServer.java PORT CAMPAIGN_DIR
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
    private final HttpServer mServer;
    private final File mCampaignDir;
    private final List<Map<String, String>> mRequests = new CopyOnWriteArrayList<Map<String, String>>();

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public StatsServer(int port, File campaignDir) throws IOException {
        mCampaignDir = campaignDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The requests received so far, in order: "path" and the query parameters. */
    public List<Map<String, String>> getRequests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("path", exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                request.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        mRequests.add(request);
        System.out.println("StatsServer: " + request);

        String body = "";
        if ("/campaigns/o".equals(request.get("path")) && "get_content".equals(request.get("method"))) {
            File content = new File(mCampaignDir, request.get("pid") + ".json");
            body = content.isFile()
                    ? "[{\"content\": " + new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8) + "}]"
                    : "[]";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String decode(String value) throws IOException {
        return URLDecoder.decode(value, "UTF-8");
    }

    public static void main(String[] args) throws IOException {
        StatsServer server = new StatsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StatsServer listening on http://127.0.0.1:" + server.getPort());
    }
}
